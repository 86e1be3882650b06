package com.aldenor.orpheodroidui.menu;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.Mapbox;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.RootStopRef;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.menu.fragments.keyboard.StopKeyboardFragment;
import com.aldenor.orpheodroidui.menu.fragments.list.StopListFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.StopMapFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.mapbox.StopMapBoxFragment;
import com.aldenor.orpheodroidui.menu.fragments.news.StopNewsFragment;
import com.aldenor.orpheodroidui.menu.fragments.popup.StopPopupFragment;
import com.aldenor.orpheodroidui.menu.fragments.qrcode.StopQRCodeFragment;
import com.aldenor.orpheodroidui.menu.fragments.unknown.StopUnknownFragment;
import com.aldenor.orpheodroidui.menu.fragments.vuforia.StopVuforiaFragment;
import com.aldenor.orpheodroidui.menu.trigger.BleTrigger;
import com.aldenor.orpheodroidui.menu.trigger.GPSTrigger;
import com.aldenor.orpheodroidui.menu.trigger.InfraredTrigger;
import com.aldenor.orpheodroidui.menu.trigger.Trigger;
import com.aldenor.orpheodroidui.menu.trigger.TriggerActivity;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.stop.ar.StopARContextActivity;
import com.aldenor.orpheodroidui.stop.flip.StopFlipImagesActivity;
import com.aldenor.orpheodroidui.stop.krpano.StopKRPANOActivity;
import com.aldenor.orpheodroidui.stop.m360.Stop360Activity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzImagesActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzTextsActivity;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;
import com.aldenor.orpheodroidui.stop.unity.StopUnityActivity;
import com.aldenor.orpheodroidui.stop.youtube.StopYoutubeActivity;
import com.aldenor.orpheodroidui.usermanual.UserManualActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * Inherits the trigger callbacks it overrides, getTriggerDisplayPopup and the mGPSTriggers list
 * from TriggerActivity.
 */
public class MenuActivity extends TriggerActivity implements IMenuActivity
{
    /**
     * Loads tour assets by URI and delivers the resulting SourceDB to a PersistenceHandler
     * callback; created in onCreate and used for tab images and trigger sounds.
     */
    protected IDataPersistence dataPersistence;

    /**
     * Tour shown by this activity, taken from TourMLManager in onCreate; every stop lookup below
     * scans its stop list in order.
     */
    protected Tour mTour;

    protected ProgressBar mProgressBar;
    protected DrawerLayout mDrawerLayout;
    protected NavigationView mNavView;
    protected MenuViewPager mPager;
    protected PagerAdapter mPagerAdapter;
    protected TabHost mTabMenuFragments;
    /**
     * Page selected in the pager; onPageSelected calls clear() on it before switching and
     * refresh() on the page that replaces it.
     */
    protected MenuFragment mCurrentFragment;
    /**
     * The index in this list is both the pager position and the tab index, because setFragment
     * adds each fragment and its tab together.
     */
    protected List<MenuFragment> mMenuFragments; //List of all fragments for pager tabs
    /**
     * Filled in createTabView in tab order, so entry i is the icon of tab i; onPageSelected relies
     * on that to grey every icon except the selected one.
     */
    protected List<ImageView> mIconsTabBar; //List of all icons of the tab bar
    /**
     * Maps a tab id, which is a stop id, to its pager position. For typed tabs the key is the tab
     * stop's first child id, for unknown tabs the tab stop's own id; onTabChanged looks positions
     * up here.
     */
    protected HashMap<String, Integer> mPosMenuFragmentByStopUUID = new HashMap<>();
    protected OrpheoActionBar mActionBar;
    /**
     * Partial wake lock, held from onCreate until onDestroy when neo_wake_lock is set, so the CPU
     * keeps running while the screen is off.
     */
    protected PowerManager.WakeLock mWakeLock;

    /**
     * Stack of popup fragments added by openPopUpFragment, newest last; while it is not empty
     * isCurrentFragment answers false for every page.
     */
    protected List<Fragment> popUpVisibleFragments = new ArrayList<>();
    /**
     * Stops opened in this activity instance, keyed by stop id so a stop opened twice keeps one
     * entry; initFragments replaces it with a fresh map.
     */
    protected HashMap<String, Stop> mStopsAlreadyPlayed = new HashMap<>();
    /**
     * True between onResume and onPause; shouldTrigger and the popup and map delays read it.
     */
    protected boolean isActivityVisible = false;
    /**
     * Stop whose screen or popup was opened last; onResume and closeLastPopUpFragment reset it to
     * null, and shouldTrigger uses it to hold back triggers while something plays.
     */
    protected Stop mCurrentStopPlaying = null;

    /**
     * Builds the menu in a set order: views first, then initFragments fills mMenuFragments and the
     * tabs, initTriggers reads the tour, initPager needs the filled lists for its adapter, and
     * playIntro may open a stop on top of the finished menu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // After base setup the application object keeps this activity in its menuActivity field,
        // so code holding the application can reach the live menu.
        super.onCreate(savedInstanceState);
        ((OrpheoApplication)getApplicationContext()).menuActivity = this;

        Log.e("DEBUG", "onCreate MenuActivity");

        // Remove all back stack
        FragmentManager fm = getSupportFragmentManager();
        // The entry count is read once, so exactly that many pops run even though each pop shrinks
        // the stack; fragments left on the back stack are dropped before new pages are added.
        for(int i = 0, count = fm.getBackStackEntryCount(); i < count; ++i)
        {
            fm.popBackStackImmediate();
        }

        // The action bar is prepared before setContentView; updateActionBar hides its back button
        // because the menu is the top screen.
        mActionBar = new OrpheoActionBar(this, this, this.getSupportActionBar());
        updateActionBar();

        setContentView(R.layout.menu);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.menu_drawer_layout);

        // The progress bar stays visible until initPager's UI runnable hides it.
        mProgressBar = (ProgressBar)findViewById(R.id.menu_progressbar);
        mNavView = (NavigationView)findViewById(R.id.menu_navigation_view);
        // The navigation drawer is locked closed so it cannot be swiped open; the drawer layout
        // still serves as the container popups are added to.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mNavView);
        mTabMenuFragments = (TabHost)this.findViewById(R.id.menu_tabhost);
        mTabMenuFragments.setup();
        // Removing the divider drawable leaves the custom tab views from createTabView side by
        // side with no separator.
        mTabMenuFragments.getTabWidget().setDividerDrawable(null);
        mPager = (MenuViewPager)super.findViewById(R.id.menu_viewpager);
        dataPersistence = new DataFilesPersistence(this);

        // Pager and tabs stay hidden until initPager has set the adapter and selected the first
        // page.
        mPager.setVisibility(View.GONE);
        mTabMenuFragments.setVisibility(View.GONE);
        mTour = TourMLManager.getInstance().getCurrentTour();
        // The tour title is shown in the action bar; getTourMetaData is assumed non-null here and
        // in initFragments.
        mActionBar.setTitle(mTour.getTourMetaData().getTitle());

        // initFragments must run before initPager, whose adapter is built from mMenuFragments and
        // mPosMenuFragmentByStopUUID.
        initFragments();
        initTriggers(mTour);
        initPager();
        playIntro();

        // A resource flag can lift any fixed orientation from the manifest so the menu follows the
        // device rotation.
        if(getResources().getBoolean(R.bool.menu_force_orientation_unspecified))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // The lock is taken only under neo_wake_lock, the same flag onDestroy checks before
        // releasing it.
        if(getResources().getBoolean(R.bool.neo_wake_lock))
        {
            mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
            mWakeLock.acquire();
        }
    }

    /**
     * Coming back here means a stop screen launched from the menu is no longer in front, so
     * mCurrentStopPlaying is cleared and shouldTrigger stops holding triggers back for it.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        isActivityVisible = true;
        mCurrentStopPlaying = null;

        // Crash reporting is registered on every resume with the app id from resources; returning
        // true from shouldAutoUploadCrashes makes saved crash reports upload without asking the
        // user.
        CrashManager.register(this, getResources().getString(R.string.hockeyapp_app_id), new CrashManagerListener()
        {
            @Override
            public boolean shouldAutoUploadCrashes()
            {
                return true;
            }
        });
    }

    /**
     * Marks the menu hidden; from now on triggers fire only if trigger_even_in_background is set.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        isActivityVisible = false;
    }

    /**
     * Releases the wake lock only when the flag is set and a lock was created, mirroring the
     * acquire in onCreate.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.e("DEBUG", "onDestroy MenuActivity");

        if(getResources().getBoolean(R.bool.neo_wake_lock))
        {
            if(mWakeLock != null)
            {
                mWakeLock.release();
            }
        }
    }

    /**
     * Back never closes the menu directly: super is not called, and only the positive button of
     * the confirmation dialog finishes the activity. Message and button labels come from
     * TranslationManager for the default locale; the negative button just dismisses the dialog.
     */
    @Override
    public void onBackPressed()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                finish();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(TranslationManager.getInstance(this.getApplicationContext()).getTranslationForDefaultLocale("menu_confirm_quit"))
               .setPositiveButton(TranslationManager.getInstance(this.getApplicationContext()).getTranslationForDefaultLocale("ui_ok"), dialogClickListener)
               .setNegativeButton(TranslationManager.getInstance(this.getApplicationContext()).getTranslationForDefaultLocale("ui_cancel"), dialogClickListener).show();
    }

    /**
     * Links the tab host and the pager both ways: selecting a page selects the tab of the same
     * index, and choosing a tab moves the pager to the position stored for that tab's id.
     */
    private void initPager()
    {
        // The adapter is built from mMenuFragments and mPosMenuFragmentByStopUUID, so
        // initFragments must already have filled them.
        mPagerAdapter = new MenuPagerAdapter(getSupportFragmentManager(), mMenuFragments, mPosMenuFragmentByStopUUID, this);

        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int index)
            {
                Log.d("DEBUG", "onPageSelected " + index);
                // This triggers onTabChanged, which asks the pager for the same item it already
                // shows, so the exchange between pager and tabs stops there.
                mTabMenuFragments.setCurrentTab(index);

                if(mCurrentFragment != null)
                {
                    mCurrentFragment.clear();
                }

                // With no tab fragments there is nothing to refresh or tint, and mCurrentFragment
                // keeps its old value.
                if(mMenuFragments != null && mMenuFragments.size() > 0)
                {
                    mCurrentFragment = mMenuFragments.get(index);
                    mCurrentFragment.refresh();

                    // i counts icons alongside the loop so each icon can be compared with the
                    // selected index.
                    int i = 0;
                    for (ImageView image : mIconsTabBar)
                    {
                        if(i == index)
                        {
                            image.getBackground().clearColorFilter();
                        }
                        else
                        {
                            image.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                        }

                        i++;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        };

        // Tab ids come from setupTab, where each is the stop id also used as key in
        // mPosMenuFragmentByStopUUID.
        mTabMenuFragments.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
               // Precondition: the tab id must have a stored position; the lookup unboxes an
               // Integer, so setFragment puts an entry for each tab it creates.
               mPager.setCurrentItem(mPosMenuFragmentByStopUUID.get(tabId), true);
            }
        });

        mPager.setOnPageChangeListener(pageChangeListener);
        mPager.disablePager();
        // Only one page on each side of the current one is kept alive at first; the posted
        // runnable below raises this to four after 3000 ms.
        mPager.setOffscreenPageLimit(1);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mPager.setAdapter(mPagerAdapter);
                // setAdapter does not call onPageSelected for the first page, so it is called here
                // by hand to refresh page 0 and tint the icons.
                pageChangeListener.onPageSelected(0); // force refresh

                // Pager and tabs appear and the progress bar goes away only once the adapter is in
                // place.
                mPager.setVisibility(View.VISIBLE);
                mTabMenuFragments.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);

                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs once, 3000 ms after the adapter is set; from then on up to four
                        // pages on each side stay built.
                        mPager.setOffscreenPageLimit(4);
                    }
                }, 3000);

            }
        });
    }

    /**
     * Looks for an introduction keycode, first in the theme property theme_intro_poi and then in
     * the tour metadata property tour_poi_introduction_keycode, which wins when both exist, and
     * opens the stop carrying that keycode. With tour_poi_introduction_open_once present, a stop
     * already in the static OrpheoApplication intro map is not opened again. Example: metadata
     * keycode "12", open_once set and a stop whose keycode is "12": the first menu start opens it,
     * later starts in the same process skip it.
     */
    private void playIntro()
    {
        // -1 means no introduction; it stays -1 when neither the theme nor the tour gives a
        // keycode.
        int keycodeIntro = -1;
        if(ThemeManager.getInstance().getProperty("theme_intro_poi") != null)
        {
            keycodeIntro = ThemeManager.getInstance().getProperty("theme_intro_poi");
        }

        boolean playStopJustOnce = false;

        if(mTour.getTourMetaData() != null)
        {
            if(mTour.getTourMetaData().getPropertySet() != null)
            {
                if(mTour.getTourMetaData().getPropertySet().getList() != null)
                {
                    for (Property p : mTour.getTourMetaData().getPropertySet().getList())
                    {
                        // Names are lower-cased before comparing, so the property name matches in
                        // any case. A non-numeric value throws NumberFormatException, which is not
                        // caught here and propagates to onCreate.
                        if(p.getName().toLowerCase().equals("tour_poi_introduction_keycode"))
                        {
                            keycodeIntro = Integer.parseInt(p.getProperty());
                        }

                        // Only the presence of this property counts; its value is never read.
                        if(p.getName().toLowerCase().equals("tour_poi_introduction_open_once"))
                        {
                            playStopJustOnce = true;
                        }
                    }
                }
            }
        }

        // Without a keycode no stop is searched and nothing opens.
        if(keycodeIntro != -1)
        {
            Stop stopToPlay = null;
            if (mTour.getStopList() != null)
            {
                for (Stop stop : mTour.getStopList())
                {
                    if(stop.getPropertySet() != null)
                    {
                        if(stop.getPropertySet().getList() != null)
                        {
                            for (Property prop : stop.getPropertySet().getList())
                            {
                                // break leaves only the property loop, so later stops are still
                                // scanned and the last stop in list order with a matching keycode
                                // is the one opened. Unparsable keycodes are logged and skipped.
                                if(prop.getName().toLowerCase().equals("keycode"))
                                {
                                    try
                                    {
                                        int keycode = Integer.parseInt(prop.getProperty());
                                        if(keycode == keycodeIntro)
                                        {
                                            stopToPlay = stop;
                                            break;
                                        }
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (stopToPlay != null)
            {
                // Opens when the once-only rule is off or the stop id is not recorded yet; the id
                // is recorded before opening, so a repeat is skipped even if opening fails.
                if(playStopJustOnce == false || OrpheoApplication.mStopsIntroductionAlreadyPlayed.containsKey(stopToPlay.getId()) == false)
                {
                    OrpheoApplication.mStopsIntroductionAlreadyPlayed.put(stopToPlay.getId(), stopToPlay);
                    final Stop finalStopToPlay = stopToPlay;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            openStop(mTour, finalStopToPlay);
                        }
                    });
                }
            }
        }
    }

    /**
     * Finds the root stop (the id given by the metadata's root stop ref) and the stop whose view
     * is "tab_group", then builds one menu page per child of the tab group whose view is "Tab". A
     * missing root or tab group only shows an error message; execution continues and getNextStops
     * receives whatever was found, null included.
     */
    private void initFragments()
    {
        mIconsTabBar = new ArrayList<>();
        mMenuFragments = new ArrayList<>();
        // A fresh map, so the played list covers this activity instance only.
        mStopsAlreadyPlayed = new HashMap<>();

        // Find the root stop and the tab group stop
        RootStopRef rootStopRef = mTour.getTourMetaData().getRootStopRef();
        Stop rootStop = null;
        Stop tabGroupStop = null;

        if (mTour.getStopList() != null)
        {
            for (Stop stop : mTour.getStopList())
            {
                // The root stop is only checked for presence here and not used further.
                if(stop.getId().equals(rootStopRef.getId()))
                {
                    rootStop = stop;
                }

                // With several "tab_group" stops the last one in the list wins; this match is
                // case-sensitive, unlike the "Tab" check below.
                if(stop.getView().equals("tab_group"))
                {
                    tabGroupStop = stop;
                }
            }
        }

        if(rootStop == null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    OrpheoApplication.displayMessage(MenuActivity.this, "Error", "Root stop is null");
                }
            });
        }

        if(tabGroupStop == null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    OrpheoApplication.displayMessage(MenuActivity.this, "Error", "Tab Group stop is null");
                }
            });
        }

        // Child order from getNextStops decides tab order for tabs without an image.
        final List<Stop> nextStops = TourMLManager.getInstance().getNextStops(mTour, tabGroupStop);
        for (final Stop tabStop : nextStops)
        {
            // Children of the tab group with any other view get no page.
            if (tabStop.getView().equalsIgnoreCase("Tab"))
            {
                //Get colors from Theme

                String textColorTemp = null;
                String bgColorTemp = null;

                // Theme colors arrive as integers and are turned into decimal strings here, then
                // parsed back with Integer.parseInt in createTabView. Example: opaque white
                // 0xFFFFFFFF is the int -1, stored as "-1" and parsed back to -1.
                if(ThemeManager.getInstance().getProperty("theme_tabs_bg_color") != null)
                {
                    bgColorTemp = "" + ThemeManager.getInstance().getProperty("theme_tabs_bg_color");
                }

                if(ThemeManager.getInstance().getProperty("theme_tabs_text_color") != null)
                {
                    textColorTemp = "" + ThemeManager.getInstance().getProperty("theme_tabs_text_color");
                }

                // tab_type chooses the page kind in setFragment; a missing value falls back to an
                // unknown page.
                final String typeTab = TourMLManager.getInstance().getProperty(tabStop, "tab_type");
                final String textColor = textColorTemp;
                final String bgColor = bgColorTemp;

                // Get TAB image from tabStop
                Asset assetImageTab = TourMLManager.getInstance().getAsset(mTour, tabStop, Arrays.asList("thumbnail", "poi_thumbnail"));
                // The tab image is looked up under "thumbnail" or "poi_thumbnail" and only the
                // first source of the asset is used. With an image the tab is added only when the
                // persistence callback delivers the file, so such tabs follow callback order;
                // without one setFragment runs at once with a built-in icon.
                if (assetImageTab != null)
                {
                    dataPersistence.getSourceByUri(assetImageTab.getSourceList().get(0).getUri(),new PersistenceHandler()
                    {
                        @Override
                        public void onSuccessLoadSource(SourceDB src)
                        {
                            setFragment(tabStop, src, typeTab, bgColor, textColor);
                        }
                    });
                } else
                {
                    setFragment(tabStop, null, typeTab, bgColor, textColor);
                }
            }
        }

        // Counts only fragments added by this point; with zero or one page the tab bar is hidden
        // because there is nothing to switch between.
        if (mMenuFragments.size() <= 1)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mTabMenuFragments.getTabWidget().setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Creates the MenuFragment for one "Tab" stop, then its tab, then its position entry, in that
     * order in every branch, so the fragment's index in mMenuFragments equals the stored position.
     * Except for unknown types the page shows the tab stop's first child
     * (getNextStops(...).get(0)), whose id becomes the STOP_ID argument and the tab id, while the
     * title still comes from the tab stop. Any exception, such as an empty or null child list, is
     * logged and that tab is left out.
     */
    private void setFragment(Stop stop, SourceDB srcImageTab, String typeTab, String bgColor, String textColor)
    {
        try
        {
            if (typeTab == null)
            {
                StopUnknownFragment unknownFragment = (StopUnknownFragment) Fragment.instantiate(this, StopUnknownFragment.class.getName());
                mMenuFragments.add(unknownFragment);
                // Unknown pages use the tab stop's own id as tab id and a stock radio-button
                // drawable as icon.
                setupTab(new TextView(this), stop.getId(), stop.getTitle(), srcImageTab, R.drawable.abc_btn_radio_to_on_mtrl_000, bgColor, textColor);
                mPosMenuFragmentByStopUUID.put(stop.getId(), mMenuFragments.size() - 1);
            }
            else if (typeTab.equalsIgnoreCase("map") || typeTab.equalsIgnoreCase("mapbox"))
            {
                Stop mapStop = TourMLManager.getInstance().getNextStops(mTour, stop).get(0);
                // The style id is read from map_mapbox_ID or mapbox_uuid on the child stop; with
                // one a Mapbox page is used and the Mapbox SDK is set up, otherwise the plain map
                // page.
                String styleUUID = TourMLManager.getInstance().getProperty(mapStop, Arrays.asList("map_mapbox_ID", "mapbox_uuid"));

                MenuFragment mapFragment;

                if(styleUUID != null)
                {
                    // Mapbox.getInstance receives the access token from resources, replaced by the
                    // theme's settings_mapbox_access_token when that is present; it runs on the UI
                    // thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String accessToken = getResources().getString(R.string.mapbox_access_token);

                            if(ThemeManager.getInstance().getPropertyString("settings_mapbox_access_token") != null)
                            {
                                accessToken = ThemeManager.getInstance().getPropertyString("settings_mapbox_access_token");
                            }

                            Log.e("DEBUG", "mapbox accessToken set");

                            Mapbox.getInstance(getApplicationContext(), accessToken);
                        }
                    });

                    mapFragment = (StopMapBoxFragment) Fragment.instantiate(this, StopMapBoxFragment.class.getName());
                }
                else
                {
                    mapFragment = (StopMapFragment) Fragment.instantiate(this, StopMapFragment.class.getName());
                }

                // STOP_ID tells the page which stop to show; openStop later adds TOUR_ID and
                // STOP_ID to this same bundle for map pages.
                Bundle bundle = new Bundle();
                bundle.putString("STOP_ID", mapStop.getId());
                mapFragment.setArguments(bundle);
                // setRetainInstance(true) keeps the fragment instance across configuration
                // changes; every page built here sets it.
                mapFragment.setRetainInstance(true);
                mMenuFragments.add(mapFragment);
                setupTab(new TextView(this), mapStop.getId(), stop.getTitle(), srcImageTab, R.drawable.tab_map_on, bgColor, textColor);
                mPosMenuFragmentByStopUUID.put(mapStop.getId(), mMenuFragments.size() - 1);
            }
            else if (typeTab.equalsIgnoreCase("list"))
            {
                // List tabs show the child stop in a StopListFragment, with the list icon when no
                // image is given.
                Stop listStop = TourMLManager.getInstance().getNextStops(mTour, stop).get(0);
                StopListFragment stopListFragment = (StopListFragment) Fragment.instantiate(this, StopListFragment.class.getName());
                Bundle bundle = new Bundle();
                bundle.putString("STOP_ID", listStop.getId());
                stopListFragment.setArguments(bundle);
                stopListFragment.setRetainInstance(true);
                mMenuFragments.add(stopListFragment);
                setupTab(new TextView(this), listStop.getId(), stop.getTitle(), srcImageTab, R.drawable.tab_list_on, bgColor, textColor);
                mPosMenuFragmentByStopUUID.put(listStop.getId(), mMenuFragments.size() - 1);
            }
            else if (typeTab.equalsIgnoreCase("poi html"))
            {
                Stop htmlStop = TourMLManager.getInstance().getNextStops(mTour, stop).get(0);
                // "poi html" tabs are shown by the news fragment.
                StopNewsFragment stopNewsFragment = (StopNewsFragment) Fragment.instantiate(this, StopNewsFragment.class.getName());
                Bundle bundle = new Bundle();
                bundle.putString("STOP_ID", htmlStop.getId());
                stopNewsFragment.setArguments(bundle);
                stopNewsFragment.setRetainInstance(true);
                mMenuFragments.add(stopNewsFragment);
                setupTab(new TextView(this), htmlStop.getId(), stop.getTitle(), srcImageTab, R.drawable.tab_info_on, bgColor, textColor);
                mPosMenuFragmentByStopUUID.put(htmlStop.getId(), mMenuFragments.size() - 1);
            }
            else if (typeTab.equalsIgnoreCase("keyboard"))
            {
                Stop keyboardStop = TourMLManager.getInstance().getNextStops(mTour, stop).get(0);

                // The class name comes from the fragment_keyboard string resource; whatever it
                // names must be a StopKeyboardFragment for the cast to pass.
                StopKeyboardFragment keyboardFragment = (StopKeyboardFragment) Fragment.instantiate(this, getResources().getString(R.string.fragment_keyboard));

                Bundle bundle = new Bundle();
                bundle.putString("STOP_ID", keyboardStop.getId());
                keyboardFragment.setArguments(bundle);
                keyboardFragment.setRetainInstance(true);
                mMenuFragments.add(keyboardFragment);
                setupTab(new TextView(this), keyboardStop.getId(), stop.getTitle(), srcImageTab, R.drawable.tab_keyboard_on, bgColor, textColor);
                mPosMenuFragmentByStopUUID.put(keyboardStop.getId(), mMenuFragments.size() - 1);
            }
            else if (typeTab.equalsIgnoreCase("qrcode_view") || typeTab.equalsIgnoreCase("qrcode"))
            {
                // Both "qrcode_view" and "qrcode" select the QR code page.
                Stop qrcodeStop = TourMLManager.getInstance().getNextStops(mTour, stop).get(0);
                StopQRCodeFragment qrcodeFragment = (StopQRCodeFragment) Fragment.instantiate(this, StopQRCodeFragment.class.getName());
                Bundle bundle = new Bundle();
                bundle.putString("STOP_ID", qrcodeStop.getId());
                qrcodeFragment.setArguments(bundle);
                qrcodeFragment.setRetainInstance(true);
                mMenuFragments.add(qrcodeFragment);
                setupTab(new TextView(this), qrcodeStop.getId(), stop.getTitle(), srcImageTab, R.drawable.tab_qrcode_on, bgColor, textColor);
                mPosMenuFragmentByStopUUID.put(qrcodeStop.getId(), mMenuFragments.size() - 1);
            }
            else if (typeTab.equalsIgnoreCase("vuforia"))
            {
                Stop vuforiaStop = TourMLManager.getInstance().getNextStops(mTour, stop).get(0);
                // Vuforia tabs follow the same pattern with their own fragment and icon.
                StopVuforiaFragment vuforiaFragment = (StopVuforiaFragment) Fragment.instantiate(this, StopVuforiaFragment.class.getName());
                Bundle bundle = new Bundle();
                bundle.putString("STOP_ID", vuforiaStop.getId());
                vuforiaFragment.setArguments(bundle);
                vuforiaFragment.setRetainInstance(true);
                mMenuFragments.add(vuforiaFragment);
                setupTab(new TextView(this), vuforiaStop.getId(), stop.getTitle(), srcImageTab, R.drawable.tab_vuforia_on, bgColor, textColor);
                mPosMenuFragmentByStopUUID.put(vuforiaStop.getId(), mMenuFragments.size() - 1);
            }
            else
            {
                // Any other tab_type falls back to the unknown page, the same as a missing one.
                StopUnknownFragment unknownFragment = (StopUnknownFragment) Fragment.instantiate(this, StopUnknownFragment.class.getName());
                mMenuFragments.add(unknownFragment);
                setupTab(new TextView(this), stop.getId(), stop.getTitle(), srcImageTab, R.drawable.abc_btn_radio_to_on_mtrl_000, bgColor, textColor);
                mPosMenuFragmentByStopUUID.put(stop.getId(), mMenuFragments.size() - 1);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds one tab on the UI thread. The content factory returning view is replaced by
     * EmptyTabFactory on the next call, so every tab's content is an empty placeholder and the
     * pager alone shows the pages. The tab id must equal the key setFragment stores for this page.
     */
    private void setupTab(final View view, final String tabId, final String tabTitle, final SourceDB srcImageTab, final int icon, final String bgColor, final String textColor)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                View tabview = createTabView(mTabMenuFragments.getContext(), tabTitle, srcImageTab, icon, bgColor, textColor);
                TabHost.TabSpec tabSpec = mTabMenuFragments.newTabSpec(tabId).setIndicator(tabview).setContent(new TabHost.TabContentFactory()
                {
                    @Override
                    public View createTabContent(String tag)
                    {
                        return view;
                    }
                });
                tabSpec.setContent(new EmptyTabFactory());
                mTabMenuFragments.addTab(tabSpec);
            }
        });
    }

    /**
     * Inflates one tab indicator: the icon is the stored tab image when its file exists, otherwise
     * the resource icon, and background and text colors are applied only when the theme gave one.
     * Each icon view is appended to mIconsTabBar, so tabs must be created in pager order.
     */
    private View createTabView(Context context, final String text, final SourceDB srcImageTab, final int icon,  final String bgColor, String textColor)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.menu_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        ImageView img = (ImageView) view.findViewById(R.id.tabsIcon);

        if(srcImageTab == null)
        {
            // Make sure we call mutate() on the Drawable retrieved from a Resources otherwise any colour changes would change all other usages apps wide.
            Drawable drawable = getResources().getDrawable(icon).mutate();
            // The mutated copy can be tinted by onPageSelected without changing other uses of the
            // same resource.
            img.setBackgroundDrawable(drawable);
        }
        else
        {
            File imgFile = new  File(srcImageTab.getFilePath());

            // When a source is given but its file does not exist, the icon gets no background at
            // all.
            if(imgFile.exists())
            {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), myBitmap);
                img.setBackgroundDrawable(bitmapDrawable);
            }
        }

        if(bgColor != null && bgColor.length() > 0)
        {
            // The string holds an ARGB int in decimal form, as built in initFragments.
            view.setBackgroundColor(Integer.parseInt(bgColor));
        }

        // Appended before the text is set; the order of these calls is the tab order
        // onPageSelected indexes by.
        mIconsTabBar.add(img);

        tv.setText(text);
        if(textColor != null && textColor.length() > 0)
        {
            tv.setTextColor(Integer.parseInt(textColor));
        }
        return view;
    }

    @Override
    public void updateActionBar()
    {
        // The menu is the root screen, so no back button is shown.
        mActionBar.hideBack();
    }

    /**
     * Lets a page ask whether it is the one on screen: true only when its tag equals the tag of
     * the fragment at the pager's current item and no popup is open. Errors, such as a fragment
     * without a tag or an empty page list, are logged and give false.
     */
    public boolean isCurrentFragment(Fragment fragmentAsking)
    {
        boolean can = false;

        try
        {
            Fragment currentFragment = mMenuFragments.get(mPager.getCurrentItem());

            if(fragmentAsking != null && currentFragment != null && fragmentAsking.getTag().equals(currentFragment.getTag()) && popUpVisibleFragments.size() == 0)
            {
                can = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return  can;
    }

    public OrpheoActionBar getOrpheoActionBar()
    {
        return mActionBar;
    }

    /**
     * Opens the first stop in list order whose keycode property parses to the given number; stops
     * with a missing or non-numeric keycode are skipped. Returns the result of openStop(Tour,
     * Stop), or false when nothing matches. Example: 7 matches a stop whose keycode is "7" or
     * "007", since parseInt accepts leading zeros.
     */
    public boolean openStop(int keycode)
    {
        if(mTour != null)
        {
            if(mTour.getStopList() != null)
            {
                for (Stop stop : mTour.getStopList())
                {
                    String propertyKeycode = TourMLManager.getInstance().getProperty(stop, "keycode");
                    if(propertyKeycode != null)
                    {
                        try
                        {
                            int keycodeStop = Integer.parseInt(propertyKeycode);
                            if (keycode == keycodeStop)
                            {
                                return openStop(mTour, stop);
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens the stop with exactly this id from the current tour; false when no stop matches.
     */
    public boolean openStop(String stopUUID)
    {
        for (Stop stop : mTour.getStopList())
        {
            if(stop.getId().equals(stopUUID))
            {
                return openStop(mTour, stop);
            }
        }
        return false;
    }

    /**
     * The tour check is a substring test on the current tour's id, not equality; a tour that fails
     * it shows an error message and returns false, as does a stop id with no match.
     */
    @Override
    public boolean openStop(String tourUUID, String stopUUID)
    {
        if(mTour.getId().contains(tourUUID))
        {
            for (Stop stop : mTour.getStopList())
            {
                if(stop.getId().equals(stopUUID))
                {
                    return openStop(mTour, stop);
                }
            }
        }
        else
        {
            OrpheoApplication.displayMessage(this, "Error", "Can't open stop from another tour");
        }
        return false;
    }

    /**
     * Before choosing a screen, stores the stop's keycode (or -1) as the application's last
     * keycode, records the stop as played and, on a UDP master, hands a value to SendValueByUDP.
     * It then compares the stop's view string case-insensitively: "Map" reuses a menu page, list
     * and popup views open a popup fragment, and the other known views start their own activity
     * with the stop id as the "stop" extra. Returns true when a screen was chosen, false for a
     * null stop, an unknown view or a missing HTML activity class.
     */
    public boolean openStop(Tour tour, Stop stop)
    {
        if(stop == null)
        {
            return false;
        }

        int keycode = -1;
        String propertyKeycode = TourMLManager.getInstance().getProperty(stop, "keycode");
        String udpCmd = TourMLManager.getInstance().getProperty(stop, "udp_cmd");

        if(propertyKeycode != null)
        {
            try
            {
                keycode = Integer.parseInt(propertyKeycode);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }
        // -1 is stored when the keycode is missing or not a number.
        OrpheoApplication.lastKeycodePlayed = keycode;
        Log.d("DEBUG", "openStop " + stop.getTitle());

        // Recorded before any screen opens, so a stop counts as played even if its view is
        // unknown.
        mStopsAlreadyPlayed.put(stop.getId(), stop);

        // Both flags must be set. udp_cmd wins over the keycode and with neither nothing is sent.
        // Example: keycode 15 and no udp_cmd sends "15".
        if (
            getResources().getBoolean(R.bool.neo_udp_triggering) &&
            getResources().getBoolean(R.bool.neo_udp_triggering_is_master)
           )
        {
            String valueToSend = null;
            if(udpCmd != null)
            {
                valueToSend = udpCmd;
            }
            else
            {
                if (keycode != -1)
                {
                    valueToSend = "" + keycode;
                }
            }
            if(valueToSend != null)
            {
                try
                {
                    SendValueByUDP send = new SendValueByUDP(this, valueToSend);
                    // From Honeycomb on, AsyncTask.execute runs tasks one at a time on a shared
                    // serial executor; the thread pool lets this send run alongside other tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {
                        send.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else
                        send.execute();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // "Map" reuses the first StopMapFragment page instead of opening a screen: running stop
        // screens are told to finish, then after 0 ms (menu visible) or 500 ms (menu hidden) the
        // fragment is detached and reattached with TOUR_ID and STOP_ID added to its arguments, and
        // pager and tab move to it. true is returned even when no such page exists.
        if (stop.getView().equalsIgnoreCase("Map"))
        {
            final FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
            int pos = 0;

            for(Fragment fragment : mMenuFragments)
            {
                if(fragment instanceof StopMapFragment)
                {
                    final StopMapFragment mapFragment = (StopMapFragment) fragment;

                    Intent intent = new Intent("BROADCAST_ACTION_STOP");
                    intent.putExtra("BROADCAST_ACTION_STOP_FINISH", true);
                    sendBroadcast(intent);

                    // pos counts pages up to the map page, so it is the map page's pager and tab
                    // index.
                    int waitingTimeStopsFinishing = 0;
                    if(!isActivityVisible)
                    {
                        waitingTimeStopsFinishing = 500;
                    }

                    final int finalPos = pos;
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Detaching and reattaching in one transaction rebuilds the fragment's
                            // view so it reads the updated arguments; getArguments() is non-null
                            // because setFragment gave every map page a bundle.
                            fragTransaction.detach(mapFragment);

                            Bundle bundle = new Bundle();
                            bundle.putString("TOUR_ID", tour.getId());
                            bundle.putString("STOP_ID", stop.getId());
                            mapFragment.getArguments().putAll(bundle);
                            mapFragment.setRetainInstance(true);
                            fragTransaction.attach(mapFragment);

                            fragTransaction.commit();
                            mPager.setCurrentItem(finalPos);
                            mTabMenuFragments.setCurrentTab(finalPos);
                        }
                    }, waitingTimeStopsFinishing);

                    // Only the first map page is updated.
                    break;
                }

                pos++;
            }

            return true;
        }
        else
        {
            // "Poi MAP" opens a map as a popup over the menu rather than switching to the map tab.
            if ( stop.getView().equalsIgnoreCase("Poi MAP") )
            {
                openPopUpFragment(tour, stop);
                return true;
            }
            else
            {
                if ( stop.getView().equalsIgnoreCase("Poi AUDIO") )
                {
                    // Launches follow one pattern: NEW_TASK and CLEAR_TOP flags, the stop id as
                    // the "stop" extra, and mCurrentStopPlaying set so shouldTrigger knows a stop
                    // is playing.
                    Intent intent = new Intent(this, StopAudioActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("stop", stop.getId());
                    mCurrentStopPlaying = stop;
                    startActivity(intent);
                    return true;
                }
                else
                {
                    if ( stop.getView().equalsIgnoreCase("Poi SLIDESHOW") )
                    {
                        Intent intent = new Intent(this, StopSlideShowActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("stop", stop.getId());
                        mCurrentStopPlaying = stop;
                        startActivity(intent);
                        return true;
                    }
                    else
                    {
                        if ( stop.getView().equalsIgnoreCase("Poi VIDEO") )
                        {
                            Intent intent = new Intent(this, StopVideoActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("stop", stop.getId());
                            mCurrentStopPlaying = stop;
                            startActivity(intent);
                            return true;
                        }
                        else
                        {
                            if ( stop.getView().equalsIgnoreCase("ar_stop") )
                            {
                                Intent intent = new Intent(this, StopARContextActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("stop", stop.getId());
                                mCurrentStopPlaying = stop;
                                startActivity(intent);
                                return true;
                            }
                            else
                            {
                                if ( stop.getView().equalsIgnoreCase("Poi KRPANO") )
                                {
                                    Intent intent = new Intent(this, StopKRPANOActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("stop", stop.getId());
                                    mCurrentStopPlaying = stop;
                                    startActivity(intent);
                                    return true;
                                }
                                else
                                {
                                    if ( stop.getView().equalsIgnoreCase("Poi 360") )
                                    {
                                        Intent intent = new Intent(this, Stop360Activity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("stop", stop.getId());
                                        mCurrentStopPlaying = stop;
                                        startActivity(intent);
                                        return true;
                                    }
                                    else
                                    {
                                        if ( stop.getView().equalsIgnoreCase("Poi HTML") || stop.getView().equalsIgnoreCase("Poi URL"))
                                        {
                                            try
                                            {
                                                // The HTML activity class is named by the
                                                // intent_stop_html string resource and loaded by
                                                // reflection; if no such class exists the error is
                                                // logged and the method falls through to return
                                                // false.
                                                Class<?> classToOpen = Class.forName(getResources().getString(R.string.intent_stop_html));
                                                Intent intent = new Intent(this, classToOpen);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.putExtra("stop", stop.getId());
                                                startActivity(intent);
                                                mCurrentStopPlaying = stop;
                                                return true;
                                            }
                                            catch (ClassNotFoundException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                        else
                                        {
                                            if ( stop.getView().equalsIgnoreCase("Poi QUIZZ (Texts)"))
                                            {
                                                Intent intent = new Intent(this, StopQuizzTextsActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.putExtra("stop", stop.getId());
                                                mCurrentStopPlaying = stop;
                                                startActivity(intent);
                                                return true;
                                            }
                                            else
                                            {
                                                if ( stop.getView().equalsIgnoreCase("Poi QUIZZ (Images)"))
                                                {
                                                    Intent intent = new Intent(this, StopQuizzImagesActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.putExtra("stop", stop.getId());
                                                    mCurrentStopPlaying = stop;
                                                    startActivity(intent);
                                                    return true;
                                                }
                                                else
                                                {
                                                    if ( stop.getView().equalsIgnoreCase("poi flip images") || stop.getView().equalsIgnoreCase("poi flip image"))
                                                    {
                                                        Intent intent = new Intent(this, StopFlipImagesActivity.class);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        intent.putExtra("stop", stop.getId());
                                                        mCurrentStopPlaying = stop;
                                                        startActivity(intent);
                                                        return true;
                                                    }
                                                    else
                                                    {
                                                        // These list-like views open as a popup list
                                                        // fragment.
                                                        if (    stop.getView().equalsIgnoreCase("List") ||
                                                                stop.getView().equalsIgnoreCase("Group") ||
                                                                stop.getView().equalsIgnoreCase("List Item") ||
                                                                stop.getView().equalsIgnoreCase("Poi List")  )
                                                        {
                                                            openPopUpFragment(tour, stop);
                                                            return true;
                                                        }
                                                        else
                                                        {
                                                            // Every custom_poi_uuid property is compared with
                                                            // three fixed values, each starting its own screen;
                                                            // the languages screen gets languages_force_display
                                                            // = true and the menu finishes. true is returned
                                                            // even when no value matches or the stop has no
                                                            // properties.
                                                            if ( stop.getView().equalsIgnoreCase("poi custom"))
                                                            {
                                                                if(stop.getPropertySet() != null && stop.getPropertySet().getList() != null)
                                                                {
                                                                    for (Property p : stop.getPropertySet().getList())
                                                                    {
                                                                        if (p.getName().equalsIgnoreCase("custom_poi_uuid"))
                                                                        {
                                                                            String uuid = p.getProperty();
                                                                            if (uuid != null)
                                                                            {
                                                                                // This fixed value starts the Unity activity with
                                                                                // the stop title as "poi_name" instead of the stop
                                                                                // id.
                                                                                if (uuid.equalsIgnoreCase("123456789"))
                                                                                {
                                                                                    Intent intent = new Intent(this, StopUnityActivity.class);
                                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                    intent.putExtra("poi_name", stop.getTitle());
                                                                                    mCurrentStopPlaying = stop;
                                                                                    startActivity(intent);
                                                                                }

                                                                                // Unlike the other launches, the user manual and
                                                                                // languages screens get no flags and leave
                                                                                // mCurrentStopPlaying unchanged.
                                                                                if (uuid.equalsIgnoreCase("poi_redirect_user_manual"))
                                                                                {
                                                                                    Intent intent = new Intent(this, UserManualActivity.class);
                                                                                    startActivity(intent);
                                                                                }

                                                                                if (uuid.equalsIgnoreCase("poi_redirect_languages"))
                                                                                {
                                                                                    Intent intent = new Intent(this, LanguagesActivity.class);
                                                                                    intent.putExtra("languages_force_display", true);
                                                                                    startActivity(intent);
                                                                                    finish();
                                                                                }
                                                                            }

                                                                        }
                                                                    }
                                                                }
                                                                return true;
                                                            }
                                                            else
                                                            {
                                                                if ( stop.getView().equalsIgnoreCase("Poi YOUTUBE"))
                                                                {
                                                                    Intent intent = new Intent(this, StopYoutubeActivity.class);
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    intent.putExtra("stop", stop.getId());
                                                                    mCurrentStopPlaying = stop;
                                                                    startActivity(intent);
                                                                    return true;
                                                                }
                                                                else
                                                                {
                                                                    if ( stop.getView().equalsIgnoreCase("Poi ALARM"))
                                                                    {
                                                                        Intent intent = new Intent(this, AlarmActivity.class);
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                        intent.putExtra("stop", stop.getId());
                                                                        mCurrentStopPlaying = stop;
                                                                        startActivity(intent);
                                                                        return true;
                                                                    }
                                                                    else
                                                                    {
                                                                        if ( stop.getView().equalsIgnoreCase("Poi POPUP"))
                                                                        {
                                                                            openPopUpFragment(tour, stop);
                                                                            return true;
                                                                        }
                                                                        else
                                                                        {
                                                                            // Unknown view: a toast names it and the method ends
                                                                            // with false.
                                                                            Toast.makeText(this, "Unknown Stop \"" + stop.getView() + "\"", Toast.LENGTH_LONG).show();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Shows a stop as a fragment over the menu: "Poi MAP" gets a map fragment, "Poi POPUP" a popup
     * fragment and other views a list fragment. Running stop screens are told to finish; after 0
     * ms if the menu is visible or 500 ms if not, the fragment is added to the drawer layout with
     * the tag "popupFragment_" plus the number of popups already open, and pushed onto
     * popUpVisibleFragments. Example: with one popup open the next one is tagged popupFragment_1.
     */
    private void openPopUpFragment(Tour tour, Stop stop)
    {
        final FragmentManager fragMan = getSupportFragmentManager();
        final FragmentTransaction fragTransaction = fragMan.beginTransaction();

        final MenuFragment fragment;

        if (stop.getView().equalsIgnoreCase("Poi MAP"))
        {
            fragment = (StopMapFragment) Fragment.instantiate(this, StopMapFragment.class.getName());
        }
        else if (stop.getView().equalsIgnoreCase("Poi POPUP"))
        {
            fragment = (StopPopupFragment) Fragment.instantiate(this, StopPopupFragment.class.getName());
        }
        else
        {
            fragment = (StopListFragment) Fragment.instantiate(this, StopListFragment.class.getName());
        }

        Intent intent = new Intent("BROADCAST_ACTION_STOP");
        intent.putExtra("BROADCAST_ACTION_STOP_FINISH", true);
        sendBroadcast(intent);

        int waitingTimeStopsFinishing = 0;
        if(!isActivityVisible)
        {
            waitingTimeStopsFinishing = 500;
        }

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The flag and arguments are set inside the delayed runnable, right before the
                    // fragment is added; failures are logged and the popup is not shown.
                    fragment.setPopUp(true);
                    Bundle bundle = new Bundle();
                    bundle.putString("TOUR_ID", tour.getId());
                    bundle.putString("STOP_ID", stop.getId());
                    fragment.setArguments(bundle);
                    fragment.setRetainInstance(true);
                    fragTransaction.add(mDrawerLayout.getId(), fragment, "popupFragment_" + popUpVisibleFragments.size());
                    fragTransaction.commit();
                    // Pushed only after commit, so closeLastPopUpFragment finds it as the newest
                    // entry.
                    popUpVisibleFragments.add(fragment);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, waitingTimeStopsFinishing);

        // Played state is recorded at once, before the delayed add has run.
        mStopsAlreadyPlayed.put(stop.getId(), stop);
        mCurrentStopPlaying = stop;
    }

    /**
     * Removes the newest popup, refreshes the page under it and clears mCurrentStopPlaying. With
     * no popup open, get(size - 1) throws, the exception is logged and nothing after the lookup
     * runs, so mCurrentStopPlaying keeps its value.
     */
    public void closeLastPopUpFragment()
    {
        try
        {
            // Refresh current displayed fragment
            mPager.setCurrentItem(mPager.getCurrentItem());

            // Popups close last in, first out.
            Fragment fragment = popUpVisibleFragments.get(popUpVisibleFragments.size() - 1);
            if (fragment != null)
            {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
                popUpVisibleFragments.remove(fragment);
            }
            // The page under the popup is refreshed so it can update after the popup is gone.
            MenuFragment currentFragment = mMenuFragments.get(mPager.getCurrentItem());
            if(currentFragment != null)
            {
                currentFragment.refresh();
            }

            mCurrentStopPlaying = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a live view of the map's values, one per stop id, in no fixed order; it reflects
     * stops opened later.
     */
    public Collection<Stop> getStopsAlreadyPlayed()
    {
        if(mStopsAlreadyPlayed != null)
        {
            return mStopsAlreadyPlayed.values();
        }
        return null;
    }

    /**
     * Gives each tab a new empty View, since the tab host serves only as a tab bar above the
     * pager.
     */
    private  class EmptyTabFactory implements TabHost.TabContentFactory
    {
        @Override
        public View createTabContent(String tag)
        {
            return new View(MenuActivity.this);
        }
    }

    /**
     * Reads the top activity of the most recent running task and compares its class name string
     * with "MenuActivity".
     */
    private boolean isCurrentActivity()
    {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        Log.d("DEBUG", "cn.getClassName() " + cn.getClassName());
        return cn.getClassName().equals("MenuActivity");
    }

    /**
     * GPS triggers use the general path only when shouldTrigger allows.
     */
    @Override
    protected void triggerGPS(GPSTrigger trigger)
    {
        if(shouldTrigger(trigger))
        {
            trigger(trigger);
        }
    }

    @Override
    protected void triggerBle(BleTrigger trigger)
    {
        if(shouldTrigger(trigger))
        {
            // Both RSSI counters on the trigger are reset to 0 before it fires.
            trigger.rssiOutCountStack = 0;
            trigger.rssiInCountStack = 0;
            trigger(trigger);
        }
    }

    /**
     * Infrared triggers with a non-zero timecode and timestamp start the audio or video player
     * directly with both as extras; this path skips trigger(), so there is no vibration, sound or
     * popup and isAlreadyTriggered is not set. Other infrared triggers use the general path.
     */
    @Override
    protected void triggerInfrared(InfraredTrigger trigger)
    {
        if(shouldTrigger(trigger))
        {
            if(trigger.timecode != 0 && trigger.timestamp != 0) // Audio, video
            {
                // The offset is added to the trigger object itself, so each firing shifts it
                // again. Example: timestamp 1000 with an offset of 200 is sent as 1200.
                trigger.timestamp += getResources().getInteger(R.integer.neo_synchro_offset_ms);

                if ( trigger.stop.getView().equalsIgnoreCase("Poi AUDIO") )
                {
                    Intent intent = new Intent(this, StopAudioActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("stop", trigger.stop.getId());
                    intent.putExtra("timecode", trigger.timecode);
                    intent.putExtra("timestamp", trigger.timestamp);
                    mCurrentStopPlaying = trigger.stop;
                    startActivity(intent);
                }
                else if ( trigger.stop.getView().equalsIgnoreCase("Poi VIDEO") )
                {
                    Intent intent = new Intent(this, StopVideoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("stop", trigger.stop.getId());
                    intent.putExtra("timecode", trigger.timecode);
                    intent.putExtra("timestamp", trigger.timestamp);
                    mCurrentStopPlaying = trigger.stop;
                    startActivity(intent);
                }
                else
                {
                    // Synchronised triggers for any other view only log an error and open nothing.
                    Log.e("DEBUG", "ERROR SYNCHRO TRIGGER, UNKNOWN TYPE");
                }
            }
            else
            {
                trigger(trigger);
            }
        }
    }

    /**
     * Decides whether a trigger may fire. The menu must be visible or trigger_even_in_background
     * set. With no stop playing it fires; with one playing it fires only if
     * trigger_even_if_a_poi_is_playing is set and the trigger's stop differs from the playing one.
     * Example: A playing and that flag set, a trigger for B fires, one for A does not.
     */
    private boolean shouldTrigger(Trigger trigger)
    {
        if(isActivityVisible || getResources().getBoolean(R.bool.trigger_even_in_background) == true)
        {
            if (mCurrentStopPlaying != null)
            {
                if(getResources().getBoolean(R.bool.trigger_even_if_a_poi_is_playing))
                {
                    if (mCurrentStopPlaying.getId().equals(trigger.stop.getId()))
                    {
                        // Under ble_debug each refusal shows a toast, whatever kind of trigger it
                        // is.
                        if(getResources().getBoolean(R.bool.ble_debug))
                        {
                            Toast.makeText(this, "Ble triggering : " + trigger.stop.getTitle() + " -> skip beacause same poi is playing", Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                }
                else
                {
                    if(getResources().getBoolean(R.bool.ble_debug))
                    {
                        Toast.makeText(this, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_even_if_a_poi_is_playing = false", Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            }

            return true;
        }

        if(getResources().getBoolean(R.bool.ble_debug))
        {
            Toast.makeText(this, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_even_in_background = false", Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /**
     * Marks the trigger as fired, vibrates, plays a sound, then either shows the confirmation
     * popup or opens the stop at once, depending on trigger_display_popup.
     */
    private void trigger(Trigger trigger)
    {
        trigger.isAlreadyTriggered = true;

        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern: wait 0 ms, vibrate 1000 ms, pause 500 ms; repeat index -1 plays it once.
        long[] pattern = {0, 1000, 500};
        vibrator.vibrate(pattern, -1);

        // Play audio source triggering
        Source poiTriggerAudio = TourMLManager.getInstance().getSource(mTour, trigger.stop, "poi_triggering_audio");
        // The stop's poi_triggering_audio source, if any, is played from its stored file;
        // otherwise the default notification sound plays.
        if (poiTriggerAudio != null)
        {
            dataPersistence.getSourceByUri(poiTriggerAudio.getUri(), new PersistenceHandler()
            {
                @Override
                public void onSuccessLoadSource(SourceDB source)
                {
                    final String audioFilePath = source.getFilePath();

                    // A new MediaPlayer for each trigger; prepare() loads the file synchronously
                    // before start().
                    MediaPlayer mp = new MediaPlayer();
                    try
                    {
                        // Released once played, or once playing fails.
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                        {
                            @Override
                            public void onCompletion(MediaPlayer player)
                            {
                                player.release();
                            }
                        });
                        mp.setDataSource(audioFilePath);
                        mp.prepare();
                        mp.start();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        mp.release();
                    }
                }
            });
        }
        else
        {
            try
            {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Sound errors are only logged; the trigger still goes on to the popup or the
                // stop.
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Sound and vibration happen before this choice, so they play whether or not the user then
        // confirms.
        if(getResources().getBoolean(R.bool.trigger_display_popup))
        {
            displayTriggerPopup(trigger.stop);
        }
        else
        {
            openStop(mTour, trigger.stop);
        }
    }

    /**
     * Pauses running stop screens, then shows the trigger popup on the UI thread: OK tells them to
     * finish and opens the stop, Cancel tells them to resume. From Android M on, without the
     * draw-over-other-apps permission a toast appears instead and no resume is sent, so paused
     * screens stay paused.
     */
    @Override
    public void displayTriggerPopup(final Stop stop)
    {
        //TO PAUSE
        Intent intent = new Intent("BROADCAST_ACTION_STOP");
        intent.putExtra("BROADCAST_ACTION_STOP_PAUSE", true);
        sendBroadcast(intent);

        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (!Settings.canDrawOverlays(MenuActivity.this))
                    {
                        Toast.makeText(MenuActivity.this, "Missing permission to show popup !", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                getTriggerDisplayPopup().show(mTour, stop, new Popup.IPopupButtonListener()
                {
                    @Override
                    public void onOk()
                    {
                        //TO FINISH
                        Intent intent = new Intent("BROADCAST_ACTION_STOP");
                        intent.putExtra("BROADCAST_ACTION_STOP_FINISH", true);
                        sendBroadcast(intent);

                        openStop(mTour, stop);
                    }

                    @Override
                    public void onCancel()
                    {
                        //TO RESUME
                        Intent intent = new Intent("BROADCAST_ACTION_STOP");
                        intent.putExtra("BROADCAST_ACTION_STOP_RESUME", true);
                        sendBroadcast(intent);
                    }
                });
            }
        });
    }

    /**
     * Returns the inherited mGPSTriggers field as is, with no copy made here.
     */
    public List<GPSTrigger> getGPSTriggers()
    {
        return mGPSTriggers;
    }

}
