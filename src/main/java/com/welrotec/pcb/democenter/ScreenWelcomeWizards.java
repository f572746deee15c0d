/*
 * Shows a swipeable series of full-screen welcome images and then moves on to the main screen. The
 * images are drawables numbered from 1 under a name prefix: the base set normally, or the upgrade
 * set when the launching intent sets EXTRA_IS_UPGRADE. When the user selects the last page, the
 * app's current versionCode is saved under "hasversion" in preferences, and the screen starts
 * ScreenMain and finishes. The screen also registers itself with SyncApp as the current activity
 * while resumed.
 */
package com.welrotec.pcb.democenter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.welrotec.pcb.democenter.adapters.WelcomeWizardsAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Presents a list of welcome screens; reaching the last one opens the main screen
 * These screens are defined by resources with the names welcome_base_X or welcome_upgrade_Y
 */
public class ScreenWelcomeWizards extends Activity 
{
	private static final String DRAWABLE_IDENTIFIER									= "drawable";
	private static final String WELCOME_BASE_RESOURCE_PATTERN						= "welcome_base_";
	private static final String WELCOME_UPDATE_RESOURCE_PATTERN						= "welcome_upgrade_";
	private ViewPager 		viewPager;
	private PagerAdapter 	adapter;
	
	public static final String EXTRA_IS_UPGRADE										= "ScreenWelcomeWizard.isUpgrade";
	
    @Override
	protected void onCreate(final Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_welcome_wizards);
        
        viewPager = (ViewPager) findViewById(R.id.wizardsViewsPager);
        
        // The base set is always looked up first. For an upgrade the result is then replaced, even
        // when the upgrade set is empty and comes back null.
        int[] wizardsGraphics = getWizardResources(WELCOME_BASE_RESOURCE_PATTERN);	//get base welcome screens
        if( getIntent().getBooleanExtra(EXTRA_IS_UPGRADE, false) )
        {
        	wizardsGraphics = getWizardResources(WELCOME_UPDATE_RESOURCE_PATTERN);	//get upgrade screens
        }
        
        // A null array means no image with number 1 exists under the prefix, so no adapter is set
        // and the pager stays empty.
        if(wizardsGraphics != null) 
        {
        	adapter = new WelcomeWizardsAdapter(wizardsGraphics, this);
        	viewPager.setAdapter(adapter);
        }
        
        viewPager.setOnPageChangeListener(changeListener);
    }
    
    private final ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener(){

	    @Override
	    public void onPageScrollStateChanged(int state)
	    {
	    }
	    @Override
	    public void onPageScrolled(int position, float offset, int offsetPixels) 
	    {
	    }
	    @Override
	    public void onPageSelected(int position) 
	    {
	    		// For example, with three images the pages are 0 to 2, so selecting page 2
	    		// triggers this branch.
	    		if ( position == adapter.getCount() - 1 )
	    		{
	    			//Remember the version for which the welcome screens were shown
			    	SharedPreferences settings = getSharedPreferences("O3SISPrefs", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					
					try 
					{
						// If the package lookup fails, the version is not saved, but the main
						// screen still opens.
						editor.putInt("hasversion",
								getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
						editor.commit();
					} 
					catch (PackageManager.NameNotFoundException e)
					{
						e.printStackTrace();
					}
			    	
	    			//Start main activity
	    	        Intent i = new Intent(ScreenWelcomeWizards.this, ScreenMain.class);
	                startActivity(i);
	                finish();
	    		}
	    }
    };
    
    /**
     * Fetch the list of resources used for the welcome wizards screens
     * @param welcomeResourcePattern , resource base pattern: welcome_base_ or welcome_upgrade_
     */
    private int[] getWizardResources(final String welcomeResourcePattern)
    {
    	int[] 	welcomeScreens 	= null;
    	// Only the number of fields is used, as an upper bound on how many images are searched
    	// for.
    	final Field[] 	drawables 		= android.R.drawable.class.getFields();
    	final List<Integer> resourceList= new ArrayList<Integer>();
    	
    	// Numbering starts at 1. With welcome_base_1, _2 and _4 present, 1 and 2 are found, 3
    	// returns 0 and the search stops, so _4 is never shown.
    	for (int i = 1; i <= drawables.length; i++) 
        {
			int resourceId = 0;
            try 
            {
            	//attempt to find the next numbered resource id
            	resourceId = getResources().getIdentifier(welcomeResourcePattern+ i,
    					DRAWABLE_IDENTIFIER, getPackageName());
				
    			// getIdentifier returns 0 when no resource has that name, which ends the search.
    			if( resourceId > 0 ) //found n digits
                	resourceList.add(resourceId);
    			else					//search for resource failed i.e. finished
    				break;
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
		}
        
        if( resourceList.size() > 0)
        {
        	// Copies the boxed list into the int array the adapter takes, keeping the same order.
        	welcomeScreens = new int[resourceList.size()];
            for (int i = 0; i < resourceList.size(); i++) 
            {
            	welcomeScreens[i] = resourceList.get(i);
            }
        }
        
        return welcomeScreens;
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	SyncApp app = ((SyncApp) getApplication());
		// Cleared again in onPause.
		app.setCurrentActivity(this);
    }
    
    @Override
	protected void onPause() 
    {
    	super.onPause();
    	SyncApp app = ((SyncApp) getApplication());
		app.setCurrentActivity(null);
	}
}
