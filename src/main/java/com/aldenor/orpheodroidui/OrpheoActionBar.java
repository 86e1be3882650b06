/*
 * Builds and drives a custom action bar view. The constructor inflates the layout, installs it as
 * the support ActionBar's full-width custom view, wires default back and home behaviour and
 * applies theme colors. Five visibility flags (menu, back, search, home, title) are the shared
 * state: every display or hide call flips one flag and re-runs updateTitleUi, which shows or hides
 * the icons and pads the title evenly so it stays centered. Touches on the bar feed a tap counter
 * that, after seven quick taps, enters a debug mode that turns the home icon into a
 * password-guarded exit. A long press shows the stored application's last-modified time.
 */
package com.aldenor.orpheodroidui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.admin.DeviceAdmin;
import com.aldenor.orpheodroidutils.Image;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wraps one activity's ActionBar; create it once the activity's support ActionBar exists, because
 * the constructor needs the bar's Toolbar parent.
 */
public class OrpheoActionBar {

    protected class BackPosition {
        public String title; //title of previous fragment
        public int position; //position of previous fragment
    }
    /**
     * Context to set on custom view
     **/
    private Context mContext;
    /**
     * Activity that correspond to actionbar
     **/
    private Activity mActivity;
    /**
     * ActionBar displayed over the UI
     **/
    private ActionBar actionbar;
    /**
     * Custom View displayed in ActionBar
     **/
    public View mActionBarCustomView;
    /**
     * TextView that correspond to title, displayed in the middle of actionbarcustomview
     **/
    private TextView mActionBarCustomViewTitle;
    /**
     * menu btn on actionBarcustomView
     **/
    private ImageView mActionBarCustomViewMenu;
    /**
     * ImageView that correspond to back button, displayed in actionbarcustomview
     **/
    private ImageView mActionBarCustomViewBack;
    /**
     * ImageView that correspond to home button, displayed in actionbarcustomview
     **/
    private ImageView mActionBarCustomViewHome;
    /**
     * ImageView that correspond to search button, displayed in actionbarcustomview
     **/
    private ImageView mActionBarCustomViewSearch;
    /**
     * true if back button active
     **/
    private boolean mBackVisible;
    /**
     * true if home button active
     **/
    private boolean mHomeButtonVisible;
    /**
     * true if menu button active
     **/
    private boolean mMenuButtonVisible;
    /**
     * true if search button active
     **/
    private boolean mSearchVisible;
    /**
     * true if title displayed
     **/
    private boolean mTitleBarVisible;
    /**
     * number of click needed on actionBarCustomView to display debug mode btn
     **/
    private int numberOfClickNeededToShowDebugMode = 7;
    /**
     * Counts ACTION_DOWN events since the last reset; each event also schedules its own reset
     * after timerCountClickMS.
     */
    private int countClick = 0;
    /**
     * Length of the tap window in milliseconds; the reset posted by the first tap clears the
     * counter this long after that tap.
     */
    private long timerCountClickMS = 2000;
    /**
     * Only ever set to true in this class, when the tap threshold is reached; nothing here turns
     * it back off.
     */
    public boolean DEBUG_MODE = false;


    /**
     * Precondition: actionbar must be non-null, and once it has the custom view, that view's
     * parent must be a Toolbar, or the cast below throws. All five flags start true, and menu and
     * search are hidden again at the end of construction.
     */
    public OrpheoActionBar(Context context, final Activity activity, ActionBar actionbar) {
        this.mActivity = activity;
        this.mContext = context;
        this.actionbar = actionbar;
        // The view is inflated with a null root, so it has no layout params until setCustomView
        // assigns them below.
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActionBarCustomView = inflator.inflate(R.layout.actionbar_custom_view, null);
        mBackVisible = true;
        mSearchVisible = true;
        mTitleBarVisible = true;
        mHomeButtonVisible = true;
        mMenuButtonVisible = true;
        // A long press loads the stored application asynchronously and toasts its last-modified
        // value. If no application id is stored, nothing happens.
        mActionBarCustomView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DataFilesPersistence DataPersistence = new DataFilesPersistence(mContext);
                String applicationID = DataPersistence.getApplicationId();
                if (applicationID != null) {
                    DataPersistence.getApplicationById(applicationID, new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadApplication(Application application) {
                            if (application != null) {
                                String date = application.getLastModified();
                                SimpleDateFormat dfSrc;
                                Date dateSrc;
                                try {
                                    // The text must match this pattern from its start; for
                                    // example, a value with no ".SSS" millisecond part fails the
                                    // parse and is then shown unformatted.
                                    dfSrc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                                    dateSrc = dfSrc.parse(date);

                                    // Re-renders the parsed instant in the device's default locale
                                    // and time zone. If the parse throws, date keeps the raw
                                    // string, so the toast still appears.
                                    date = dateSrc.toLocaleString();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Toast.makeText(mContext, "Last modified : " + date, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // Registered before the child views are looked up; this works because the listener body
        // only runs on a later touch, after those fields are set.
        mActionBarCustomView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is counted, so each tap adds one no matter how many move or up
                // events follow.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    countClick++;
                    // Uses >= so any further taps inside the same window run this branch again and
                    // re-install the home listener. Example: taps at 0, 0.2 … 1.2 s bring the
                    // count to 7 before the first reset at 2 s.
                    if (countClick >= numberOfClickNeededToShowDebugMode) {
                        DEBUG_MODE = true;
                        // The red background signals debug mode and overrides the theme color set
                        // in the constructor.
                        mActionBarCustomView.setBackgroundColor(Color.RED);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            ComponentName deviceAdmin = DeviceAdmin.getComponentName(mContext);
                            // This nested if has no braces, so the home override is installed only
                            // when the app is an active device admin and also the device owner.
                            if (devicePolicyManager.isAdminActive(deviceAdmin))
                                if (devicePolicyManager.isDeviceOwnerApp(mContext.getPackageName())) {

                                // Forces the home icon visible even if a caller hid it, then gives
                                // it a new role.
                                displayHome();

                                mActionBarCustomViewHome.setImageResource(R.drawable.disable_pin);

                                final String messagePin = "Disable Pin Password";

                                // Replaces only the home click listener; the long-press listener
                                // still opens the home activity.
                                setOnClickHomeListener(new View.OnClickListener() {
                                    public void onClick(View v) {

                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                        builder.setTitle(messagePin);

                                        final EditText input = new EditText(mContext);
                                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                        builder.setView(input);

                                        // Set up the buttons
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Compares the typed text with a PIN literal fixed
                                                // in code. Any other input, including an empty one,
                                                // only shows a toast.
                                                if (input.getText().toString().equals("3838")) {
                                                    //Leave lock task mode
                                                    try {
                                                        // Leaves lock task mode. Any exception is printed,
                                                        // and the dialog still closes.
                                                        activity.stopLockTask();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    Toast.makeText(mContext, "Wrong password", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });

                                        builder.show();
                                    }
                                });


                            }
                        } else if (mContext.getResources().getBoolean(R.bool.neo)) {
                            displayHome();

                            // Swaps in the close icon so the repurposed home button reads as an
                            // exit.
                            mActionBarCustomViewHome.setImageResource(R.drawable.popup_close);

                            final String messagePin = "Exit Password";

                            setOnClickHomeListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setTitle(messagePin);

                                    final EditText input = new EditText(mContext);
                                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                    builder.setView(input);

                                    // Set up the buttons
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (input.getText().toString().equals("3838")) {
                                                /** Enabling status bar **/
                                                if (mContext.getResources().getBoolean(R.bool.neo)) {
                                                    if (mContext.getResources().getBoolean(R.bool.neo_disable_status_bar)) {
                                                        try {
                                                            Log.d("DEBUG", "Re enable status bar");
                                                            // Reaches the hidden status bar service by
                                                            // reflection and calls disable with 0, so no disable
                                                            // flags remain set. Any failure is printed and the
                                                            // exit still goes ahead.
                                                            Object sbservice = mContext.getSystemService("statusbar");
                                                            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                                                            Method disable = statusbarManager.getMethod("disable", int.class);
                                                            disable.setAccessible(true);
                                                            disable.invoke(sbservice, 0);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                // Ends the process at once; the status bar restore
                                                // must come first, because nothing after this line
                                                // runs.
                                                System.exit(0);
                                            } else {
                                                Toast.makeText(mContext, "Wrong password", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                                    builder.show();

                                }
                            });
                        }
                    }
                    // The Handler binds to the UI thread's looper, since touch events arrive
                    // there. Every tap posts its own reset, and the earliest one zeroes the count
                    // 2 s after the first tap of a burst.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            countClick = 0;
                        }
                    }, timerCountClickMS);
                }
                // Returning false leaves the touch unconsumed, so the view's own handling,
                // including long-press detection, still runs.
                return false;
            }
        });
        mActionBarCustomViewTitle = (TextView) mActionBarCustomView.findViewById(R.id.actionbar_custom_view_title);
        mActionBarCustomViewMenu = (ImageView) mActionBarCustomView.findViewById(R.id.actionbar_custom_view_menu_icon);
        mActionBarCustomViewBack = (ImageView) mActionBarCustomView.findViewById(R.id.actionbar_custom_view_back_icon);
        mActionBarCustomViewHome = (ImageView) mActionBarCustomView.findViewById(R.id.actionbar_custom_view_home_icon);
        mActionBarCustomViewSearch = (ImageView) mActionBarCustomView.findViewById(R.id.actionbar_custom_view_search_icon);

        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(mActionBarCustomView);

        // Read after setCustomView, because the view has no parent before it is attached. Zero
        // insets and padding let the custom view reach both edges.
        Toolbar parent = (Toolbar) mActionBarCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setPadding(0, 0, 0, 0);

        // setCustomView gave the view its layout params; forcing MATCH_PARENT width gives the
        // title the full bar width to center in.
        View v = actionbar.getCustomView();

        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = ActionBar.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(lp);

        // Default back action: finish the current activity. setOnClickBackListener replaces it.
        mActionBarCustomViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });


        // Finishes this activity, then starts the class named in R.string.intent_home_click, which
        // must be a fully qualified class name. If the lookup fails, the exception is printed and
        // only the finish takes effect.
        mActionBarCustomViewHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();

                try {
                    Class<?> classToOpen = Class.forName(mActivity.getResources().getString(R.string.intent_home_click));
                    Intent intent = new Intent(mActivity, classToOpen);
                    mActivity.startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Starts the same home activity as a click but without finishing this one.
        mActionBarCustomViewHome.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    Class<?> classToOpen = Class.forName(mActivity.getResources().getString(R.string.intent_home_click));
                    Intent intent = new Intent(mActivity, classToOpen);
                    mActivity.startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        });


        //Apply theme background color
        if (ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color") != null)
            mActionBarCustomView.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color"));

        //Apply theme text color
        if (ThemeManager.getInstance().getProperty("theme_nav_bar_text_color") != null)
            mActionBarCustomViewTitle.setTextColor(ThemeManager.getInstance().getProperty("theme_nav_bar_text_color").intValue());

        // Each hide call recomputes the layout, leaving back, home and title visible. Example: 1
        // left button and 1 right button give 48 dp of padding on both sides.
        hideMenu();
        hideSearch();

    }

    /**
     * Replaces the default finish-and-open-home behaviour; the debug mode also uses it to install
     * its password dialog.
     */
    public void setOnClickHomeListener(View.OnClickListener listener) {
        mActionBarCustomViewHome.setOnClickListener(listener);
    }

    public void setOnClickSearchListener(View.OnClickListener listener) {
        mActionBarCustomViewSearch.setOnClickListener(listener);
    }

    public void setOnClickBackListener(View.OnClickListener listener) {
        mActionBarCustomViewBack.setOnClickListener(listener);
    }

    /**
     * Replaces the default long press that opens the home activity.
     */
    public void setOnLongClickHomeListener(View.OnLongClickListener listner) {
        mActionBarCustomViewHome.setOnLongClickListener(listner);
    }

    public void setOnClickMenuListener(View.OnClickListener listener) {
        mActionBarCustomViewMenu.setOnClickListener(listener);
    }

    /**
     * Each display or hide method sets one flag and then re-runs updateTitleUi, so visibility and
     * title padding are refreshed at once.
     */
    public void displayMenu() {
        mMenuButtonVisible = true;
        updateTitleUi();
    }


    public void displayHome() {
        mHomeButtonVisible = true;
        updateTitleUi();
    }

    public void displayTitleBar() {
        mTitleBarVisible = true;
        updateTitleUi();
    }

    public void displaySearch() {
        mSearchVisible = true;
        updateTitleUi();
    }

    public void displayBack() {
        mBackVisible = true;
        updateTitleUi();
    }

    public ImageView getBackImageView() {
        return mActionBarCustomViewBack;
    }

    public TextView getTitleTextView() {
        return mActionBarCustomViewTitle;
    }

    public ImageView getHomeImageView() {
        return mActionBarCustomViewHome;
    }

    /**
     * Set the title on the title bar on top, for example
     * used to name current fragment
     **/
    public void setTitle(String title) {
        // Only the text changes; whether the title shows depends on mTitleBarVisible.
        mActionBarCustomViewTitle.setText(title);
    }

    public void hideMenu() {
        mMenuButtonVisible = false;
        updateTitleUi();
    }

    public void hideHome() {
        mHomeButtonVisible = false;
        updateTitleUi();
    }

    public void hideTitleBar() {
        mTitleBarVisible = false;
        updateTitleUi();
    }

    public void hideSearch() {
        mSearchVisible = false;
        updateTitleUi();
    }

    public void hideBack() {
        mBackVisible = false;
        updateTitleUi();
    }

    /**
     * Menu and back count as left buttons, search and home as right buttons, each 48 dp wide once
     * Image.convertDpToPixel converts it. The title gets the larger side's width on both sides to
     * keep it centered. Example: back, search and home visible gives left 1 and right 2, so both
     * sides get 2×48 dp.
     */
    public void updateTitleUi() {
        int leftActives = (mMenuButtonVisible ? 1 : 0) + (mBackVisible ? 1 : 0);
        int rightActives = (mSearchVisible ? 1 : 0) + (mHomeButtonVisible ? 1 : 0);

        int margeLeft = (int) (leftActives * Image.convertDpToPixel(mContext, 48));
        int margeRight = (int) (rightActives * Image.convertDpToPixel(mContext, 48));

        // Using one value for both sides, not each side's own, is what keeps the title centered on
        // the bar rather than in the gap between the buttons.
        int max = Math.max(margeLeft, margeRight);
        mActionBarCustomViewTitle.setPadding(max, 0, max, 0);

        //updateTitleBar
        mActionBarCustomViewHome.setVisibility(mHomeButtonVisible ? View.VISIBLE : View.GONE);
        mActionBarCustomViewSearch.setVisibility(mSearchVisible ? View.VISIBLE : View.GONE);
        mActionBarCustomViewBack.setVisibility(mBackVisible ? View.VISIBLE : View.GONE);
        mActionBarCustomViewMenu.setVisibility(mMenuButtonVisible ? View.VISIBLE : View.GONE);
        mActionBarCustomViewTitle.setVisibility(mTitleBarVisible ? View.VISIBLE : View.GONE);

    }

    /**
     * Runs whichever home listener is installed at that moment, including the debug password
     * dialog if debug mode replaced the default.
     */
    public void clickHome() {
        mActionBarCustomViewHome.performClick();
    }


    /**
     * Runs the current back listener, which is finishing the activity unless a caller replaced it.
     */
    protected void goBack() {
        mActionBarCustomViewBack.performClick();
    }

    public ActionBar getActionBar() {
        return actionbar;
    }

}
