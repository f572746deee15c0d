/*
 * Shows a web page in an embedded WebView, taking the URL and title from intent extras. If a proxy
 * port is configured, it writes the proxy into the system http_proxy setting and the JVM proxy
 * properties before loading. The back key steps through the WebView history before the normal
 * handling takes over, and the drawer is locked or unlocked by the MANUAL extra.
 */
package com.welrotec.pcb.democenter;

import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrotec.pcb.democenter.localization.Defaults;
import com.welrotec.pcb.democenter.util.Log;

/**
 * Mobile browser screen
 */
public class ScreenMobileWeb extends PCBBaseActivity {
	
	 public static final String TARGETURL = "targeturl";
	 
	 	private WebView webView;

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	    	
	    	//Extract isSlideMenuSupported (Based on Manual or Auto trigger)
	    	isSlideMenuSupported = getIntent().getExtras().getBoolean("MANUAL", false);
	    	
	    	// isSlideMenuSupported comes from the MANUAL extra, defaulting to false, and is set
	    	// before the base onCreate.
	    	super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.screen_mobile_web);
	        String title = getIntent().getExtras().getString("title");
			setTitle(title);
	        
	        String target = getIntent().getExtras().getString(ScreenMobileWeb.TARGETURL);
	        Log.debug("SWITCHING TO MOBILE BROWSER SCREEN => " + target);
	        
	        try
			{
				String host = Defaults.PROXY_HOST();
				int port = Defaults.PROXY_PORT(this);
				
				// A port of -1 means no proxy; any exception while applying the proxy is ignored
				// and the page still loads.
				if(port != -1)
				{
					Settings.System.putString(this.getContentResolver(),
							"http_proxy", host + ":" + port);

					System.getProperties().put("proxySet", "true");
					System.getProperties().put("proxyHost", host);
					System.getProperties().put("proxyPort", String.valueOf(port));
				}
			}
			catch (Exception e)
			{
			}
	        
	        webView = (WebView) findViewById(R.id.WebView01);
	        
	        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	        
	        WebSettings settings = webView.getSettings();
	        settings.setJavaScriptEnabled(true);
	        
	        webView.setWebChromeClient(new WebChromeClient() {});
	        // Setting a WebViewClient keeps followed links inside this WebView instead of handing
	        // them to an external browser.
	        webView.setWebViewClient(new WebViewClient() {});
	        
	        // With no target extra the view stays empty.
	        if(target != null)
	        	webView.loadUrl(target);
	        
	        // 0 = unlocked, 1 = locked closed
	        if(isSlideMenuSupported){
		    	drawerLayout.setDrawerLockMode(0);
		    }else{
		    	drawerLayout.setDrawerLockMode(1);
		    }
	    }
	    
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Back navigates within the page history first; only when there is none does the
	        // activity handle the key.
	        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	        	webView.goBack();
	            return true;
	        }
	        
	        return super.onKeyDown(keyCode, event);
	    }
}
