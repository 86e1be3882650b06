/*
 * Runs the loading screen: it registers the main server, checks which server answers, downloads
 * the application description or falls back to a saved copy, loads it, then downloads its assets
 * before opening the next screen. Control passes through asynchronous callbacks in a fixed chain:
 * loadData, then downloadApplication, loadApplication, downloadAssetsApplication and
 * startNextActivity. Every failure either falls back to the saved application, goes on to the next
 * screen anyway, or shows a popup that closes the activity. In parallel, an optional three-part
 * Lottie animation plays. Volatile flags, set by its listeners on the UI thread, are polled by a
 * background thread before the next screen opens.
 */
package com.aldenor.orpheodroidui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.tourml.DataDownloadTourML;
import com.aldenor.orpheodroidcontroller.managers.server.ServerHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidutils.IO;

import java.util.List;

public class LoadingActivity extends Activity {

    /**
     * Created in loadData and null until then, which onResume uses as its run-once guard; it
     * supplies the server URI, version id, application id and the saved application.
     */
    private IDataPersistence dataPersistence;
    private DataDownloadTourML dataDownload;

    /**
     * Read once in loadData and reused by the download, the saved-copy check and the load by id.
     */
    private String applicationID = null;

    /**
     * Default loading view with the status text and progress circle, shown unless all three Lottie
     * assets exist.
     */
    private RelativeLayout defaultLayout;
    private TextView infos;
    private ProgressBar progressBar;

    /**
     * Lottie views stacked in one layout; listeners toggle their visibility so only the playing
     * part shows.
     */
    private RelativeLayout lottieLayout;
    private LottieAnimationView lottieViewIntro;
    private LottieAnimationView lottieViewLoop;
    private LottieAnimationView lottieViewOutro;

    /**
     * Set only in onCreate; startNextActivity reads it to decide whether to wait for the loop and
     * outro before leaving.
     */
    private boolean useLottie = false;
    /**
     * Both flags are written by animator listeners on the UI thread and polled from the thread
     * started in startNextActivity; volatile makes those writes visible there. The loop flag turns
     * true on the loop's first repeat, that is, after one full cycle.
     */
    private volatile boolean lottieAnimationLoopFinished = false;
    private volatile boolean lottieAnimationOutroFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds both the default views and the Lottie views; only one layout is made
        // visible.
        setContentView(R.layout.loading);

        defaultLayout = (RelativeLayout) findViewById(R.id.loading_default_layout);
        infos = (TextView) findViewById(R.id.loading_infos);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress_circle);

        lottieLayout = (RelativeLayout) findViewById(R.id.loading_lottie_layout);
        lottieViewIntro = (LottieAnimationView) findViewById(R.id.loading_lottie_view_intro);
        lottieViewLoop = (LottieAnimationView) findViewById(R.id.loading_lottie_view_loop);
        lottieViewOutro = (LottieAnimationView) findViewById(R.id.loading_lottie_view_outro);

        // Use the Lottie loading animations only if all three assets are present
        if(IO.isAssetExists(this, "loading_animation_intro.json") &&
                IO.isAssetExists(this, "loading_animation_loop.json") &&
                IO.isAssetExists(this, "loading_animation_outro.json")){
            useLottie = true;
            defaultLayout.setVisibility(View.INVISIBLE);
            lottieLayout.setVisibility(View.VISIBLE);
            // Intro and outro play once and the loop repeats; the listeners below chain them as
            // intro, then loop, then outro, and the outro is started only from startNextActivity.
            lottieViewIntro.setAnimation("loading_animation_intro.json");
            lottieViewIntro.loop(false);

            lottieViewLoop.setAnimation("loading_animation_loop.json");
            lottieViewLoop.loop(true);

            lottieViewOutro.setAnimation("loading_animation_outro.json");
            lottieViewOutro.loop(false);

            // When the intro ends, the loop starts; without this the screen would stop on the
            // intro's last frame.
            lottieViewIntro.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    lottieViewLoop.playAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    Log.e("DEBUG","onAnimationRepeat");
                }

            });

            lottieViewLoop.addAnimatorListener(new Animator.AnimatorListener() {
                // The loop becomes visible and the intro hides only when the loop actually starts,
                // so no blank frame appears between them.
                @Override
                public void onAnimationStart(Animator animation) {
                    lottieViewLoop.setVisibility(View.VISIBLE);
                    lottieViewIntro.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // Marks that at least one full loop cycle has played, so the outro never cuts
                    // in during the first cycle.
                    lottieAnimationLoopFinished = true;
                }
            });

            lottieViewOutro.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Same visibility swap as the loop, now hiding the loop behind the outro.
                    lottieViewOutro.setVisibility(View.VISIBLE);
                    lottieViewLoop.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Releases the waiting thread in startNextActivity, which then opens the
                    // languages screen.
                    lottieAnimationOutroFinished = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });


            // Starts the animation chain; data loading runs at the same time from onResume.
            lottieViewIntro.playAnimation();
        }


    }

    @Override
    public void onResume(){
        super.onResume();
        // The check, download and load chain runs at the first resume only: it goes on while the
        // screen is in the background, and loadData sets dataPersistence.
        if (dataPersistence == null) {
            loadData();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Acts only when both resource flags are true; whenever the window loses focus it
        // broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, asking the system to close the dialog that took
        // focus.
        if(getResources().getBoolean(R.bool.neo)) {
            if(getResources().getBoolean(R.bool.neo_disable_power_button)) {
                if (!hasFocus) {
                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    sendBroadcast(closeDialog);
                }
            }
        }
    }


    private void loadData(){

        // Status text shown while the server check and download run, taken in the default locale.
        infos.setText(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_data_synchro"));
        // Init persistence
        dataPersistence = new DataFilesPersistence(this);
        dataDownload = new DataDownloadTourML();

        // Get the application ID for create the path to request
        applicationID = dataPersistence.getApplicationId();

        // INIT ServerManager

        // SERVER_URI Server
        Server mainServer = new Server();
        mainServer.setName("AldeNor");
        mainServer.setUri(dataPersistence.getServerURI());
        mainServer.setIp(getResources().getString(R.string.server_ip));
        ServerManager.getInstance().addServer(mainServer);

        // The callback gets a non-null server when one answered; only then is a fresh download
        // tried. Otherwise the saved copy is used, or the user is told and the activity closes.
        ServerManager.getInstance().checkServers(new ServerHandler() {
            @Override
            public void onCheckedServers(Server server) {
                if (server != null){
                    // download application
                    downloadApplication();
                } else {
                    // FAILED DONT WORK SERVER
                    Log.e("DEBUG","NO SERVER AVAILABLE FOUND !");
                    final String error = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_no_server_found");
                    Toast.makeText(LoadingActivity.this, error, Toast.LENGTH_SHORT).show();

                    // verify if application saved in persistence
                    if (dataPersistence.isApplicationSaved(applicationID)) {
                        loadApplication();
                    } else {
                        // IMPOSSIBLE TO USE APPLICATION
                        final String title = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed");
                        progressBar.setVisibility(View.GONE);
                        String message = TranslationManager.getInstance(LoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem");
                        // Only an OK button is shown; pressing it finishes the activity, since
                        // nothing can be loaded.
                        Popup popup = new Popup(LoadingActivity.this);
                        popup.hideCancelButton();
                        popup.show(title, message, new Popup.IPopupButtonListener() {
                            @Override
                            public void onOk() {
                                finish();
                            }

                            @Override
                            public void onCancel() {}
                        });
                    }
                }
            }
        });
    }


    /**
     * Download application (tourML)
     */
    private void downloadApplication(){
        // With application id 42 and version id 7 the request is <serverURI>app/42?versionID=7;
        // with no version id it is just <serverURI>app/42.
        String url = dataPersistence.getServerURI() + "app/" + applicationID;

        if (dataPersistence.getVersionId() != null) {
            url += "?versionID=" + dataPersistence.getVersionId();
        }

        Log.d("DEBUG","downloadApplication ***" + url + "***");

        // The persistence is handed to the downloader, and on success loadApplication reads the
        // application back from persistence by id rather than from the response.
        dataDownload.downloadApplication(this, url, dataPersistence, new DownloadHandler(){

            @Override
            public void onFailure(Throwable error) {
                // verify if application saved in persistence
                if (dataPersistence.isApplicationSaved(applicationID)){
                    loadApplication();

                } else {
                    // IMPOSSIBLE TO USE APPLICATION
                    final String title = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed");
                    Log.e("DEBUG",title + error.getMessage());
                    progressBar.setVisibility(View.GONE);
                    String message = TranslationManager.getInstance(LoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem");
                    Popup popup = new Popup(LoadingActivity.this);
                    popup.hideCancelButton();
                    popup.show(title, message, new Popup.IPopupButtonListener() {
                        @Override
                        public void onOk() {
                            finish();
                        }

                        @Override
                        public void onCancel() {}
                    });
                }

            }

            @Override
            public void onDownloadedApplication() {
                Log.d("DEBUG","download application success ");
                loadApplication();
            }
        });
    }


    /**
     * Load the application with the application id from persistence
     */
    private void loadApplication(){
        Log.d("DEBUG","loadApplication");
        // Loading is asynchronous; the rest of the start-up runs inside this handler.
        dataPersistence.getApplicationById(applicationID, new PersistenceHandler() {

            @Override
            public void onSuccessLoadApplication(Application application) {
                if (application != null){
                    Log.d("DEBUG","application id : " + application.getId());

                    Log.d("DEBUG","download assets");

                    // Set when a local server is added and the servers must be checked again
                    boolean needRecheckServer = false;

                    // Verify if there are a local ip
                    if (application.getApplicationMetadata() != null && application.getApplicationMetadata().getConfigList() != null) {
                        // Each Config with a property set yields its own candidate Server.
                        List<Config> list = application.getApplicationMetadata().getConfigList();
                        for (Config config : list) {
                            if (config.getPropertySet() != null && config.getPropertySet().getList() != null) {
                                Server server = new Server();
                                for (Property p : config.getPropertySet().getList()) {

                                    // Names are matched case-insensitively, and if a name appears
                                    // twice the later property overwrites the earlier value.
                                    if (p.getName().equalsIgnoreCase("server_local_ip")) {
                                        server.setIp(p.getProperty());
                                    }
                                    if (p.getName().equalsIgnoreCase("server_local_uri")) {
                                        server.setUri(p.getProperty());
                                    }
                                }
                                // A local server is registered only when both IP and URI were
                                // found; a config with just one of them is ignored.
                                if (server.getUri() != null && server.getIp() != null) {
                                    ServerManager.getInstance().addServer(server);
                                    needRecheckServer = true;
                                }
                            }
                        }
                    }

                    // Init ThemeManager
                    ThemeManager.getInstance(getApplicationContext()).init(application);

                    // init TranslationManager
                    TranslationManager.getInstance(getApplicationContext()).init(application);

                    // init Check distance exit museum Ble devices (delay)
                    if(getResources().getBoolean(R.bool.ble_use_sdk)){
                        if(OrpheoApplication.BleScan != null && ThemeManager.getInstance().getProperty("exit_museum_notif_delay") != null) {
                            // The property is multiplied by 60 * 1000, so a value of 5 gives
                            // 300000 ms; it is treated as minutes turned into milliseconds.
                            OrpheoApplication.BleScan.setTimeoutBleScannedRecently(ThemeManager.getInstance().getProperty("exit_museum_notif_delay").intValue() * 60 * 1000);
                        }
                    }

                    // A new check lets a freshly added local server be picked; otherwise the
                    // server chosen by the first check is reused.
                    if(needRecheckServer){
                        ServerManager.getInstance().checkServers(new ServerHandler() {
                            @Override
                            public void onCheckedServers(Server server) {
                                downloadAssetsApplication(server, application);
                            }
                        });
                    } else {
                        downloadAssetsApplication(ServerManager.getInstance().getCheckedServer(), application);

                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                final String title = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed");

                Log.e("DEBUG",title + error.getMessage());

                progressBar.setVisibility(View.GONE);
                String message = TranslationManager.getInstance(LoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem");
                Popup popup = new Popup(LoadingActivity.this);
                popup.hideCancelButton();
                popup.show(title, message, new Popup.IPopupButtonListener() {
                    @Override
                    public void onOk() {
                        finish();
                    }

                    @Override
                    public void onCancel() {}
                });
            }
        });
    }


    /**
     * Download assets application
     * @param server
     * @param application
     */
    private void downloadAssetsApplication(Server server, Application application){
        // A null server means no server answered; assets are skipped, but the app still moves on
        // with what is already stored.
        if (server != null) {

            dataDownload.downloadAssetsApplication(this, application, dataPersistence, new DownloadHandler() {

                // Success and failure both lead to the next screen, so a failed asset download
                // never blocks start-up.
                @Override
                public void onDownloadedAssetsTask() {
                    super.onDownloadedAssetsTask();
                    startNextActivity();
                }

                @Override
                public void onFailure(Throwable error) {
                    super.onFailure(error);
                    startNextActivity();
                }
            });

        } else {
            // FAILED DONT WORK SERVER
            Log.e("DEBUG","NO SERVER AVAILABLE FOUND !");
            String error = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_no_server_found");
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();

            startNextActivity();
        }

    }


    /**
     * Start the next activity
     */
    private void startNextActivity(){
        Log.d("DEBUG","startNextActivity");

        // A non-empty theme string selects the themed Lottie screen; null or empty falls back to
        // the languages screen.
        String lottieJSON = ThemeManager.getInstance().getPropertyString("theme_loading_animation");
        if(lottieJSON != null && lottieJSON.length() > 0){

            // The JSON goes along as the LOTTIE_JSON extra, and this activity finishes at once
            // without waiting for its own loop or outro.
            Intent intent = new Intent(this, LottieActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("LOTTIE_JSON", lottieJSON);
            startActivity(intent);
            finish();
        }

        else {
            // play the Lottie outro if used, then open the languages screen
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (useLottie) {
                        // attend fin onloop
                        while (!lottieAnimationLoopFinished) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Play Outro
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lottieViewOutro.playAnimation();
                            }
                        });

                        // Waits for the outro listener to flag the end before the screen changes.
                        while (!lottieAnimationOutroFinished) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    // Reached directly when Lottie is not used, or after the outro ends; the new
                    // task and clear-top flags, together with finish, keep this screen out of the
                    // way once the next one opens.
                    Intent intent = new Intent(LoadingActivity.this, LanguagesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            });

            th.start();
        }
    }
}
