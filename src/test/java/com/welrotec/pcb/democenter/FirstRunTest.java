/*
 * Drives the first-run flow through real activities. An activity is opened from an intent, the
 * intent it starts next is checked against the expected class, and that intent is then opened. In
 * this way launch, terms, welcome wizard and main screen are chained in order. Helpers here are
 * also used by the media tests to reach the main screen.
 */
package com.welrotec.pcb.democenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Builds and fully sets up the activity that the intent names, loading its class by name, so
     * any intent the app starts can be followed.
     */
    static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    static Intent launch() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Fails if from started nothing (the intent is null) or started an activity other than
     * expected. Otherwise it opens what from started.
     */
    static Activity next(Activity from, Class<?> expected) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    /**
     * Accepting the terms requires the checkbox click before Continue, because Continue is
     * disabled until the box is checked. Setting the pager to its last page is what makes the
     * wizard start the main screen.
     */
    static Activity toMainScreen() throws Exception {
        Activity terms = next(open(launch()), ScreenTermsAndCondition.class);
        terms.findViewById(R.id.CBox01).performClick();
        terms.findViewById(R.id.btnContinue).performClick();
        Activity wizard = next(next(terms, ScreenMain.class), ScreenWelcomeWizards.class);
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.wizardsViewsPager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        return next(wizard, ScreenMain.class);
    }

    @Test
    public void firstRunLeadsThroughTermsAndWelcomeToMain() throws Exception {
        // On a first run the launcher activity finishes itself and hands over to the terms screen.
        Activity main = open(launch());
        assertTrue(main.isFinishing());
        Activity terms = next(main, ScreenTermsAndCondition.class);
        Button cont = (Button) terms.findViewById(R.id.btnContinue);
        assertFalse(cont.isEnabled());
        terms.findViewById(R.id.CBox01).performClick();
        assertTrue(cont.isEnabled());
        cont.performClick();
        // After Continue, the main screen is started first, and it in turn starts the welcome
        // wizard.
        Activity wizard = next(next(terms, ScreenMain.class), ScreenWelcomeWizards.class);
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.wizardsViewsPager);
        assertEquals(2, pager.getAdapter().getCount());
        // Page 1 is the last of the two pages, and reaching it starts the main screen.
        pager.setCurrentItem(1);
        main = next(wizard, ScreenMain.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSyncNow).getVisibility());
        assertTrue(main.findViewById(R.id.btnRestore).isEnabled());

        // The terms were accepted earlier in this same test, so a second launch keeps the main
        // screen and starts nothing else.
        Activity again = open(launch());
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void termsCancelClosesAndUncheckingDisablesContinue() throws Exception {
        Activity terms = next(open(launch()), ScreenTermsAndCondition.class);
        // Two clicks check the box and then uncheck it, so Continue must be disabled again.
        terms.findViewById(R.id.CBox01).performClick();
        terms.findViewById(R.id.CBox01).performClick();
        assertFalse(terms.findViewById(R.id.btnContinue).isEnabled());
        terms.findViewById(R.id.btnCancel).performClick();
        assertTrue(terms.isFinishing());
        // Cancel must leave the "hassub" preference false, so the next launch still shows the
        // terms.
        assertFalse(terms.getSharedPreferences("O3SISLauncherPrefs", 0).getBoolean("hassub", false));
        next(open(launch()), ScreenTermsAndCondition.class);
    }

    @Test
    public void termsLinkOpensTermsPage() throws Exception {
        Activity terms = next(open(launch()), ScreenTermsAndCondition.class);
        terms.findViewById(R.id.TextViewTnC).performClick();
        Activity web = next(terms, ScreenMobileWeb.class);
        WebView view = (WebView) web.findViewById(R.id.WebView01);
        // The terms page is loaded from the local server on port 18090.
        assertEquals("http://localhost:18090/terms.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        Activity main = toMainScreen();
        View decor = main.getWindow().getDecorView();
        ListView drawer = (ListView) decor.findViewById(R.id.menu_list_left);
        assertEquals("version: 1.0.1.1", ((TextView) decor.findViewById(R.id.txtVersion)).getText().toString());

        // performItemClick takes a position and an id. Positions 1 to 4 open summary,
        // registration, settings and help, in that order.
        drawer.performItemClick(null, 1, 1);
        Activity summary = next(main, ScreenSummary.class);
        assertEquals(View.VISIBLE, summary.findViewById(R.id.txtContactNotSyncedYet).getVisibility());

        drawer.performItemClick(null, 2, 2);
        next(main, ScreenRegistrationLogin.class);

        drawer.performItemClick(null, 3, 3);
        next(main, ScreenSettings.class);

        drawer.performItemClick(null, 4, 4);
        WebView help = (WebView) next(main, ScreenMobileWeb.class).findViewById(R.id.WebView01);
        assertEquals("http://localhost:18090/help.html", shadowOf(help).getLastLoadedUrl());
    }
}
