package com.aldenor.orpheodroidui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.aldenor.blesdk.BleScan;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.ar.PointOfInterest;
import com.aldenor.orpheodroidutils.Connection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Process-wide state (language, locale, user location, POIs, static BLE scanner). When R.bool.neo
 * is set, it also applies device settings at process start.
 */
public class OrpheoApplication extends MultiDexApplication {

    /**
     * Track application status to know if it's on android power or battery
     */
    private boolean isPluggedToPower;

    private Language language;

    /**
     * Keep information about the current server
     **/
    private Server server;

    public void setLanguage(Language language) {
        this.language = language;
    }

    public Language getLanguage() {
        return this.language;
    }

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     * <p/>
     * A single tracker is usually enough for most purposes. In case you do need multiple trackers,
     * storing them all in Application object helps ensure that they are created only once per
     * application instance.
     */
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }

    /**
     * Display the language set by the user
     **/
    private Locale locale = null;

    public static BleScan BleScan;

    /**
     * Starts at -1 before any value has been stored.
     */
    public static int lastKeycodePlayed = -1;

    //Used to know if introduction already played for this stop
    public static HashMap<String, Stop> mStopsIntroductionAlreadyPlayed = new HashMap<String, Stop>();

    /**
     * Re-applies the chosen locale on every configuration change, so resources do not fall back to
     * the system language. It works on a copy of newConfig. Nothing happens until
     * updateLocaleLanguage has set a locale.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration config = new Configuration(newConfig);
        if (locale != null) {
            config.locale = locale;
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Keep reference to menu activity
     **/
    public MenuActivity menuActivity;
    /**
     * Id for connect to google tracker
     */
    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
    /**
     * File name of preferences
     **/
    public static String SHARED_PREF_FILE = "sharedPref.db";


    /**
     * Location of the user
     */
    private Location userLocation = null;

    private boolean speakerEnable = true;

    @Override
    public void onCreate() {
        super.onCreate();

        // Status bar disabling goes through a hidden framework class by reflection, so any failure
        // is only printed. The flag value is passed as is. The exit dialog in OrpheoActionBar
        // clears it with 0.
        if (getResources().getBoolean(R.bool.neo)) {


            if (getResources().getBoolean(R.bool.neo_disable_status_bar)) {

                Log.e("DEBUG", "Disable Status Bar by reflection");

                try {
                    Object sbservice = getSystemService("statusbar");
                    Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                    Method disable = statusbarManager.getMethod("disable", int.class);
                    disable.setAccessible(true);
                    disable.invoke(sbservice, 0x01E10000);
                    Log.e("DEBUG", "Status Bar Disabled");


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }

        //Manage application ID
        String applicationIDConfig = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("application_id");

        // Null or empty leaves the stored id untouched. Otherwise the configured id overwrites the
        // stored one at every process start.
        if (applicationIDConfig != null && applicationIDConfig.length() > 0) {
            DataFilesPersistence DataPersistence = new DataFilesPersistence(this);
            DataPersistence.saveApplicationID(applicationIDConfig);
        }

        //Manage server URI
        String serverURI = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("server_uri");


        // Same rule as the application id: only a non-empty configured URI overwrites the stored
        // one.
        if (serverURI != null && serverURI.length() > 0) {
            DataFilesPersistence DataPersistence = new DataFilesPersistence(this);
            DataPersistence.saveServerURI(serverURI);

        }

        isPluggedToPower = Connection.isPluggedPower(this);


        /** Force the speaker at start, otherwise enable it only when no wired headset is plugged **/
        if (getResources().getBoolean(R.bool.neo) && getResources().getBoolean(R.bool.neo_force_use_speaker_at_start)) {
            speakerEnable = true;

            AudioManager audiomanager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
            audiomanager.setMode(AudioManager.MODE_IN_CALL);
            audiomanager.setSpeakerphoneOn(true);
        } else {
            speakerEnable = !(((AudioManager) getSystemService(AUDIO_SERVICE)).isWiredHeadsetOn());
        }

        if(getResources().getBoolean(R.bool.neo)) {
            // Only these exact values are written to the system timeout, -1 included. Any other
            // configured value leaves the device setting as it is.
            if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == 15000){
                Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000 );
            }

            if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == 30000){
                Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000 );
            }

            if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == 60000){
                Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000 );
            }

            if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == 120000){
                Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000 );
            }

            if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == 300000){
                Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 300000 );
            }

            if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == 600000){
                Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 600000 );
            }

            if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == 1800000){
                Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1800000);
            }

            if(getResources().getInteger(R.integer.neo_screen_lock_timeout) == -1){
                Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
            }

        }

    }

    /**
     * Update the power plug status
     **/
    public void setPluggedPower(boolean isPlugged) {
        isPluggedToPower = isPlugged;
    }

    /**
     * Change the application locale to the given language
     */
    @SuppressWarnings("deprecation")
    public void updateLocaleLanguage(String lang) {
        Log.e("DEBUG", "updateLocaleLanguage " + lang);
        Configuration config = getBaseContext().getResources()
                .getConfiguration();

        // An empty string, or a language already in use, changes nothing and leaves the locale
        // field as it was. From API 21 the builder rejects ill-formed language codes with an
        // exception, while the constructor accepts any string.
        if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                locale = new Locale.Builder().setLanguage(lang).build();
            } else {
                locale = new Locale(lang);
            }
            // The JVM default is changed too, so formatting outside resources follows the chosen
            // language.
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Set new location of the user
     **/
    public void setLocation(Location loc) {
        userLocation = loc;
    }

    /**
     * Return location
     */
    public Location getLocation() {
        return userLocation;
    }

    /**
     * Return Locale
     */
    public Locale getLocale() {
        // Null until updateLocaleLanguage actually switches the language.
        return locale;
    }

    /**
     * Needs a context able to show windows. Any exception from building or showing the dialog is
     * printed and swallowed.
     */
    public static void displayMessage(Context context, String title, String input) {

        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(input)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        // The button only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })

                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Used to have a list of pois available
     */
    private ArrayList<PointOfInterest> poisOfInterest = new ArrayList<PointOfInterest>();

    /**
     * Keeps the caller's list itself, so later changes by the caller show up here.
     */
    public void setPois(ArrayList<PointOfInterest> pois) {
        poisOfInterest = pois;
    }

    public ArrayList<PointOfInterest> getPois() {
        return poisOfInterest;
    }

}
