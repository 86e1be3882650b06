/*
 * Downloads TourML content (a tour, a tour set with its tours, or an application) and saves it
 * through the given persistence. It then collects the assets whose sources are not all saved yet
 * and hands them to a DownloadAssetsTask. Every started task stays in downloadAssetsTasks, keyed
 * by the tour or application id. That list is what the pause, resume, stop and status methods
 * search. For web stops, image links inside the HTML content are rewritten to local file paths,
 * and matching image assets are queued first.
 */
package com.aldenor.orpheodroidcontroller.download.tourml;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.IDataDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TourML data downloading implementation
 *
 */
public class DataDownloadTourML implements IDataDownload {

    /**
     * Shared by every log call here, including those in the anonymous API and persistence
     * callbacks.
     */
    private String TAG = "DEBUG";

    /** Tasks for downloading assets */
    private List<DownloadAssetsTask> downloadAssetsTasks = new ArrayList<DownloadAssetsTask>();

    /*
     *
     * ##########################################################################
     * # IDataDownload Interface implemented methods
     * ##########################################################################
     */

    public String getPathDownloadAssets(Context context) {
        // The trailing slash lets callers append a bare file name, as the web-stop rewrite does
        // with each image's last path segment.
        return context.getExternalFilesDir(null).getPath() + "/assets/";
    }

    /**
     * Passed to every DownloadAssetsTask together with the assets folder.
     */
    public String getPathDownloadZips(Context context) {
        return context.getExternalFilesDir(null).getPath() + "/zips/";
    }

    /**
     * Fetches one tour, saves it with no save callback, and then reports onDownloadedTour right
     * away. A null tour is reported as a failure instead.
     */
    @Override
    public void downloadTour(Context context, String url, final IDataPersistence dataPersistence, final DownloadHandler handler) {
        TourMLApi tourmlApi = new TourMLApi();

        // The query is appended before the server swap below, so the replace acts on the full URL
        // including the versionID parameter.
        if(dataPersistence.getVersionId() != null) {
            url = url + "?versionID=" + dataPersistence.getVersionId();
        }

        // Any occurrence of the stored server URI is replaced by the currently checked server's
        // URI, so a saved URL still works after a server switch.
        tourmlApi.getTour(url.replace(dataPersistence.getServerURI(), ServerManager.getInstance().getCheckedServer().getUri()), new TourMLApiHandler() {
            @Override
            public void onGetTour(Tour tour) {
                if (tour != null) {
                    dataPersistence.saveTour(tour, null);
                    handler.onDownloadedTour();
                }
                else {
                    handler.onFailure(new Error("Tour is null"));
                    Log.e(TAG, "tour is null");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                handler.onFailure(error);
            }
        });
    }

    /**
     * Saves the application first, then starts a task for its assets that still need downloading.
     * The task id is the application id. A null asset list counts as done, and a null application
     * as a failure.
     */
    @Override
    public void downloadAssetsApplication(final Context context, final Application application, final IDataPersistence dataPersistence, final DownloadHandler handler) {

        if(application != null) {
            if (application.getAssetList() != null) {

                // Save the application data so assets is already persisted...
                dataPersistence.saveApplication(application, null);

                Log.e(TAG, "Number of application assets  : " + application.getAssetList().size());

                // An asset is queued if at least one of its sources is not saved. For example,
                // with sources A saved and B unsaved, the asset is added. Assets with a null or
                // empty source list are never queued.
                List<Asset> assets = new ArrayList<Asset>();
                for (Asset asset : application.getAssetList()) {

                    // only download server assets whose sources are not saved yet...
                    if (asset.getSourceList() != null && asset.getSourceList().size() > 0) {

                        boolean assetAlreadySaved = true;
                        for (Source source : asset.getSourceList()) {
                            if (!dataPersistence.isSourceSaved(source.getUri())) {
                                assetAlreadySaved = false;
                            }
                        }
                        if (!assetAlreadySaved) {
                            assets.add(asset);
                        }

                    }

                }

                // Start download task
                startDownloadAssetsTask(getPathDownloadAssets(context), getPathDownloadZips(context), dataPersistence, application.getId(), assets, handler);

            } else {
                // Nothing to download, so completion is reported straight away without starting a
                // task.
                handler.onDownloadedAssetsTask();
            }
        } else {
            handler.onFailure(new Throwable("Error during downloading assets of tour (tour is null)"));
        }

    }

    /**
     * Same filtering as for applications, keyed by tour id, plus the web-stop image rewrite. When
     * the rewrite changes content, the download starts only after the second tour save succeeds.
     */
    @Override
    public void downloadAssetsTour(final Context context, final Tour tour, final IDataPersistence dataPersistence, final DownloadHandler handler) {

        if(tour != null) {
            if (tour.getAssetList() != null) {

                // Save the tour data so assets is already persisted...
                dataPersistence.saveTour(tour, null);

                Log.e(TAG, "Nmber of tour assets  : " + tour.getAssetList().size());

                // Final because the save callback below reads it after this method has returned.
                final List<Asset> assets = new ArrayList<Asset>();
                for (Asset asset : tour.getAssetList()) {

                    // only download server assets whose sources are not saved yet...
                    if (asset.getSourceList() != null && asset.getSourceList().size() > 0) {

                        boolean assetAlreadySaved = true;
                        for (Source source : asset.getSourceList()) {
                            if (!dataPersistence.isSourceSaved(source.getUri())) {
                                assetAlreadySaved = false;
                            }
                        }

                        if (!assetAlreadySaved) {
                            assets.add(asset);
                        }

                    }

                }
                // Change image link in web stop for local link

                boolean isNeededSaveTour = false;
                // Only stops whose view is "web_stop" are scanned. Each of their asset refs with
                // usage "web_content" is matched to the tour asset with the same id.
                for (Stop s : tour.getStopList()){
                    if(s.getView().equals("web_stop")){
                        for(AssetRef assetRef : s.getAssetRefList()){
                            for(Asset asset : tour.getAssetList()){
                                String contentHtml;
                                if(assetRef.getId().equals(asset.getId()) && assetRef.getUsage().equals("web_content")){
                                    // The HTML is taken from the first content entry of the asset,
                                    // and the rewritten HTML is written back to that same entry.
                                    contentHtml = asset.getContentList().get(0).getData();
                                    // Group 1 is the alt text and group 2 the src URL. The pattern
                                    // only catches img tags where alt comes directly before src,
                                    // separated by a single space.
                                    Pattern p = Pattern.compile("img alt=\"(.*?)\" src=\"(.*?)\"");
                                    if (p != null) {
                                        Matcher m = p.matcher(contentHtml);
                                        m.matches();
                                        while (m.find()) {
                                            String imagePath = m.group(2);
                                            if (imagePath != null) {
                                                String localName = imagePath.substring(imagePath.lastIndexOf('/') + 1, imagePath.length());
                                                contentHtml = contentHtml.replace(imagePath, "file:///" + this.getPathDownloadAssets(context) + localName);
                                                // Add asset to assets

                                                Asset assetTemp = new Asset();
                                                List<Source> listSourceTemp = new ArrayList<Source>();
                                                Source sourceTemp = new Source();
                                                if (!imagePath.contains("http")) {
                                                    imagePath = "http:" + imagePath;
                                                }

                                                sourceTemp.setUri(imagePath);
                                                listSourceTemp.add(sourceTemp);
                                                assetTemp.setSourceList(listSourceTemp);

                                                // The temporary asset only carries a source list, no
                                                // id. Inserting at index 0 puts web images ahead of
                                                // the regular assets in the list handed to the task.
                                                assets.add(0,assetTemp);
                                            }
                                        }
                                        // Set once per matched web-content asset, even when no
                                        // image was found, so the tour is saved again whenever any
                                        // such asset exists.
                                        asset.getContentList().get(0).setData(contentHtml);
                                        isNeededSaveTour = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // Starting the task inside onSuccessSaveTour keeps the download from running
                // before the rewritten links are persisted. A failed save goes to
                // handler.onFailure and no task is started.
                if(isNeededSaveTour){
                    // Save new tour with local assets link
                    dataPersistence.saveTour(tour, new PersistenceHandler() {
                        @Override
                        public void onSuccessSaveTour(Tour tour) {
                            Log.e(TAG, "onSuccessSaveTour");

                            // Start download task
                            startDownloadAssetsTask(getPathDownloadAssets(context), getPathDownloadZips(context), dataPersistence, tour.getId(), assets, handler);

                        }

                        @Override
                        public void onFailure(Throwable error) {
                            Log.e(TAG, "Error : " + error.toString());
                            handler.onFailure(error);
                        }
                    });

                }
                else{
                    // Start download task
                    startDownloadAssetsTask(getPathDownloadAssets(context), getPathDownloadZips(context), dataPersistence, tour.getId(), assets, handler);
                }


            } else {
                handler.onDownloadedAssetsTask();
            }
        } else {
            handler.onFailure(new Throwable("Error during downloading assets of tour (tour is null)"));
        }

    }

    /**
     * Method to start update download process thanks to AsyncTask class
     *
     * @param pathDownloadAssets path of the folder in which we have to download
     */
    private void startDownloadAssetsTask(String pathDownloadAssets, String pathDownloadZips, IDataPersistence dataPersistence, String idTask, List<Asset> assets, DownloadHandler handler) {
        // An empty list starts no task and reports completion immediately.
        if (assets.size() > 0) {
            DownloadAssetsTask dl = new DownloadAssetsTask(idTask, pathDownloadAssets, pathDownloadZips, assets, new ThreadControl(), dataPersistence, handler);
            // On HONEYCOMB and later, the serial executor runs queued asset tasks one after
            // another.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dl.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                dl.execute();
            }

            // The task is kept after it finishes, so isAssetsTaskDownloaded can still find it by
            // id.
            downloadAssetsTasks.add(dl);

        } else {
            handler.onDownloadedAssetsTask();
        }


    }

    /**
     * Pauses every stored task whose id equals idTask ignoring case. A null idTask matches
     * nothing.
     */
    @Override
    public void pauseDownloadAssetsTask(String idTask) {

        if (downloadAssetsTasks != null) {
            for (DownloadAssetsTask dl : downloadAssetsTasks) {

                if (dl != null && idTask != null) {
                    // Check if this is the correct download task...
                    if (dl.getTaskID().equalsIgnoreCase(idTask)) {
                        dl.pause();
                    }
                }
            }

        }

    }

    /**
     * Stops every stored task whose id matches ignoring case, logging each id compared.
     */
    @Override
    public void stopDownloadAssetsTask(String idTask) {

        if (downloadAssetsTasks != null) {
            for (DownloadAssetsTask dl : downloadAssetsTasks) {

                if (dl != null && idTask != null) {
                    Log.e(TAG, "tour " + idTask + "/task " + dl.getTaskID());
                    // Check if this is the correct download task...
                    if (dl.getTaskID().equalsIgnoreCase(idTask)) {
                        dl.stop();
                    }
                }
            }

        }


    }

    /**
     * Resumes every stored task whose id matches ignoring case.
     */
    @Override
    public void resumeDownloadAssetsTask(String idTask) {
        Log.e(TAG, "resumeDownloadTour downloadAssetsTasks size " + downloadAssetsTasks.size());
        if (downloadAssetsTasks != null) {
            for (DownloadAssetsTask dl : downloadAssetsTasks) {

                if (dl != null && idTask != null) {
                    // Check if this is the correct download task...
                    if (dl.getTaskID().equalsIgnoreCase(idTask)) {
                        dl.resume();
                    }
                }
            }

        }
    }

    /**
     * Fetches the application from the given URL and saves it with no save callback before
     * reporting onDownloadedApplication.
     */
    @Override
    public void downloadApplication(final Context context, String url, final IDataPersistence dataPersistence, final DownloadHandler handler) {

        Log.e(TAG, "downloadApplication");
        TourMLApi tourmlApi = new TourMLApi();
        // Unlike tours, the application URL keeps its server part unchanged. A null application is
        // reported as a failure.
        tourmlApi.getApplication(url, new TourMLApiHandler() {

            @Override
            public void onGetApplication(Application application) {

                Log.e(TAG, "onGetApplication");
                if(application != null){
                    // Save the application...
                    dataPersistence.saveApplication(application, null);

                    handler.onDownloadedApplication();
                }
                else {
                    handler.onFailure(new Error("Application is null"));
                }

            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "onFailureDownload onGetApplication");
                handler.onFailure(error);
            }
        });

    }

    /**
     * Fetches the tour set, saves it when it is not null, then fetches every tour it references
     * and saves each one. Failures at either fetch go to the handler.
     */
    @Override
    public void downloadTourSet(final Context context, String url, final IDataPersistence dataPersistence, final DownloadHandler handler) {

        Log.e(TAG, "downloadTourSet");
        final TourMLApi tourmlApi = new TourMLApi();
        tourmlApi.getTourSet(url.replace(dataPersistence.getServerURI(), ServerManager.getInstance().getCheckedServer().getUri()), new TourMLApiHandler() {
            @Override
            public void onGetTourSet(TourSet tourset) {
                Log.e(TAG, "onGetTourSet");

                // Save the tour set data to Database with tourSetPersistence
                if(tourset != null) {
                    // Logs zero when the set holds no tour list.
                    Log.e(TAG, "nb tourRefs : "+(tourset.getListTour() != null ? tourset.getListTour().size() : 0));
                    dataPersistence.saveTourSet(tourset, null);
                }

                // getTours is called whether or not the set was null; the set is passed on as
                // received.
                Log.e(TAG, "getTours");
                // Get all tours from the tour set reference
                tourmlApi.getTours(tourset, new TourMLApiHandler() {
                    @Override
                    public void onGetTours(List<Tour> tours) {
                        Log.e(TAG, "onGetTours");
                        if(tours != null) {
                            Log.e(TAG, "nb tours : "+tours.size());

                            // Save tours data to Data base
                            for (Tour t : tours) {
                                // Each save's callbacks only print errors. onDownloadedTourSet
                                // below is called right after the saves are issued, without
                                // waiting for these callbacks.
                                dataPersistence.saveTour(t, new PersistenceHandler() {
                                    @Override
                                    public void onSuccessSaveTour(Tour tour) {

                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        error.printStackTrace();
                                    }
                                });
                            }

                            // An exception thrown by the handler's success callback is turned into
                            // an onFailure call on the same handler.
                            try {
                                handler.onDownloadedTourSet();
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.onFailure(e);
                            }
                        }
                        else {
                            handler.onFailure(new Error("Tours are null"));
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.e(TAG, "onFailureDownload onGetTours");
                        handler.onFailure(error);
                    }

                });

            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "onFailureDownload onGetTourSet");
                handler.onFailure(error);
            }
        });

    }

    /**
     * True while a task with this id has not finished.
     */
    @Override
    public boolean isAssetsTaskDownloading(String idTask) {

        // Returns true at the first task with a matching id whose status is not FINISHED, which
        // covers both PENDING and RUNNING. Otherwise it returns false.
        Log.e(TAG, "isAssetsTaskDownloading ");
        if (downloadAssetsTasks != null) {
            for (DownloadAssetsTask dt : downloadAssetsTasks) {
                if (dt != null && idTask != null) {
                    // Check if this is the correct download task...
                    if (dt.getTaskID().equalsIgnoreCase(idTask) && dt.getStatus() != AsyncTask.Status.FINISHED) {
                        return true;
                    }
                }
            }

        }

        return false;
    }

    /**
     * True once a task with this id has finished.
     */
    @Override
    public boolean isAssetsTaskDownloaded(String idTask) {

        // Returns true at the first task with a matching id whose status is FINISHED. With
        // duplicate ids, one finished task is enough.
        Log.e(TAG, "isAssetsTaskDownloaded ");
        if (downloadAssetsTasks != null) {
            for (DownloadAssetsTask dt : downloadAssetsTasks) {
                if (dt != null && idTask != null) {
                    // Check if this is the correct download task...
                    if (dt.getTaskID().equalsIgnoreCase(idTask) && dt.getStatus() == AsyncTask.Status.FINISHED) {
                        return true;
                    }
                }
            }

        }

        return false;
    }

    /**
     * Stops every stored task regardless of id. The tasks stay in the list afterwards.
     */
    @Override
    public void stopDownloadAssetsTasks() {

        if (downloadAssetsTasks != null) {
            for (DownloadAssetsTask dl : downloadAssetsTasks) {
                if (dl != null) {
                    dl.stop();
                }
            }
        }
    }
}
