/*
 * Shows the account screen and turns what the user enters into a login in one of three
 * authentication modes: MSISDN-only, seamless MSISDN entry with a country code, or login and
 * password. onCreate resolves the mode, registers the Android implementations with the core
 * factories, loads or creates the selected sync profile, wires the buttons and then lets
 * manageControls settle which inputs are visible. A login either completes at once or starts an
 * AsyncSettingsLoader. While it runs, a cancellable progress dialog is shown, and the server's
 * answer arrives in httpDone. On success the logged-in identity is compared with the one stored in
 * preferences. A change of user wipes preferences, media states and the profile before an OK
 * result is set and the screen closes.
 */
package com.welrotec.pcb.democenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welrotec.cnslibrary.util.Utility;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.datatypes.AndroidDataStoreItem;
import com.welrotec.pcb.democenter.datatypes.AndroidSyncProfile;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.AndroidPersistentStorageHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;
import com.welrotec.pcb.democenter.handler.async.AsyncCallBack;
import com.welrotec.pcb.democenter.handler.async.AsyncSettingsLoader;
import com.welrotec.pcb.democenter.media.MediaBackupStateHandler;
import com.welrotec.pcb.democenter.media.MediaRestoreStateHandler;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.MessageHandler;
import com.welrotec.pcb.democenter.util.PCBStatistics;
import com.cylevan.core.mobile.datatypes.BooleanHolder;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.syncml.MediaSyncEngine;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;

import java.util.Enumeration;
import java.util.Hashtable;

public class ScreenRegistrationLogin extends PCBBaseActivity implements 
		DialogInterface.OnCancelListener, AsyncCallBack
{
	/**
	 * Intent extra key read in onCreate to pick the authentication mode. When the bundle is absent
	 * or the value is -1, the scheme saved by the last successful login is used.
	 */
	public static final String AUTH_LOGIN_TYPE = "com.welrotec.pcb.democenter.auth_type";
	public static final String AUTH_TYPE = "isMSISDNAuthOnly";
	public static final String AUTH_SWITECHER = "com.welrotec.pcb.democenter.auth_switcher";

	private String username;
	private String passw;
  
	/**
	 * Selected sync profile. onCreate makes sure it is non-null, and clearPreviousUserPreferences
	 * replaces it with a fresh default profile when the user changes.
	 */
	private SyncProfile profile;
	// 1 = MSISDN only, 2 = login/password, 3 = MSISDN
	private int authType = SyncSettingsHandler.AUTH_CREDENTIALS;
	private TextView txtDescription;
	private EditText txtLogin;
	private EditText txtPassword;
	private EditText txtMSISDN;
	private EditText txtCountryCode;
	private View pwdRequestLayout;
	private Button txtRequestPassword;
	private TextView btnGeneric;
	private TextView btnRegister;
	/**
	 * Created for each login attempt that waits for the server. onPause, onStop and onDestroy
	 * dismiss it and reset it to null, which is why httpDone checks it before dismissing.
	 */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * True only when the intent carries MANUAL=true. It also decides whether the slide menu is
	 * available and is passed to the login statistics.
	 */
	private boolean isOpenedManually;

  
	/**
	 * Runs as the last step of onCreate, so its visibility and text settings override the ones
	 * made earlier there. If the SeamlessAuthentication feature is off, a seamless mode falls
	 * through to the credentials layout.
	 */
	private void manageControls() {
		if (authType == SyncSettingsHandler.AUTH_MSISDN_ONLY) {
			// show definitive message that authentication can be performed only
			// over 3G networks
			txtLogin.setVisibility(View.GONE);
			txtPassword.setVisibility(View.GONE);
			txtCountryCode.setVisibility(View.GONE);
			txtMSISDN.setVisibility(View.GONE);
			txtDescription.setVisibility(View.VISIBLE);
		} else if ((authType == SyncSettingsHandler.AUTH_SEAMLESS) && RConf.isFeatureEnabled("SeamlessAuthentication", true)) {
			String description = RConf
			.getStr(R.string.account_msisdn_login_desc);
			// A missing or blank description hides the text view; otherwise the trimmed text is
			// shown.
			if (description == null || (description = description.trim()).length() == 0) {
				txtDescription.setVisibility(View.GONE);
			} else {
				txtDescription.setText(description);
			}

			txtLogin.setVisibility(View.GONE);
			txtPassword.setVisibility(View.GONE);

			// show auto-populated MSISDN field if available
			String countryCode = AndroidEnvironmentHandler.getCountryCode(this, profile);
			txtCountryCode.setText(countryCode);
			BooleanHolder obtainFromAPI = new BooleanHolder();
			String msisdn = AndroidEnvironmentHandler.getMSISDN(this, obtainFromAPI);
			txtMSISDN.setVisibility(View.VISIBLE);
			// Strips a leading country code so it is not entered twice. With country code "49" and
			// MSISDN "491701234", the field shows "1701234". A null on either side leaves the
			// number as it is.
			if (msisdn != null && (countryCode != null) && msisdn.startsWith(countryCode)) {
				msisdn = msisdn.substring(countryCode.length());
			}
			txtMSISDN.setText(msisdn);

			txtCountryCode.setVisibility(View.VISIBLE);
			// The country code field stays visible but is editable only when the
			// TelephoneCountryCode feature is on.
			txtCountryCode.setEnabled(RConf.isFeatureEnabled("TelephoneCountryCode", true));

		} else //Login credentials
		  {
			String description = RConf
			.getStr(R.string.account_credentials_login_desc);
			if (description == null || (description = description.trim()).length() == 0) {
				txtDescription.setVisibility(View.GONE);
			} else {
				txtDescription.setText(description);
			}

			txtLogin.setVisibility(View.VISIBLE);
			txtPassword.setVisibility(View.VISIBLE);
			txtMSISDN.setVisibility(View.GONE);
			txtCountryCode.setVisibility(View.GONE);
		}    
	}


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	
		// Determine if the activity has been initiated by the user (from
		// the slide menu) or if it required in order to authenticate,
		isOpenedManually = getIntent().getBooleanExtra("MANUAL", false);
		// Set before super.onCreate so the slide-menu flag is already in place while the base
		// activity is being created.
		isSlideMenuSupported = isOpenedManually;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_login);
		setTitle(RConf.getStr(R.string.account));
		setIcon(R.drawable.ic_menu_account);
		Log.debug("SWITCHING TO LOGIN SCREEN");  

		// 0 = unlocked, 1 = locked closed
		if (isSlideMenuSupported)
			drawerLayout.setDrawerLockMode(0);
		else
			drawerLayout.setDrawerLockMode(1);

		// Registers the Android storage, date format, profile and data store implementations with
		// the core factories before the profile storage handler is used further down.
		StorageHandlerFactory.setStorageHandlerClass(AndroidPersistentStorageHandler.class);

		SimpleDateFormat.setImplementation(SimpleDateFormat.class);
		SyncProfileFactory.setImplementation(AndroidSyncProfile.class);
		DataStoreItemFactory.setImplementation(AndroidDataStoreItem.class);

		txtLogin = (EditText) findViewById(R.id.txtLogin);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtMSISDN = (EditText) findViewById(R.id.txtMSISDN);
		txtCountryCode = (EditText) findViewById(R.id.txtCountryCode);
		txtDescription = (TextView) findViewById(R.id.txtDescription);

		txtMSISDN.setHint(RConf.getStr(R.string.account_msisdn_placeholder));
		txtLogin.setHint(RConf.getStr(R.string.account_login_placeholder));
		txtPassword.setHint(RConf.getStr(R.string.account_password_placeholder));

		// If its MSISDN only, this should be only one value possible
		if (isMSISDNAuthOnly)
		{
			// This overrides any mode passed in the intent.
			authType = SyncSettingsHandler.AUTH_MSISDN_ONLY;
		}
		else
		{
			// Get auth type
			if ((getIntent().getExtras() == null)
				|| ((authType = getIntent().getExtras().getInt(AUTH_LOGIN_TYPE, -1)) == -1))
			{
				// A missing extras bundle, or an AUTH_LOGIN_TYPE of -1 (the default when the key
				// is absent), falls back to the scheme stored by the last successful login.
				authType = SyncSettingsHandler.getInstance(this).getLastAuthScheme(this);
			}
		}

		// MSISDN login falls back to login/password when seamless authentication is disabled
		if ((authType == SyncSettingsHandler.AUTH_SEAMLESS) && !RConf.isFeatureEnabled("SeamlessAuthentication", true))
		{
			authType = SyncSettingsHandler.AUTH_CREDENTIALS;
		}

		// Set it to be current auth scheme
		SyncSettingsHandler.getInstance(this).setCurrentAuthScheme(authType);

		// These settings are provisional. manageControls at the end reapplies visibility, keeps
		// this 3G message for MSISDN-only mode, and in seamless mode replaces the MSISDN text with
		// a country-code-stripped number.
		if (authType == SyncSettingsHandler.AUTH_MSISDN_ONLY)
		{
			// show definitive message that authentication can be
			// performed only over 3G networks
			txtLogin.setVisibility(View.GONE);
			txtPassword.setVisibility(View.GONE);
			txtCountryCode.setVisibility(View.GONE);
			txtMSISDN.setVisibility(View.GONE);
			txtDescription.setVisibility(View.VISIBLE);
			txtDescription.setText(RConf.getStr(R.string.alert_auth_failed_please_connect_through_3g));
		}
		else if (authType == SyncSettingsHandler.AUTH_SEAMLESS)
		{
			txtLogin.setVisibility(View.GONE);
			txtPassword.setVisibility(View.GONE);

			txtMSISDN.setText(AndroidEnvironmentHandler.getMSISDN(this, null));
		}

		// The password-request row is looked up only when AllowPasswordRequest is on. It is hidden
		// in seamless mode because no password is typed there.
		if (RConf.isFeatureEnabled("AllowPasswordRequest", false))
		{
			pwdRequestLayout = findViewById(R.id.pwdReqLayout);
			if (authType == SyncSettingsHandler.AUTH_SEAMLESS)
			{
				pwdRequestLayout.setVisibility(View.GONE);
			}
			else
			{
				pwdRequestLayout.setVisibility(View.VISIBLE);
			}

			txtRequestPassword = (Button)findViewById(R.id.pwReq);
			txtRequestPassword.setOnClickListener(new View.OnClickListener() 
			{

				public void onClick(View v) 
				{
					// ScreenRequestPassword opens this login screen again when it finishes.
					Intent i = new Intent(ScreenRegistrationLogin.this, ScreenRequestPassword.class);
					ScreenRegistrationLogin.this.startActivity(i);

				}
			});

		}

		AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler.getInstance(this);
		
		// Retrieving selected profile, creating a default one if none exists.
		profile = storageHandler.getSelectedProfile();
		if (this.profile == null)
		{
			// Marked as selected so that later lookups of the selected profile, such as in
			// retrieveDataStoreItems and the SettingsSavedRemotely lookup, find it.
			this.profile = AndroidProfileStorageHandler.getInstance(this).createEmptySyncProfile("Default");
		
			AndroidProfileStorageHandler.getInstance(this).setSelectedProfile(this.profile);
		}
			
		// Needs both the profile and the text fields, so it must come after both are set up.
		loadLoginCredentials();
		
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() 
		{
			// Holds the most recent loader. Each tap creates a new one, and its result is
			// delivered to httpDone because this activity is passed as the callback.
			private AsyncSettingsLoader userExistsChecker;
			public void onClick(View v) 
			{   
				// check internet connectivity
				if (!AndroidEnvironmentHandler.isNetworkAvailable(ScreenRegistrationLogin.this))
				{
					// show an alert and stay on login screen
					MessageHandler.showNoConnectionToast(ScreenRegistrationLogin.this);			
				} 
				else 
				{
					// With isMSISDNAuthOnly set, nothing is sent to the server; the tap only opens
					// ScreenMain.
					if (isMSISDNAuthOnly)
					{
						Intent i = new Intent(ScreenRegistrationLogin.this, ScreenMain.class);
						ScreenRegistrationLogin.this.startActivity(i);
					}
					else if (authType == SyncSettingsHandler.AUTH_SEAMLESS)
					{
						if (txtCountryCode.getText().toString().trim().length() > 0 &&
								txtMSISDN.getText().toString().trim().length() > 0)
						{
							// remove leading zeroes
							String msisdn = txtMSISDN.getText().toString().trim();
							
							// Strips every leading zero, so "00491701234" becomes "491701234". An
							// all-zero entry becomes empty and then fails the length check.
							while (msisdn.length() > 0 && msisdn.charAt(0) == '0')
							{
								msisdn = msisdn.substring(1);
							}
							
							String countryCode = txtCountryCode.getText().toString().trim();		
							
							// check MSISDN has no '+' and is at least 5 characters long:
							if (msisdn.indexOf('+') != -1 || msisdn.length() < 5)
							{
								MessageHandler.showToast(ScreenRegistrationLogin.this, RConf.getStr(R.string.account_msisdn_error), Toast.LENGTH_SHORT);
								return;
							}
							
							// Saving to environment
							AndroidEnvironmentHandler.setMSISDN(ScreenRegistrationLogin.this, msisdn);
							AndroidEnvironmentHandler.setCountryCode(ScreenRegistrationLogin.this, countryCode);
							
							// Clears any SSO session held by the profile before the server check
							// starts.
							profile.setSSOSessionID(ScreenRegistrationLogin.this, null);
							
							// verify if user exists on server
							userExistsChecker = new AsyncSettingsLoader(ScreenRegistrationLogin.this, ScreenRegistrationLogin.this);
							// Runs in the background. The result comes back in httpDone, which
							// dismisses the dialog created just below.
							userExistsChecker.execute();
							
							// show auth progress
							m_ProgressDialog = new ProgressDialog(ScreenRegistrationLogin.this);
							m_ProgressDialog.setTitle(RConf.getStr(R.string.please_wait));
							m_ProgressDialog.setMessage(RConf.getStr(R.string.account_authenticating));
							m_ProgressDialog.setIndeterminate(true);
							// Cancelling with the back key calls onCancel, while touches outside
							// the dialog do not cancel it.
							m_ProgressDialog.setCancelable(true);
							m_ProgressDialog.setOnCancelListener(ScreenRegistrationLogin.this);
							m_ProgressDialog.setCanceledOnTouchOutside(false);
							m_ProgressDialog.show();					
						} 
						else
						{
							MessageHandler.showToast(ScreenRegistrationLogin.this, RConf.getStr(R.string.alert_empty_msisdn), Toast.LENGTH_SHORT);
						}
					}
					else if (authType == SyncSettingsHandler.AUTH_CREDENTIALS)
					{
						// save
						saveLogin();
						// remove sso session
						profile.setSSOSessionID(ScreenRegistrationLogin.this, null);
						
						// Without SettingsSavedRemotely, the entered credentials are accepted
						// locally with no server round trip.
						boolean loadRemoteSettings = RConf.isFeatureEnabled("SettingsSavedRemotely",
								false);

						if (!loadRemoteSettings) 
						{
							successfullyLoggedIn();
							ScreenRegistrationLogin.this.finish();
						} 
						else 
						{
							// verify if user exists on server
							userExistsChecker = new AsyncSettingsLoader(ScreenRegistrationLogin.this,
									ScreenRegistrationLogin.this);
									userExistsChecker.execute();

							// show auth progress
							m_ProgressDialog = new ProgressDialog(
									ScreenRegistrationLogin.this);
							m_ProgressDialog.setTitle(RConf
									.getStr(R.string.please_wait));
							m_ProgressDialog.setMessage(RConf
									.getStr(R.string.account_authenticating));
							m_ProgressDialog.setIndeterminate(true);
							m_ProgressDialog.setCancelable(true);
							m_ProgressDialog
							.setOnCancelListener(ScreenRegistrationLogin.this);
							m_ProgressDialog.setCanceledOnTouchOutside(false);
							m_ProgressDialog.show();
						}
					}
				}
			}
		});
		
		btnRegister = (TextView) findViewById(R.id.btnRegister);
		if (RConf.isFeatureEnabled("AllowUserRegistration", false)) 
		{
			// The label is wrapped in underline tags and parsed with Html.fromHtml so it looks
			// like a link.
			String htmlString = "<u>" + RConf.getStr(R.string.btn_feature_user_registration) + "</u>";
			btnRegister.setText(Html.fromHtml(htmlString));

			btnRegister.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{	
					if (!AndroidEnvironmentHandler.isNetworkAvailable(ScreenRegistrationLogin.this))
					{
						MessageHandler.showNoConnectionToast(ScreenRegistrationLogin.this);		    		
					}
					else
					{
						// The URL is the feature's configured value for this profile, with a
						// built-in default. ScreenMobileWeb gets the URL and the title as extras.
						String url = RConf.getFeatureValue("AllowUserRegistration", profile, "http://www.vendor.example");
						Intent intent = new Intent(ScreenRegistrationLogin.this, ScreenMobileWeb.class);
						intent.putExtra("targeturl", url);
						intent.putExtra("title", RConf.getStr(R.string.btn_feature_user_registration));
						startActivity(intent);
					}
				}
			});
		} 
		else 
		{
			btnRegister.setVisibility(View.GONE);
		}
    
		RConf.getFeatureValue("SettingsSavedRemotely", AndroidProfileStorageHandler.getInstance(this).getSelectedProfile(), "version0");
    
		btnGeneric = (TextView) findViewById(R.id.btnGeneric);
		if (RConf.isFeatureEnabled("AllowGenericAction", false)) 
		{
			String htmlString = "<u>" + RConf.getStr(R.string.btn_feature_generic_action) + "</u>";
			btnGeneric.setText(Html.fromHtml(htmlString));
			btnGeneric.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{	
					// Unlike registration, this action opens the page without checking
					// connectivity first.
					String url = RConf.getFeatureValue("AllowGenericAction", profile, "http://www.vendor.example");
					Intent intent = new Intent(ScreenRegistrationLogin.this, ScreenMobileWeb.class);
					intent.putExtra("targeturl", url);
					intent.putExtra("title", RConf.getStr(R.string.btn_feature_generic_action));
					startActivity(intent);
				}
			});
		} 
		else 
		{
			btnGeneric.setVisibility(View.GONE);
		}
    
		manageControls();
		
		// Records whether the screen was opened by the user or shown to force authentication.
		PCBStatistics.getInstance().recordActionLogin(isOpenedManually);
	}
	
  /**
   * Loads the last used login credentials and fills the login and password
   * text boxes with.
   *
   */
  private void loadLoginCredentials(){
	
  	// Also cached in the username and passw fields. Only non-empty values are written into the
  	// text boxes, so otherwise their hints stay visible.
  	username = profile.getLogin();
  	passw = profile.getPassword();
    
		// Filling fields with last used credentials
		if (username != null && username.length() > 0) 
		{
			txtLogin.setText(username);
		}
		if (passw != null && passw.length() > 0) 
		{
			txtPassword.setText(passw);
		}
  }
  
  /**
   * Saves the currently entered login and password values in the sync
   * profile.
   *
   */
  private void saveLogin()
  {
  	// Reads the views by id rather than through the fields, and flags the profile to keep the
  	// password.
  	profile.setLogin(((EditText) findViewById(R.id.txtLogin)).getText().toString());
    profile.setPassword(((EditText) findViewById(R.id.txtPassword)).getText().toString());
    profile.setSavePassword(true);
  }

  

	/**
	 * Registered only on the progress dialog, so it fires when a login wait is cancelled. It
	 * closes the dialog and, with ConvergedMediaSync on, also cancels the media sync engine's
	 * authentication.
	 */
	public void onCancel(DialogInterface dialog) {
		if (m_ProgressDialog.isShowing()) {
			m_ProgressDialog.dismiss();
			if(RConf.isFeatureEnabled("ConvergedMediaSync", false))
				MediaSyncEngine.getInstance(this).cancelAuthetication();
		}
	}
  
  	/**
  	 * A null reply or a connection-error code shows the connection alert. Otherwise the reply is
  	 * searched in order: any "1" or "3" means authentication failed, else any "0" means success.
  	 * So "0" succeeds, "10" fails, and "2" gets the general error.
  	 */
  	public void httpDone(int action, String reply, int retCode) {
    if (m_ProgressDialog != null) {
      m_ProgressDialog.dismiss();
    }

    // if something is wrong, show an alert and stay on login screen
    if (reply == null || retCode == AsyncCallBack.RETCODE_CONNECTION_ERROR) {
      MessageHandler.showToast(this, RConf.getStr(R.string.alert_connection_error),
        Toast.LENGTH_LONG);
    }
    else if (reply != null)
    {
      if ((reply.indexOf("1") != -1) || (reply.indexOf("3") != -1))
      {
        MessageHandler.showAuthenticationFailedToast(this);
      }
      else if (reply.indexOf("0") != -1)
      {
          successfullyLoggedIn();
      }
      else
      {
        MessageHandler.showToast(this,
          RConf.getStr(R.string.sync_result_general_error),
          Toast.LENGTH_LONG);
      }
    }
  }
  
  /**
   * Checks if the selected profile has at least one active data store
   * of type 128, 64 or 32.
   * 
   * @return true if such a data store exists, false otherwise
   */
  private boolean retrieveDataStoreItems() 
  {
    boolean check = false;
    // Reads the stored selected profile, not the profile field.
    SyncProfile profile = AndroidProfileStorageHandler.getInstance(this).
      getSelectedProfile();

    com.welrotec.cnslibrary.util.Log.debug("profile name" + profile.getProfileName());
    Hashtable dataStoreItemList = profile.getDataStoreItemList();

    if (!dataStoreItemList.isEmpty())
    {
      // The loop keeps scanning after a match, and an empty table returns false straight away.
      for (Enumeration pos = dataStoreItemList.elements() ; pos.hasMoreElements();)
      {
        DataStoreItem datastore = (DataStoreItem)pos.nextElement();
        if (datastore.isActive() && (datastore.getDataType() == SCLEngine.fAudio ||
          datastore.getDataType() == SCLEngine.fVideo ||
          datastore.getDataType() == SCLEngine.fImages))
        {
          check = true;
        }
      }
    }

    return check;
  }
  
  /**
   * Sets hassub and the logged-in user on successful login, clearing the
   * previous user's data if a different user logs in, then closes the screen.
   *
   */
  private void successfullyLoggedIn() 
  {
    // Get the preferences, stored in launcher.
    SharedPreferences settings =
      getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);

    // See which user was logged in.
    String previousUser = settings.getString("logged_in_user", null);

    // The identity compared across logins is the login name in credentials mode and the stored
    // MSISDN in the other modes.
    String currentUser = null;
    
    if (authType == SyncSettingsHandler.AUTH_CREDENTIALS) 
    {
      // get the username from profile
      currentUser = profile.getLogin(); 
    } 
    else 
    {
      currentUser = AndroidEnvironmentHandler.getMSISDN(this, null);
    }
    
    // Clearing happens when a stored previous identity differs from the current one, including a
    // null current one. When nothing is stored, as on a first login, nothing is cleared.
    if (previousUser != null && !previousUser.equals(currentUser)) 
    {
      // remove sync anchors and other stuff
      clearPreviousUserPreferences();
    }

    // Set hassub.
    SharedPreferences.Editor editor = settings.edit();
    // These writes come after clearPreviousUserPreferences, which empties this same preferences
    // file, so the new values survive the wipe.
    editor.putBoolean("hassub", true);
    editor.putString("logged_in_user", currentUser);
    editor.commit();
    
    // return result as OK
    setResult(RESULT_OK);
    
    // Stored so that the next opening without an AUTH_LOGIN_TYPE extra starts in this mode.
    SyncSettingsHandler.getInstance(this).setLastAuthScheme(this, authType);
    
    // Close the Activity.
    ScreenRegistrationLogin.this.finish();
  }
  
  /**
   * Clears all the sync anchors and media preferences for previous login user.
   * 
   */
  private void clearPreviousUserPreferences()
  {
    // The launcher file is cleared here too; successfullyLoggedIn writes the new user into it
    // afterwards.
    clearPrefrences("selectedCalendarStorageNew");
    clearPrefrences("O3SISLauncherPrefs");

    clearPrefrences("stateStorage");
    clearPrefrences("selectedGroupsStorage");
    clearPrefrences("idleTimeStorage");

    // Replacing the profile with a new default one.
    
    // copy settings like message backup, sync type, etc.
    int messageBackup = profile.getMessageBackup();
    int syncType = profile.getSyncType();
    int backgroundSync = profile.getBackgroundSync();
    int ndrFlag = profile.getNDRFlag();
    String phoneAccount = profile.getPhoneAccount();
    
    int maxObjSize = profile.getMaxObjSize();
    String login = profile.getLogin();
    String password = profile.getPassword();

    // Replaces the field as well, so later reads in this activity see the new profile.
    profile = AndroidProfileStorageHandler.getInstance(this).createEmptySyncProfile("Default");
    
    // restore temporary settings
    profile.setLogin(login);
    profile.setPassword(password);
    profile.setMessageBackup(messageBackup);
    profile.setSyncType(syncType);
    profile.setBackgroundSync(backgroundSync);
    profile.setNDRFlag(ndrFlag);
    
    // A null phone account is not copied, and the new profile keeps its own value.
    if (phoneAccount != null)
    	profile.setPhoneAccount(phoneAccount);
    
    // The maximum object size is read as an int but restored through a String setter.
    profile.setMaxObjSize(String.valueOf(maxObjSize));
    
    // Saved before the media states and all preferences are reset below.
    AndroidProfileStorageHandler.getInstance(this).saveProfile(profile);
    
    // Reverting back all the states for media backup
    MediaBackupStateHandler.getInstance(this).revertMediaStates();
    
    // Reverting back all the states for media restore
    MediaRestoreStateHandler.getInstance(this).revertMediaStates();
    
    // removing all preferences and cached images
    Utility.clearAllPreferences(this);   
    Utility.clearThumbnailCache();
  }
  
  /**
   * Removes perferences based on String name
   * 
   * @param prefName name of SharedPreferences to be removed.
   */
  private void clearPrefrences(String prefName)
  {
    // commit writes synchronously, so the file is already empty when the caller goes on.
    SharedPreferences preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.clear();
    editor.commit();
  }
  
  /**
   * Removes only the https_sid key from that preferences file and leaves its other entries.
   */
  private void removeSID()
  {
    SharedPreferences settings =
      getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = settings.edit();
    editor.remove("https_sid");
    editor.commit();
  }
 
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    // the child activity (e.g. Screen Main) has returned result as OK
    if (resultCode == RESULT_OK)
    {
      // Passes an OK result from a child activity on to whoever started this screen.
      setResult(resultCode);
    }
  } 
  
  @Override
  protected void onPause() 
  {
    super.onPause();
    
    // Dismissed and dropped when the screen leaves the foreground. A loader that finishes later
    // still reaches httpDone, which skips the dialog when it is null.
    if (m_ProgressDialog != null) 
  	{
      if (m_ProgressDialog.isShowing()) 
      {
        m_ProgressDialog.dismiss();
			}
  		m_ProgressDialog = null;
  	}
  }
  
  @Override
  protected void onDestroy()
  {
  	super.onDestroy();
  	
    if (m_ProgressDialog != null) 
  	{
      if (m_ProgressDialog.isShowing()) 
      {
        m_ProgressDialog.dismiss();
			}
  		m_ProgressDialog = null;
  	}
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    
    // The same cleanup appears in onPause, onStop and onDestroy, so the dialog is released by
    // whichever callback comes first.
    if (m_ProgressDialog != null) 
  	{
      if (m_ProgressDialog.isShowing()) 
			{
        m_ProgressDialog.dismiss();
			}
  		m_ProgressDialog = null;
  	}
  }
  
  
  
}
