/*
 * Runs the startup sync screen: on first resume it registers a main server, asks ServerManager
 * which server answers, then downloads the application record or falls back to the saved one. Once
 * loaded, the application initialises theme and translations, may add local servers from its
 * config, and downloads application assets, then each tour and its asset sources. A shared counter
 * of finished tours calls startNextActivity when it reaches the tour reference count. Every
 * failure path ends in a popup whose OK button finishes the activity, and when three Lottie assets
 * exist an intro, loop and outro sequence gates the move to the languages screen.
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
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidutils.IO;

/**
 * This activity FIRST displays the database synchronisation extras (application, tours, etc.)
 * and when all synchros are made, displays lottie animation if options avalaible and go to LanguageActivity
 * @depend_views loading.xml
 */
@SuppressWarnings("deprecation")
public class FullLoadingActivity extends Activity {

    /**
     * Created in loadData and used for every network step: the application, the application
     * assets, each tour and each tour's assets.
     */
    private DataDownloadTourML dataDownload;
    /**
     * Stays null until loadData runs, so onResume uses null to mean "sync not started yet". It
     * also supplies the server URI, application id, version id and the "already saved" checks used
     * for offline fallbacks.
     */
    private IDataPersistence dataPersistence;
    /**
     * Read from persistence in loadData. It is used both to build the download URL and to look up
     * the saved application.
     */
    private String applicationID = null;

    private Thread loadingThread;
    private RelativeLayout defaultLayout;
    private TextView infos;
    private ProgressBar progressBar;

    // Lottie Animation
    private RelativeLayout lottieLayout;
    /**
     * Set to true only when all three loading_animation assets exist. It decides whether the
     * worker thread in startNextActivity waits for the loop and outro before leaving.
     */
    private boolean useLottie = false;
    private LottieAnimationView lottieViewIntro;
    private LottieAnimationView lottieViewLoop;
    private LottieAnimationView lottieViewOutro;
    /**
     * Volatile because the loop's animator callback writes it and the worker thread started by
     * startNextActivity polls it.
     */
    private volatile boolean lottieAnimationLoopFinished = false;
    /**
     * Set by the outro's end callback and polled by the same worker thread. This is the last wait
     * before the languages screen starts.
     */
    private volatile boolean lottieAnimationOutroFinished = false;

    /**
     * Counts tours whose assets are confirmed saved or freshly downloaded. Each path compares it
     * to the tour reference count after incrementing, so only the increment that reaches the count
     * starts the next screen. For example, with 3 tour refs the third completion triggers it. It
     * is never reset.
     */
    private int toursDownloaded = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they find nothing.
        this.setContentView(R.layout.loading);

        defaultLayout = (RelativeLayout) findViewById(R.id.loading_default_layout);
        infos = (TextView) findViewById(R.id.loading_infos);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress_circle);

        lottieLayout = (RelativeLayout) findViewById(R.id.loading_lottie_layout);
        lottieViewIntro = (LottieAnimationView) findViewById(R.id.loading_lottie_view_intro);
        lottieViewLoop = (LottieAnimationView) findViewById(R.id.loading_lottie_view_loop);
        lottieViewOutro = (LottieAnimationView) findViewById(R.id.loading_lottie_view_outro);

        // Check if all lottie files exists in assets
        if(IO.isAssetExists(this, "loading_animation_intro.json")
                && IO.isAssetExists(this, "loading_animation_loop.json")
                && IO.isAssetExists(this, "loading_animation_outro.json")) {
            // Only when all three files are present does the Lottie layout replace the default
            // progress layout. Otherwise the spinner and info text stay visible.
            useLottie = true;
            defaultLayout.setVisibility(View.INVISIBLE);
            lottieLayout.setVisibility(View.VISIBLE);

            lottieViewIntro.setAnimation("loading_animation_intro.json");
            // The intro and outro play once so their end callbacks fire. The loop repeats, so its
            // repeat callback fires after each full cycle.
            lottieViewIntro.loop(false);

            lottieViewLoop.setAnimation("loading_animation_loop.json");
            lottieViewLoop.loop(true);

            lottieViewOutro.setAnimation("loading_animation_outro.json");
            lottieViewOutro.loop(false);

            // Intro finished ??
            lottieViewIntro.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation)  {}
                @Override
                public void onAnimationEnd(Animator animation)    {
                    // Chains the intro into the loop as soon as the intro ends.
                    lottieViewLoop.playAnimation();
                }
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {
                    Log.e("DEBUG","onAnimationRepeat");
                }
            });

            // Loop finished ?
            lottieViewLoop.addAnimatorListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Swapping visibility when the next clip starts keeps exactly one of the
                    // stacked animation views on screen.
                    lottieViewLoop.setVisibility(View.VISIBLE);
                    lottieViewIntro.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {}
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {
                    // The first repeat means one complete loop cycle has played. The loop keeps
                    // running after this until the outro starts and hides it.
                    lottieAnimationLoopFinished = true;
                }
            });

            // Outro finished ?
            lottieViewOutro.addAnimatorListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    lottieViewOutro.setVisibility(View.VISIBLE);
                    lottieViewLoop.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Releases the worker thread in startNextActivity so it can open the languages
                    // screen.
                    lottieAnimationOutroFinished = true;
                }
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });

            // The intro starts in onCreate, before onResume begins loading data, so the animation
            // runs alongside the sync.
            lottieViewIntro.playAnimation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs at the first resume only (loadData sets dataPersistence): the server check and the
        // downloads go on while the activity is in the background.
        if (dataPersistence == null) {
            loadData();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only applies when both the neo and neo_disable_power_button resource flags are true.
        // Each time the window loses focus, it broadcasts CLOSE_SYSTEM_DIALOGS to dismiss any
        // system dialog in front.
        if (getResources().getBoolean(R.bool.neo)) {
            if (getResources().getBoolean(R.bool.neo_disable_power_button)) {
                if (!hasFocus) {
                    Intent closeDialog = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                    sendBroadcast(closeDialog);
                }
            }
        }
    }

    private void loadData() {
        // The status text comes from the translation manager's default locale, because no
        // application translations are loaded yet.
        infos.setText(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_data_synchro"));

        // download application
        dataPersistence = new DataFilesPersistence(this);
        // Persistence must exist before this point because the application id and the main server
        // URI are read from it.
        dataDownload = new DataDownloadTourML();
        applicationID = dataPersistence.getApplicationId();


        // Add the main server (persisted URI)

        Server server = new Server();
        // The main server combines the persisted URI with the IP from the server_ip string
        // resource. It is registered before checkServers so it is one of the candidates.
        server.setName("MainServer");
        server.setUri(dataPersistence.getServerURI());
        server.setIp(getResources().getString(R.string.server_ip));
        ServerManager.getInstance().addServer(server);

        // Check servers; if null, no server is reachable
        ServerManager.getInstance().checkServers(new ServerHandler() {
            @Override
            public void onCheckedServers(Server s) {
                // A non-null server means one answered, so the fresh application is requested. A
                // null server means no server answered, so the code falls back to the saved
                // application or shows a popup that ends the activity.
                if (s != null) {
                    // There is a server that respond
                    downloadApplication();
                } else {
                    // No server available
                    Log.e("DEBUG", "NO SERVER AVAILABLE FOUND !");
                    // Reassigned only in the not-saved branch below, where it becomes the popup
                    // title.
                    String title = "";
                    String no_server = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_no_server_found");
                    Toast.makeText(FullLoadingActivity.this, no_server, Toast.LENGTH_SHORT).show();
                    // 1st check the persistence . maybe already downloaded
                    if (dataPersistence.isApplicationSaved(applicationID)) {
                        loadApplication();
                    } else {
                        title = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed");
                        progressBar.setVisibility(View.GONE);
                        String message = TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem");

                        Popup popup = new Popup(FullLoadingActivity.this);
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


    private void downloadApplication() {
        // Fetch the application by its id
        String applicationUrl = dataPersistence.getServerURI() + "app/" + applicationID;
        // Check previous Application via "versionID"
        if (dataPersistence.getVersionId() != null) {
            // The query parameter is added only when persistence holds a version id. When it is
            // null, the bare URL is used.
            applicationUrl += "?versionID=" + dataPersistence.getVersionId();
        }
        Log.d("DEBUG", "downloadApplication ***" + applicationUrl +"***");

        dataDownload.downloadApplication(this, applicationUrl, dataPersistence, new DownloadHandler(){
            @Override
            public void onFailure(Throwable e) {

                // Network loading errors in first, no server found, etc.
                if (dataPersistence.isApplicationSaved(applicationID)) {
                    loadApplication();
                } else {
                    String title = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed");
                    Log.e("DEBUG", title + e.getMessage());
                    progressBar.setVisibility(View.GONE);
                    String message = TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem");

                    Popup popup = new Popup(FullLoadingActivity.this);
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
                Log.d("DEBUG", "download application success ");
                // On success the application is read back from persistence, not from the download
                // result, so the download step is what puts it there.
                loadApplication();
            }
        });
    }

    /*
     * RETRIEVE APPLICATION, TREAT THE XML AND DOWNLOAD ASSETS
     */
    private void loadApplication() {

        Log.d("DEBUG","loadApplication");

        // The application arrives asynchronously through the handler. All later steps run from
        // this callback.
        dataPersistence.getApplicationById( applicationID, new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {

                if (application != null) {
                    Log.d("DEBUG", "application id : " + application.getId());
                    Log.d("DEBUG", "download assets");

                    // ToDo : Add a boolean info or method clear to reset server data
                    boolean needRecheckServer = false;

                    // Get Server + properties
                    if (application.getApplicationMetadata() != null && application.getApplicationMetadata().getConfigList() != null)
                    {
                        // Each config with a property set yields a candidate server from its
                        // server_local_ip and server_local_uri properties, matched
                        // case-insensitively. If a name appears twice, the last value wins.
                        for (Config config : application.getApplicationMetadata().getConfigList()) {
                            if (config.getPropertySet() != null && config.getPropertySet().getList() != null) {

                                Server server = new Server();

                                // Take the local data
                                for (Property p : config.getPropertySet().getList()) {

                                    if (p.getName().equalsIgnoreCase("server_local_ip")) {
                                        server.setIp(p.getProperty());
                                    }

                                    if (p.getName().equalsIgnoreCase("server_local_uri")) {
                                        server.setUri(p.getProperty());
                                    }
                                }

                                // A candidate is registered only when it has both a URI and an IP.
                                // Any registration means the server choice must be made again.
                                if (server.getUri() != null && server.getIp() != null ) {
                                    needRecheckServer = true;
                                    ServerManager.getInstance().addServer(server);
                                }
                            }
                        }
                    }

                    // Theme Manager should have all the standard properties
                    ThemeManager.getInstance(getApplicationContext()).init(application);
                    // Theme and translations are initialised before any download, so later error
                    // texts and the theme property read in startNextActivity use the application's
                    // data.
                    TranslationManager.getInstance(getApplicationContext()).init(application);

                    // Newly added local servers are checked again so one of them can be chosen.
                    // Otherwise the server chosen earlier is reused, and it can be null when the
                    // app was loaded offline.
                    if (needRecheckServer) {
                        ServerManager.getInstance().checkServers(new ServerHandler() {
                            @Override
                            public void onCheckedServers(Server server) {
                                downloadAssetsApplication(server, application);
                            }
                        });
                    } else {
                        Server server = ServerManager.getInstance().getCheckedServer();
                        downloadAssetsApplication(server, application);
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // Loading the saved application failed, so the error popup ends the activity.
                displayError(
                        TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed"),
                        TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem"));
            }
        });
    }

    /*
     * DOWNLOADING TOURS
     */
    private void downloadTours(final Application application, final Server server) {

        // Without tours (no TourRef element leaves the list null) no tour below starts the next screen
        if (application.getTourRefList() == null || application.getTourRefList().isEmpty()) {
            // Returns at once so the loop below never runs on a null list.
            startNextActivity();
            return;
        }

        // ToDo : Load Tour list after parsing
        for (final TourRef tourRef : application.getTourRefList()) {

            // Browse tour in server
            // in Persistence, get the saved tour
            // then Browse assets list from server && Persistence Tour && compare

            // If no connection to server => use Persistence tour
            // ToDo : Tip : SDCard persistence reload during exhibition allow to get updated tour
            if (server != null) {

                // The tour URL is the chosen server's URI followed by the tour path.
                String tourURL = server.getUri() + tourRef.getPath();

                // Rewrites any occurrence of the persisted main server URI to the chosen server's
                // URI. When the chosen server is the main server, this changes nothing.
                tourURL = tourURL.replace(dataPersistence.getServerURI(), server.getUri());

                dataDownload.downloadTour(this, tourURL, dataPersistence, new DownloadHandler() {
                    @Override
                    public void onDownloadedTour() {
                        downloadTourAssets(application, server, tourRef);
                    }
                    @Override
                    public void onFailure(Throwable e) {
                        displayError(
                                TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed"),
                                TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem"));
                    }
                });
            } else {
                // With no server, a saved tour still goes through the asset check in
                // downloadTourAssets. A tour that was never saved ends the activity with an error.
                if (dataPersistence.isTourSaved(tourRef.getId())) {
                    downloadTourAssets(application, server, tourRef);
                } else {
                    displayError(
                            TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed"),
                            TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem"));
                }
            }

        } // tour loop
    } // End downloadTours


    /**
     * Loads the saved tour and checks that every source of every asset is saved. If all are, it
     * counts the tour done; otherwise it downloads the tour's assets first and counts the tour
     * when that finishes.
     */
    private void downloadTourAssets(final Application application, final Server serveur, TourRef tourRef) {
        dataPersistence.getTourById(tourRef.getId(), new PersistenceHandler(){
            @Override
            public void onSuccessLoadTour(Tour tour) {
                if (tour != null) {

                    // Here, verify each sources of each asset is saved
                    boolean allAssetsDL = true;

                    if (tour.getAssetList() != null) {

                        for (Asset a : tour.getAssetList()) {
                            // Assets with a null or empty source list are skipped, so they never
                            // force a download.
                            if (a.getSourceList() != null && a.getSourceList().size() > 0) {

                                for (Source s : a.getSourceList()) {

                                    // At least one source not saved = all toDownload
                                    if (!dataPersistence.isSourceSaved(s.getUri())) {
                                        // One missing source is enough to download the whole
                                        // tour's assets. Later sources cannot turn the flag back
                                        // to true.
                                        allAssetsDL = false;
                                    }
                                }
                            }
                        }

                        if (allAssetsDL) {
                            toursDownloaded++;
                            if (toursDownloaded == application.getTourRefList().size()) {
                                startNextActivity();
                            }
                        } else {
                            // Progress and cancel callbacks are ignored here. Only success, which
                            // increments the counter, and failure, which shows the error popup,
                            // move the flow on.
                            dataDownload.downloadAssetsTour(FullLoadingActivity.this, tour, dataPersistence, new DownloadHandler() {
                                @Override
                                public void onDownloadedAssetsTask() {
                                    toursDownloaded++;
                                    if (toursDownloaded == application.getTourRefList().size()) {
                                        startNextActivity();
                                    }
                                }

                                @Override
                                public void onProgressDownloadAssetsTask(Integer... progress) {}

                                @Override
                                public void onFailure(Throwable e) {
                                    displayError(
                                            TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed"),
                                            TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem"));
                                }

                                @Override
                                public void onCancelDownloadAssetsTask() {}
                            });
                        }
                        // no assetList in tour,
                    } else {
                        // A tour with no asset list has nothing to fetch, so it counts as done at
                        // once.
                        toursDownloaded++;
                        if (toursDownloaded == application.getTourRefList().size()) {
                            startNextActivity();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                displayError(
                        TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed"),
                        TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem"));
            }
        });
    }



    /*
     * DOWNLOAD ASSETS APPLICATION
     */
    private void downloadAssetsApplication(final Server server, final Application application) {

        // With a reachable server, application assets are downloaded before the tours. Without
        // one, it goes straight to downloadTours, which then relies on saved tours.
        if (server != null) {
            dataDownload.downloadAssetsApplication(this, application, dataPersistence, new DownloadHandler() {
                @Override
                public void onDownloadedAssetsTask() {
                    super.onDownloadedAssetsTask();
                    // Tours start only after the application assets have finished.
                    downloadTours(application, server);
                }
                @Override
                public void onFailure(Throwable e) {
                    super.onFailure(e);
                    displayError(
                            TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed"),
                            TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem"));
                }
            });
        } else {
            downloadTours(application, server);
        }
    }


    /*
     * ERROR DIALOG DISPLAY, has title and message params as Strings
     */
    private void displayError(final String title, final String message) {
        // Posting to the UI thread lets any callback call this, because the progress bar and the
        // popup are view operations.
        this.runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);

                Popup popup = new Popup(FullLoadingActivity.this);
                popup.hideCancelButton();
                popup.show(title, message, new Popup.IPopupButtonListener() {
                    @Override
                    public void onOk() {
                        // OK is the only button, since cancel is hidden, and it closes the
                        // activity; there is no retry path.
                        finish();
                    }
                    @Override
                    public void onCancel() {}
                });
            }
        });
    }


    /*
     * ONLY METHOD TO START NEXT ACTIVITY
     */
    private void startNextActivity() {

        Log.d("DEBUG", "startNextActivity");

        // LAUNCH LOTTIE ANIMATION
        String lottieJSON = ThemeManager.getInstance().getPropertyString("theme_loading_animation");
        // A non-empty theme_loading_animation property hands off to LottieActivity with the JSON
        // as an extra. This activity finishes at once, without waiting for the local Lottie
        // sequence.
        if (lottieJSON != null && lottieJSON.length() > 0) {

            Intent intent = new Intent(FullLoadingActivity.this, LottieActivity.class);
            // NEW_TASK together with CLEAR_TOP starts the next screen as a fresh entry point.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("LOTTIE_JSON", lottieJSON);
            startActivity(intent);
            finish();

        } else {

            // Polling happens on a separate thread so the UI thread stays free to run the
            // animations it is waiting on.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (useLottie) {
                        // The thread waits in 100 ms steps until the loop has finished a full
                        // cycle. Then it plays the outro on the UI thread and waits the same way
                        // for the outro to end.
                        while (!lottieAnimationLoopFinished) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // An interrupt only prints the stack trace. The loop keeps polling
                                // until the flag is set.
                                e.printStackTrace();
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lottieViewOutro.playAnimation();
                            }
                        });
                        while (!lottieAnimationOutroFinished) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Without the local Lottie sequence, this is reached right after the last tour
                    // completes.
                    Intent intent = new Intent(FullLoadingActivity.this, LanguagesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }).start();
        }
    }
}
