/*
 * Shows a password-request notice and then returns to the login screen. Its finish override starts
 * ScreenRegistrationLogin before closing, so the OK button leads back to login.
 */
package com.welrotec.pcb.democenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welrotec.pcb.democenter.util.Log;

public class ScreenRequestPassword extends PCBBaseActivity implements 
View.OnClickListener 
{
  private Button btnContinue;
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
  	this.isSlideMenuSupported = false;
  	super.onCreate(savedInstanceState);
    setContentView(R.layout.screen_request_password);
    Log.debug("SWITCHING TO REQUEST PASSWORD SCREEN");    
    btnContinue = (Button) findViewById(R.id.btnOK);
    btnContinue.setOnClickListener(this);
    
    
  }

  public void onClick(View v) {
    if (v == btnContinue) 
    {
      finish();
    }
    
  }
  
  @Override
  public void finish() 
  {
  	Intent i = new Intent(this, ScreenRegistrationLogin.class);
    startActivity(i);
  	
    super.finish();
  }
  
  /**
   * Calls super.finish directly, skipping the override, so leaving the screen this way closes it
   * without opening login again.
   */
  protected void onStop() 
  {
  	super.finish();
    super.onStop();
    
  }
}
