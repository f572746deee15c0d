/*
 * Shows a grid of photos or videos for the user to select and returns the selection to the caller
 * through the activity result. In restore mode the grid is filled by a remote loader, otherwise
 * from media on the device. onCreate reads the gallery type, screen type and auto flag from the
 * intent extras and picks the adapter. onStart builds a fresh loader each time and onStop stops
 * it. The loader calls onMediaLoaded for each item, which appends it to the adapter, and then
 * onAllMediaLoaded, which dismisses the progress dialog and refreshes the grid unless the dialog
 * was cancelled.
 */
package com.welrotec.pcb.democenter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.welrotec.pcb.democenter.adapters.GalleryAdapter;
import com.welrotec.pcb.democenter.adapters.RestoreGalleryAdapter;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.media.loaders.LocalImagesLoader;
import com.welrotec.pcb.democenter.media.loaders.LocalVideosLoader;
import com.welrotec.pcb.democenter.media.loaders.RemoteImageLoader;
import com.welrotec.pcb.democenter.media.loaders.RemoteVideoLoader;
import com.welrotec.pcb.democenter.util.PCBStatistics;
import com.cylevan.core.media.MediaItem;
import com.cylevan.core.media.MediaLoader;

/**
 * The Gallery for photos/videos
 */
public class ScreenGallery extends PCBBaseActivity implements MediaLoader.MediaLoadedListener, DialogInterface.OnCancelListener {
	
	//==============================================================================================
	public static final String EXTRA_GALLERY_TYPE = "com.welrotec.pcb.democenter.galleryType";
	/**
	 * Read with getSerializable in onCreate; the value decides between the restore adapter with
	 * remote loading and the plain adapter with local loading.
	 */
	public static final String EXTRA_SCREEN_TYPE = "com.welrotec.pcb.democenter.screenType";
	/**
	 * Read with getBoolean; it only feeds the open-gallery statistics record.
	 */
	public static final String EXTRA_IS_AUTO = "com.welrotec.pcb.democenter.isAuto";

	/**
	 * Decides the title and the loader class; any value other than VIDEO, including none at all,
	 * is handled as an image gallery.
	 */
	public static enum GalleryType {
		IMAGE,
		VIDEO
	};
	
	/**
	 * RESTORE brings the restore adapter, remote loaders and a progress dialog; any other value
	 * takes the local path without a dialog.
	 */
	public static enum ScreenType {
		SETTINGS,
		RESTORE	
	}

	private MediaLoader mediaLoader;
	private GalleryType galleryType;
	private ScreenType screenType;
	/**
	 * Stays false unless the extra is present.
	 */
	boolean isAuto;
	private GridView grid;
	/**
	 * Created only in restore mode, so it is null for local galleries, which is why onStop and
	 * onAllMediaLoaded check it before use.
	 */
	private ProgressDialog m_ProgressDialog = null;
	private TextView textWarning;
	private Button btnSelectAll;
	private Button btnSelectNone;
	
	private GalleryAdapter adapter;
	/**
	 * Cleared when the progress dialog is cancelled, so a later onAllMediaLoaded skips the grid
	 * refresh.
	 */
	private boolean status = true;
	//==============================================================================================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before the base onCreate runs, so the value is already set while the base class
		// sets itself up.
		isSlideMenuSupported = false;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.screen_gallery);
		grid = (GridView) findViewById(R.id.gridView);
		
		// The display width goes to the adapter here at construction and again in
		// onConfigurationChanged after a rotation.
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		Bundle extras = getIntent().getExtras();
		if(null != extras) {
			if(extras.containsKey(ScreenGallery.EXTRA_GALLERY_TYPE)) {
				// If this extra is absent, galleryType stays null, no title is set, and loadMedia
				// falls through to the image loaders.
				galleryType = (GalleryType) extras.getSerializable(ScreenGallery.EXTRA_GALLERY_TYPE);

				if(galleryType == ScreenGallery.GalleryType.VIDEO) {
					setTitle(RConf.getStr(R.string.btn_select_videos));
				} else {
					setTitle(RConf.getStr(R.string.btn_select_photos));
				}
			}
			
			if(extras.containsKey(ScreenGallery.EXTRA_SCREEN_TYPE)) {
				screenType = (ScreenType) extras.getSerializable(ScreenGallery.EXTRA_SCREEN_TYPE);

				if(screenType == ScreenType.RESTORE) {
					// The adapter is created and attached to the grid only when the screen type
					// extra is present.
					adapter = new RestoreGalleryAdapter(this, screenWidth);
				} else {
					adapter = new GalleryAdapter(this, screenWidth);
				}
				grid.setAdapter(adapter);
			}
			
			if(extras.containsKey(ScreenGallery.EXTRA_IS_AUTO)) {
				isAuto = extras.getBoolean(ScreenGallery.EXTRA_IS_AUTO);
			}

		} else {
			//no extras -> close the gallery
			finish();
		}
		
		int maxObjSize = RConf.getMaxObjSize(this);
		textWarning = (TextView)findViewById(R.id.text_warning);
		String warning = RConf.getStr(R.string.gallery_large_media_warning_message_format);
		// The format string receives the configured maximum object size as a byte count, rendered
		// by the platform as a short, locale-aware size string.
		textWarning.setText(String.format(warning, Formatter.formatShortFileSize(this, maxObjSize)));

		// do not show the box message during restore:
		if (screenType == ScreenType.RESTORE && textWarning != null) {
			textWarning.setVisibility(View.GONE);
		}
		
		btnSelectAll = (Button) findViewById(R.id.button_select_all);
		btnSelectNone = (Button) findViewById(R.id.button_select_none);
		btnSelectAll.setOnClickListener(onButtonClickListener);
		btnSelectNone.setOnClickListener(onButtonClickListener);

		// Defaults the result to canceled, so every exit other than a back press with selection
		// changes reports no selection.
		setResult(RESULT_CANCELED);
		
		PCBStatistics.getInstance().recordActionOpenGallery(galleryType, isAuto);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Media is reloaded on every start, so coming back to the activity rebuilds the grid from
		// a new loader instead of keeping the earlier list.
		loadMedia();
	}

	@Override
	public void onStop() {
		super.onStop();
		if(mediaLoader != null) {
			// Stopping the loader pairs with the restart in onStart; dismissing the dialog keeps
			// it from outliving the stopped window.
			mediaLoader.stop();
		}
		if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
			m_ProgressDialog.dismiss();
		}
	}
	
	@Override
	public void onMediaLoaded(MediaItem media) {
		// Null items from the loader are skipped; the explicit grid refresh is left to
		// onAllMediaLoaded.
		if(media != null) {
			adapter.addImage(media);
		}
	}

	@Override
	public void onAllMediaLoaded() {
		if(m_ProgressDialog != null) m_ProgressDialog.dismiss();
		if(status) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void loadMedia(){
		// Restore mode opens a cancelable dialog whose cancel finishes the activity, then loads
		// from remote; otherwise the device is read and no dialog is shown.
		if(screenType == ScreenType.RESTORE) {
			
				//Show progress dialog
				m_ProgressDialog = new ProgressDialog(this);
				m_ProgressDialog.setTitle(RConf.getStr(R.string.please_wait));
				m_ProgressDialog.setMessage(RConf.getStr(R.string.retrieving_settings));
				m_ProgressDialog.setIndeterminate(true);
				m_ProgressDialog.setCancelable(true);
				m_ProgressDialog.setOnCancelListener(this);
				// Only a back-key cancel reaches onCancel; touches outside the dialog are ignored.
				m_ProgressDialog.setCanceledOnTouchOutside(false);
				m_ProgressDialog.show();
				
				if(galleryType == GalleryType.VIDEO) {
					mediaLoader = new RemoteVideoLoader(this, this);
				} else {
					mediaLoader = new RemoteImageLoader(this, this);
				}
			
			} else {
				if(galleryType == GalleryType.VIDEO) {
					mediaLoader = new LocalVideosLoader(this, this);
				} else {
					mediaLoader = new LocalImagesLoader(this, this);
				}
			}
		
		// Removes the items from a previous start, so a restart does not list the same media
		// twice.
		if(adapter.getCount() > 0) {
			adapter.removeAllItem();
		}
		
		// Started only after the adapter has been emptied, so the callbacks fill a clean list.
		mediaLoader.start();
		
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Status is cleared before finish so that a load finishing afterwards does not refresh the
		// grid.
		status = false;
		finish();
	}
	
	@Override
	public void onBackPressed() {
	
		// when there are selection changes: save changes -> return with RESULT_OK
		// no changes -> call BACK -> return with RESULT_CANCEL 
		
		if(adapter.hasChanges()) {
			// new user selection
			adapter.saveMediaStates();
			// The adapter saves the selection states before RESULT_OK is set and the activity
			// finishes.
			setResult(RESULT_OK);
			finish();
		} else {
			// With no changes, the default back handling finishes with the RESULT_CANCELED set in
			// onCreate.
			super.onBackPressed();
		}
		
	}
	
	/**
	 * One listener serves both buttons and dispatches on the clicked view's id.
	 */
	private final View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.button_select_all:
				adapter.selectAll();
				break;

			case R.id.button_select_none:
				adapter.selectNone();
				break;

			}
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// This handler only passes the new width to the adapter and does not reload, so the loaded
		// items are kept.
		adapter.setViewWidth(screenWidth);
	
	}
	//==============================================================================================

}
