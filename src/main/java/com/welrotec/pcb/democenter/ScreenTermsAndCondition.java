/*
 * Shows the terms-and-conditions screen that must be accepted before the main screen opens. The
 * agreement text gets the terms address from the profile's "TermsAndConditions" feature value. A
 * tappable line opens that address in ScreenMobileWeb, but only when the network is available. A
 * checkbox enables or disables the Continue button. Continue stores an acceptance flag, opens
 * ScreenMain and closes this screen, while Cancel only closes it. Two notifications are cleared,
 * one in onCreate and one in onStart, and the screen registers itself with SyncApp as the current
 * activity while resumed.
 */
package com.welrotec.pcb.democenter;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.services.BackgroundSync;
import com.welrotec.pcb.democenter.services.DataChangeListener;
import com.welrotec.pcb.democenter.util.MessageHandler;
import com.welrotec.pcb.democenter.util.PCBStatistics;
import com.cylevan.core.syncml.datatypes.SyncProfile;

public class ScreenTermsAndCondition extends Activity 
{
	/**
	 * Kept as a field so the checkbox listener created in onCreate can enable or disable it later.
	 */
	Button btnContinue = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Asked for after super.onCreate but before setContentView, since window features must be
        // requested before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_terms_and_conditions);
        
        //Clear the notification
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		try 
		{
			// Cancelling is wrapped so that any failure here cannot stop the screen from being
			// built.
			mNotificationManager.cancel(DataChangeListener.REMIND_ME_SYNC_PROMOTION_NOTIF_ID);
		}
		catch(Exception e){}
		
		// Final because the link's click listener below reads it again to build the target
		// address.
		final SyncProfile profile = AndroidProfileStorageHandler.getInstance(this).getSelectedProfile();
		
		//show header
		Bitmap bottomImage = BitmapFactory.decodeResource(getResources(), R.drawable.header);
        BitmapDrawable bottomImageDrawable = new BitmapDrawable(getResources(), bottomImage);
        // Repeats the header bitmap horizontally and mirrors it vertically, so it fills the header
        // at any width.
        bottomImageDrawable.setTileModeXY (Shader.TileMode.REPEAT , Shader.TileMode.MIRROR);
        
        TextView txtHeader = (TextView) findViewById(R.id.textHeader);
        txtHeader.setBackgroundDrawable(bottomImageDrawable);
        
        //Add a message (from the RCONF) regarding the agreement
        TextView textViewTnc = (TextView) findViewById(R.id.TextViewTnC01);
        textViewTnc.setVisibility(View.VISIBLE);               
        String sTnCAgrtt = RConf.getStr(R.string.tnc_text );
        
        //Append the T&C URL on a new line
        String sTnC = RConf.getFeatureValue("TermsAndConditions", profile, "");
        // With an empty feature value the text still ends with a newline and nothing after it.
        sTnCAgrtt 	= sTnCAgrtt + "\n" + sTnC; 
        textViewTnc.setText( sTnCAgrtt ); 
        
        //Add a message (from the RCONF) with a link to the T&C
        textViewTnc = (TextView) findViewById(R.id.TextViewTnC);
        String sTnCLTxt1	= RConf.getStr(R.string.tnc_link_text_pre );
        String sTnCLTxt2	= RConf.getStr(R.string.tnc_link_text_post );
        String sTnCLink		= RConf.getStr(R.string.tnc_link_text);
        // The anchor has an empty href, so tapping is handled by the view's own click listener
        // below and not by link handling.
        String sTnCAgrt		= sTnCLTxt1 + " <a href=''> " + sTnCLink + "</a>" + sTnCLTxt2;
        textViewTnc.setText( Html.fromHtml(sTnCAgrt));
        textViewTnc.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				// Without a connection only a toast is shown and no page is opened.
				if( !AndroidEnvironmentHandler.isNetworkAvailable(ScreenTermsAndCondition.this) )
				{
					MessageHandler.showNoConnectionToast(
							ScreenTermsAndCondition.this);
				}
				else
				{
					Intent i = new Intent(ScreenTermsAndCondition.this, ScreenMobileWeb.class);
					i.putExtra("title", RConf.getStr(R.string.tnc_link_text) );
					i.putExtra("targeturl", 
							RConf.getFeatureValue("TermsAndConditions", profile, "") );
					i.putExtra ("MANUAL", false);
					startActivity(i);
				}
			}
        	
        });
        
        
      
        
        //Add a button VALIDATE, to proceed with the application
        btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        SharedPreferences settings = getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("hassub", true);
				// commit writes synchronously, so the flag is stored before ScreenMain starts.
				editor.commit();
		    	
		    	Intent i = new Intent(ScreenTermsAndCondition.this, ScreenMain.class);
		        startActivity(i);
		        // Finishing removes this screen from the back stack, so Back from the main screen
		        // does not return here.
		        finish();
		        
		        //record event (Statistics Report: TNC agreed by user)
		        PCBStatistics.getInstance().recordActionTNCChecked();
			}});
        
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
        
        // The profile's default for the feature decides whether the box starts ticked.
        boolean isTnCExisting = RConf.isFeatureDefaultEnabled("TermsAndConditions",profile, false);
        CheckBox cBox = (CheckBox) findViewById(R.id.CBox01);
        cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
            {
            	btnContinue.setEnabled(isChecked);
            }});
        // The listener is set first so that ticking here also enables Continue. A change listener
        // only fires on a real change, so when the default is false the button keeps the state it
        // has in the layout.
        cBox.setChecked(isTnCExisting);
    }
    
    @Override
	protected void onStart() 
	{
		super.onStart();
		
        //Clear the normal notification
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		try 
		{
			// This notification is cleared on every start, not only on first creation.
			mNotificationManager.cancel(BackgroundSync.AUTO_SYNC_PROMOTION_NOTIF_ID);
		}
		catch(Exception e){}
        
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		SyncApp app = (SyncApp) getApplication();
		// Paired with onPause, which clears the same reference.
		app.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SyncApp app = (SyncApp) getApplication();
		app.setCurrentActivity(null);
	}
}
