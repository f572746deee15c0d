/*
 * Wraps each subclass layout in a shared navigation drawer, builds the drawer's entry list and
 * routes taps on its entries to other screens. onCreate must run before setContentView, because it
 * installs the drawer container that setContentView later fills. findViewById then searches the
 * subclass layout first. Static menu positions are computed once per process and must match the
 * order in which onPostCreate adds entries to the adapter, since DrawerItemClickListener compares
 * raw list positions against them. onResume and onPause register and clear this activity as
 * SyncApp's current activity.
 */
package com.welrotec.pcb.democenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.services.SyncPrecautions;
import com.welrotec.pcb.democenter.util.MessageHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity providing the action bar setup and the slide-out navigation drawer.
 */
public abstract class PCBBaseActivity extends ActionBarActivity {

  /**
   * Static, so it is shared by every instance of every subclass: the header bitmap is decoded on
   * the first onCreate that finds it null and is reused for later action bars.
   */
  private static   BitmapDrawable   headerDrawble ;
    
  public static final String TITLE  = "title";
  public static final String MANUAL = "MANUAL";
  
  private   static final String MARKET_URI        = "market://details?id=";
  
  /**
   * Re-read from RConf on each onCreate; it decides whether the account entry is added to the
   * adapter in onPostCreate.
   */
  protected static       boolean isMSISDNAuthOnly = false;
  
  /**
   * -1 marks a position that is not computed yet or, for MENU_ACCOUNT, an entry that is not shown;
   * no list position is -1, so such an index never matches a click.
   */
  protected static       int MENU_INDEX_UNDEFINED = -1;
  protected static       int MENU_HOME            = -1;
  protected static       int MENU_SUMMARY         = -1;
  protected static       int MENU_ACCOUNT         = -1;
  protected static       int MENU_SETTINGS        = -1;
  protected static       int MENU_HELP            = -1;
  
  protected static       int MENU_CROSS_PROMOTION = -1;
  
  /**
   * When a subclass sets this to false before onCreate runs, it gets the second-layer theme, a
   * back-arrow toggle, a drawer locked closed, and back navigation on every action bar item.
   */
  protected boolean isSlideMenuSupported = true;
  /**
   * Set on the first onPrepareOptionsMenu, so that the initial menu preparation does not open the
   * drawer.
   */
  protected boolean isSlideMenuCreated = false;

  protected DrawerLayout     drawerLayout;
  protected ListView         drawerListLeft;
  protected ActionBarDrawerToggle drawerToggleLeft;
  private LinearLayout drawerLeft;
  /**
   * Root of the subclass layout; it stays null until setContentView, and until then findViewById
   * falls back to the activity's own views.
   */
  private View contentFrame;
  
  
  /**
   * Only the layout-id variant is overridden: the layout is placed inside the drawer's content
   * frame instead of replacing the window content.
   */
  public void setContentView(final int layoutResID) {
    this.initDrawer(layoutResID);
  }
  
  public View findViewById(final int id) {
    // Once a layout is set, lookups are limited to the subclass layout, so drawer views must be
    // reached through super.findViewById, as initDrawer does.
    return this.contentFrame == null? super.findViewById(id):this.contentFrame.findViewById(id);
  }
  
  /**
   * The theme has to be chosen before super.onCreate, so isSlideMenuSupported must already hold
   * its final value here.
   */
  protected void onCreate(final Bundle savedInstanceState) {
    if (isSlideMenuSupported) {
      setTheme(R.style.Theme_AppCompat_firstlayer);
    } else {
      setTheme(R.style.Theme_AppCompat_secondlayer);   
    }
    
    super.onCreate(savedInstanceState);
    // Window features must be requested before any content view is set, which is why both requests
    // come before the drawer layout is installed.
    this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    // Calls the superclass directly to bypass this class's override, installing the drawer
    // container; the subclass's own setContentView call then inflates into it.
    super.setContentView(R.layout.view_drawerlayout);
    this.setProgressBarIndeterminateVisibility(false);

    try {
      // A RuntimeException here, for example from a null support action bar, is only logged, so
      // creation continues without header styling.
      final ActionBar actionBar = this.getSupportActionBar();
      actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayUseLogoEnabled(false);
      
      if (this.headerDrawble == null) {
        final Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.header);
        this.headerDrawble = new BitmapDrawable(this.getResources(), bitmap);
        this.headerDrawble.setTileModeXY(TileMode.REPEAT, TileMode.MIRROR);
      }
      
      actionBar.setBackgroundDrawable(this.headerDrawble);
      
    } catch (final RuntimeException ex) {
      Log.e("o3sis", ex.getMessage(), ex);
    }
    
    // The menu indexes are computed the first time only.
    isMSISDNAuthOnly = RConf.isFeatureEnabled("MSISDNAuthOnly", false);

    // Runs once per process. With MSISDNAuthOnly off, the positions are HOME 0, SUMMARY 1, ACCOUNT
    // 2, SETTINGS 3, HELP 4, CROSS_PROMOTION 5. With it on, ACCOUNT is -1, SETTINGS 2, HELP 3 and
    // CROSS_PROMOTION 4. The flag value read on the first creation fixes these numbers for the
    // process.
    if (PCBBaseActivity.MENU_HOME == -1){
      int indexAsDisplyed = 0;
      PCBBaseActivity.MENU_HOME = indexAsDisplyed++;
      PCBBaseActivity.MENU_SUMMARY = indexAsDisplyed++;
      if (PCBBaseActivity.isMSISDNAuthOnly) {
        PCBBaseActivity.MENU_ACCOUNT = PCBBaseActivity.MENU_INDEX_UNDEFINED;
      } else {
        PCBBaseActivity.MENU_ACCOUNT = indexAsDisplyed++;
      }
      PCBBaseActivity.MENU_SETTINGS = indexAsDisplyed++;
      PCBBaseActivity.MENU_HELP = indexAsDisplyed++;
      PCBBaseActivity.MENU_CROSS_PROMOTION = indexAsDisplyed++;
    }
  }
  
  public boolean onSupportNavigateUp() {
    return true;
  }
  
  protected void initDrawer(final int layoutResID) {
   
    // Inflated without a parent and then added to content_frame as a child.
    this.contentFrame = LayoutInflater.from(this).inflate(layoutResID, null);
    this.drawerLayout = (DrawerLayout) super.findViewById(R.id.drawer_layout);
    // This local shadows the contentFrame field: the field holds the inflated subclass view, and
    // the local holds its FrameLayout host.
    final FrameLayout contentFrame = (FrameLayout)super.findViewById(R.id.content_frame);
    
    contentFrame.addView(this.contentFrame);
    drawerLeft = (LinearLayout)super.findViewById(R.id.left_drawer);
    
    // The drawer background is decoded again on every initDrawer call, unlike the cached header.
    final Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.menu_bg);
    final BitmapDrawable bd = new BitmapDrawable(this.getResources(), bitmap);
    bd.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
    bd.setDither(true);
    drawerLeft.setBackgroundDrawable(bd);
    
    final View v = drawerLeft.findViewById(R.id.menu_list_left);
    this.drawerListLeft = (ListView) v;
  
    this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
    this.drawerListLeft.setOnItemClickListener(new DrawerItemClickListener());
    
    if (isSlideMenuSupported) {
      // The two zeros are passed as the open and close description resources.
      this.drawerToggleLeft = new ActionBarDrawerToggle(
              this,  this.drawerLayout, R.drawable.ic_drawer,
              0, 0);
    } else {
      this.drawerToggleLeft = new ActionBarDrawerToggle(
              this,  this.drawerLayout, R.drawable.abc_ic_ab_back_holo_dark,
              0, 0);
    }
    
    // Registering the toggle as the drawer listener keeps its indicator in step as the drawer
    // slides.
    this.drawerLayout.setDrawerListener(this.drawerToggleLeft);
    
    if (!isSlideMenuSupported) {
      // Locks the drawer closed so it cannot be swiped open; the toggle is still created because
      // onPostCreate and onConfigurationChanged dereference it.
      disableLeftDrawer();
    }
  }
  
  protected void closeLeftDrawer() {
    this.drawerLayout.closeDrawer(drawerLeft);
  }
  
  protected void disableLeftDrawer() {
    this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }
  
  /**
   * This method would be called by the drawerLayer item click listener.
   * The subclass can override this method to do some work before switching to the selected page.
   */
  protected void onSlideMenuPressed() {}
  
  /**
   * A Yes/No roaming warning comes first only when roaming sync is enabled, Wi-Fi is not connected
   * and the device is roaming. No just dismisses the dialog, while Yes, or the absence of a
   * warning, leads to startMainThenSettings.
   */
  private void showSettingsMenu() {
    
    final boolean roamingAlertNeeded = SyncPrecautions.isRoamingEnabled() && !SyncPrecautions.isWifiConnected(this) && SyncPrecautions.isRoaming(this);
    
    if (roamingAlertNeeded) {
      final String msg = RConf.getStr(R.string.conf_roaming_general_warning);
      
      final AlertDialog alertDialog = new AlertDialog.Builder(this)
      .setMessage(msg)
      .setCancelable(false)
      .setNegativeButton(RConf.getStr(R.string.btn_no), new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog,
                  final int which) {
                  dialog.dismiss();
                }             
      })
      .setPositiveButton(RConf.getStr(R.string.btn_yes), new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog,
                  final int which) {
                dialog.dismiss();
                PCBBaseActivity.this.startMainThenSettings();
                
              }
      })
      .create();
      alertDialog.setCanceledOnTouchOutside(false);
      alertDialog.show();
    } else {
      this.startMainThenSettings();
    }
  }
  
  private void startMainThenSettings() {
    // CLEAR_TOP clears activities above an existing ScreenMain; the settings screen is started
    // right after, so it lands on top of main.
    final Intent main = new Intent(this, ScreenMain.class);
    main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    this.startActivity(main);
    this.startActivity(new Intent(this, ScreenSettings.class));
  }
  
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = this.getMenuInflater();
    
    inflater.inflate(R.menu.main, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /*
  ** Toggles the drawer on every call after the first one and refreshes
  ** the version text shown in it.
  */
  public boolean onPrepareOptionsMenu(final Menu menu) {
    
    
    // Example: the first call after creation only sets isSlideMenuCreated, and each later call
    // flips the drawer between open and closed. The version line reads as the version label, ": ",
    // the app version name, "." and the RConf version.
    if (isSlideMenuSupported) {
      if (isSlideMenuCreated) {
        if (this.drawerLayout.isDrawerVisible(Gravity.LEFT)) {
          this.drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
          this.drawerLayout.openDrawer(Gravity.LEFT);
        }
      } else {
        isSlideMenuCreated = true;
      }
      TextView textVersion = (TextView)drawerLeft.findViewById(R.id.txtVersion);
      StringBuffer sb = new StringBuffer();
      sb.append(RConf.getStr(R.string.version));
      sb.append(": ");
      sb.append(AndroidEnvironmentHandler.getVersionName(this));
      sb.append(".");
      sb.append(RConf.getVersion());
      textVersion.setText(sb.toString());
    }
    return true;
  }

  protected void onPostCreate(final Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Sync the toggle state after onRestoreInstanceState has occurred.
    this.drawerToggleLeft.syncState();
    
    // The order of the add calls must match the MENU_* positions computed in onCreate, including
    // leaving out the account entry under the same flag.
    final MenuListAdapter adapter = new MenuListAdapter(this);
    adapter.add(new NavigationItem(RConf.getStr(R.string.home), R.drawable.menuitem_drawable_home));
    adapter.add(new NavigationItem(RConf.getStr(R.string.summary), R.drawable.menuitem_drawable_summary));
    if (!PCBBaseActivity.isMSISDNAuthOnly) {
      adapter.add(new NavigationItem(RConf.getStr(R.string.account), R.drawable.menuitem_drawable_account));
    }
    adapter.add(new NavigationItem(RConf.getStr(R.string.settings), R.drawable.menuitem_drawable_settings));
    adapter.add(new NavigationItem(RConf.getStr(R.string.help), R.drawable.menuitem_drawable_help));
    
    final boolean isCrossPromotionEnabled = RConf.isFeatureEnabled("CrossPromotional", false);
    if (isCrossPromotionEnabled) {
      final PackageManager manager = this.getPackageManager();

      // The package to promote is the feature's value for the selected profile, defaulting to an
      // empty string.
      final String packagename = RConf.getFeatureValue("CrossPromotional", AndroidProfileStorageHandler.getInstance(this).getSelectedProfile(), "");

      ApplicationInfo applicationInfo = null;
      try {
        // If the package is not installed, the NameNotFoundException leaves applicationInfo null,
        // so the default name and bundled icon are used instead.
        applicationInfo = manager.getApplicationInfo(packagename, 0);
      } catch (final NameNotFoundException ex) {
      }

      if (applicationInfo != null) {
        final String title = (String)manager.getApplicationLabel(applicationInfo);
        adapter.add(new NavigationItem(title, manager.getApplicationIcon(applicationInfo)));
      } else {
        final String title = RConf.getStr(R.string.cross_promotion_default_app_name);
        adapter.add(new NavigationItem(title, R.drawable.menuitem_drawable_promotion));
      }
    }
    this.drawerListLeft.setAdapter(adapter);
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Keeps the toggle indicator consistent after a configuration change such as rotation.
    this.drawerToggleLeft.onConfigurationChanged(newConfig);
  }
  
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean ret = true;
    // Without slide menu support, any action bar item acts as back. Otherwise the toggle consumes
    // home-button taps, and other items fall through to the superclass. ret stays true in the
    // first two cases.
    if (!isSlideMenuSupported) {
      this.onBackPressed();
    } else if (this.drawerToggleLeft.onOptionsItemSelected(item)){
      /* Skip onOptionsItemSelected(). Do nothing */
    } else {
      ret = super.onOptionsItemSelected(item);
    }
    return ret;
  }

  /**
   * Writes the title only to the support action bar; if there is none, the title is dropped.
   */
  public void setTitle(final CharSequence title) {
    final ActionBar bar = this.getSupportActionBar();
    if (bar != null) {
      bar.setTitle(title);
    }
  }
 
  public void setIcon(final int iconRes) {
    
  }
  
  protected void onResume() {
    super.onResume();
    final SyncApp app = (SyncApp) this.getApplication();
    // Paired with onPause, so SyncApp holds this activity only while it is in the foreground.
    app.setCurrentActivity(this);
  }
  
  protected void onPause() {
    super.onPause();
    final SyncApp app = (SyncApp) this.getApplication();
    app.setCurrentActivity(null);
  }
  
  private class DrawerItemClickListener implements ListView.OnItemClickListener {
    /**
     * Branches are tested in order, and most skip when the activity is already the target screen.
     * Home, summary, help and account first start ScreenMain with CLEAR_TOP, so their target
     * screen stacks on top of main. Summary, help and account also pass MANUAL=true. A click that
     * matches no branch only closes the drawer.
     */
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
      PCBBaseActivity.this.closeLeftDrawer();
      
      final Activity activity = PCBBaseActivity.this;
      
      Intent i;
      i = new Intent(PCBBaseActivity.this, ScreenMain.class);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      if (!(activity instanceof ScreenMain) && (position == PCBBaseActivity.MENU_HOME)) {
        PCBBaseActivity.this.onSlideMenuPressed();
        PCBBaseActivity.this.startActivity(i);
      } else if (!(activity instanceof ScreenSettings) && (position == PCBBaseActivity.MENU_SETTINGS)) {
        final boolean loadRemoteSettings = RConf.isFeatureEnabled("SettingsSavedRemotely", false);
        // When settings live on a server and the device is offline, a toast is shown and
        // navigation is skipped.
        if (loadRemoteSettings && !AndroidEnvironmentHandler.isNetworkAvailable(activity)) {
          MessageHandler.showNoConnectionToast(activity);
        } else  {
          PCBBaseActivity.this.onSlideMenuPressed();
          PCBBaseActivity.this.showSettingsMenu();
        }
      } else if (!(activity instanceof ScreenSummary) && (position == PCBBaseActivity.MENU_SUMMARY)) {
        PCBBaseActivity.this.onSlideMenuPressed();
        PCBBaseActivity.this.startActivity(i);
        i = new Intent(PCBBaseActivity.this, ScreenSummary.class);
        i.putExtra(PCBBaseActivity.MANUAL, true);
        PCBBaseActivity.this.startActivity(i);
      } else if (position == PCBBaseActivity.MENU_HELP) {
        // Help always needs a network. It opens the RConf "HelpURL" in ScreenMobileWeb, with the
        // help string as the title.
        if (!AndroidEnvironmentHandler.isNetworkAvailable(activity)) {
          MessageHandler.showNoConnectionToast(activity);
        } else {
          PCBBaseActivity.this.onSlideMenuPressed();
          PCBBaseActivity.this.startActivity(i);
          
          String url = RConf.getStr("HelpURL", "");

          i = new Intent(PCBBaseActivity.this, ScreenMobileWeb.class);
          i.putExtra("targeturl", url);
          i.putExtra(PCBBaseActivity.MANUAL, true);
          i.putExtra(PCBBaseActivity.TITLE, RConf.getStr(R.string.help));
          PCBBaseActivity.this.startActivity(i);
        }
      } else if (!(activity instanceof ScreenRegistrationLogin) && (position == PCBBaseActivity.MENU_ACCOUNT)) {
        PCBBaseActivity.this.onSlideMenuPressed();
        PCBBaseActivity.this.startActivity(i);
        i = new Intent(PCBBaseActivity.this, ScreenRegistrationLogin.class);
        i.putExtra(PCBBaseActivity.MANUAL, true);
        PCBBaseActivity.this.startActivity(i);
      } else if ((position == PCBBaseActivity.MENU_CROSS_PROMOTION) && RConf.isFeatureEnabled("CrossPromotional", false)) {
        final String packagename = RConf.getFeatureValue("CrossPromotional", AndroidProfileStorageHandler.getInstance(activity).getSelectedProfile(), "");
        
        i = PCBBaseActivity.this.getPackageManager().getLaunchIntentForPackage(packagename);
        // With no launch intent, meaning the package is not installed, a market details URI is
        // opened for the package instead.
        if (i == null) {
          final String uri = PCBBaseActivity.MARKET_URI + packagename;
          i = new Intent(Intent.ACTION_VIEW);
          i.setData(Uri.parse(uri));
        }
        PCBBaseActivity.this.startActivity(i);
      }
    }
  }
  
  /**
   * Holds either a ready Drawable, used for an installed promoted app, or a resource id, used for
   * bundled icons; the unused one is null or -1.
   */
  private static final class NavigationItem {

    private final String text;
    private final int iconResId;
    private final Drawable icon;
    
    public NavigationItem(final String text, final Drawable icon) {
      this(text, icon, -1);
    }
    
    public NavigationItem(final String text, final int iconResId) {
      this(text, null, iconResId);
    }
    
    private NavigationItem(final String text, final Drawable  icon, final int iconResId) {
      this.text = text;
      this.icon = icon;
      this.iconResId = iconResId;
    }

    public String getText() {
      return this.text;
    }

    public int getIconResId() {
      return this.iconResId;
    }
    
    public Drawable getIcon() {
      return this.icon;
    }
  }
  
  /**
   * Backs the fixed drawer list built in onPostCreate; each item's position doubles as its id.
   */
  private static final class MenuListAdapter extends BaseAdapter {

    final Context context;
    final List<NavigationItem> items;

    public MenuListAdapter(final Context context) {
      this.context = context;
      this.items = new ArrayList<NavigationItem>();
    }

    public void add(final NavigationItem menu) {
      this.items.add(menu);
    }

    public int getCount() {
      return this.items.size();
    }

    public Object getItem(final int position) {
      return this.items.get(position);
    }

    public long getItemId(final int position) {
      return position;
    }

    public View getView(final int position, final View convertView, final ViewGroup parent) {
      View view;
      // Inflates a row only when the ListView has no recycled view to reuse.
      if (convertView == null) {
        view = LayoutInflater.from(this.context).inflate(R.layout.view_list_item, null);
      } else {
        view = convertView;
      }
      final ImageView iv = (ImageView) view.findViewById(R.id.list_icon);
      final TextView tv = (TextView) view.findViewById(R.id.list_text);
      
      final NavigationItem item = this.items.get(position);
      
      Drawable d = item.getIcon();
      // Entries built from a resource id have a null Drawable, so their icon is resolved from the
      // id here.
      if (d == null) {
        d = this.context.getResources().getDrawable(item.getIconResId());
      }
      
      tv.setText(this.items.get(position).getText());
      iv.setImageDrawable(d);

      return view;
    }
  }
}
