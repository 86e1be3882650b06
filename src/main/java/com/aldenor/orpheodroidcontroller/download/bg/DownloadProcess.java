/*
 * Turns a tour, a single stop, an application or one asset into entries of a caller-supplied
 * priority queue of DownloadAsset, and signals the start of the work through the handler. Each
 * public entry point first stores the context and the queue in fields, because the subclass hooks
 * and the search helpers here read mPriorityQueue rather than a parameter. Tour and application
 * data are saved through IDataPersistence before their assets are examined. An asset counts as
 * present only when every one of its sources is saved. The queue-building policy lives in the
 * abstract hooks, and this class supplies the connection traversal, asset-ref lookup and queue
 * searches they share.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.RootStopRef;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public abstract class DownloadProcess implements IDownloadProcess {


    protected Context context;
    /**
     * This holds the caller's queue object itself, not a copy. Every lookup helper below iterates
     * this field, so an entry point must assign it before any helper runs.
     */
    protected PriorityQueue<DownloadAsset> mPriorityQueue;

    // number of assets of the application being downloaded
    protected int nbRequiredAsset = 0;

    // search sons
    protected static final int DEPTH_SEARCH_REQUIRED_ASSET_STOP = 0;
    /**
     * This is passed to searchSon as finalDepth. With 1, the search adds the start stop's children
     * and, through one recursive level, their children too.
     */
    protected static final int DEPTH_SEARCH_REQUIRED_ASSET_TOUR = 1;


    /**
     * onStartDownload fires even for a null tour or one without assets, and in that case nothing
     * is saved or queued. Every asset goes through initializePriorityQueue before
     * defineRequiredAsset runs, so the required-asset pass can find and re-prioritise entries that
     * are already queued.
     */
    @Override
    public void downloadTour(Context context, PriorityQueue<DownloadAsset> mPriorityQueue,
                             Tour tour, IDataPersistence iDataPersistence, DownloadAssetHandler handler) {

        this.context = context;
        this.mPriorityQueue = mPriorityQueue;

        handler.onStartDownload();

        if (tour != null && tour.getAssetList() != null) {

            // save the tour
            iDataPersistence.saveTour(tour, null);
            for (Asset asset : tour.getAssetList()) {
                initializePriorityQueue(iDataPersistence, tour, asset);
            }
            RootStopRef rootStopRef = tour.getTourMetaData().getRootStopRef();

            // required assets are searched from the root stop, one level deep
            defineRequiredAsset(iDataPersistence, tour, rootStopRef.getId(), DownloadProcess.DEPTH_SEARCH_REQUIRED_ASSET_TOUR, handler);
        }
    }

    @Override
    public abstract void initializePriorityQueue(IDataPersistence dataAccessFacade, Tour tour, Asset asset);

    @Override
    public abstract void defineRequiredAsset(IDataPersistence iDataPersistence, Tour tour, String stopId, int depth, DownloadAssetHandler handler);

    /**
     * A null stop returns before onStartDownload is called, unlike downloadTour. A stop with no
     * asset refs whose view contains "List" has its descendant stops searched as for a tour. Every
     * other stop goes to defineRequiredStopStateAsset, including one without refs whose view lacks
     * "List".
     */
    @Override
    public void downloadStop(Context context, PriorityQueue<DownloadAsset> mPriorityQueue,
                             Tour tour, Stop stop, IDataPersistence iDataPersistence, DownloadAssetHandler handler) {

        this.context = context;
        this.mPriorityQueue = mPriorityQueue;

        if (stop == null)
            return;

        handler.onStartDownload();

        if (stop.getAssetRefList() == null && stop.getView().contains("List") == true) {
            // CASE 1: no attached assets + View == "LIST"
            if (stop.getView().contains("List") == true) {
            // We don't download this stop but its children (for ListView)

                Log.d("DP", "download stop, stop assetReflist IS null");
                defineRequiredAsset(iDataPersistence, tour, stop.getId(), DownloadProcess.DEPTH_SEARCH_REQUIRED_ASSET_TOUR, handler);
            }
        } else {

            // CASE 2: we have attached assets
            Log.d("DP-", "DOWNLOAD normal stop");
            defineRequiredStopStateAsset(iDataPersistence, tour, stop, handler);
        }
        Log.d("DP-", "Launch download");
    }

    /**
     * No hook is involved here. Each application asset with any unsaved source is queued directly
     * as REQUIRED under the application's id, and saved assets are skipped. Entries are added
     * without checking whether the queue already holds the same asset.
     */
    @Override
    public void downloadApplication(Context context, PriorityQueue<DownloadAsset> mPriorityQueue, Application application,
                                    IDataPersistence iDataPersistence, DownloadAssetHandler handler) {

        this.context = context;
        this.mPriorityQueue = mPriorityQueue;
        handler.onStartDownload();

        if (application != null && application.getAssetList() != null) {

            // save the application
            iDataPersistence.saveApplication(application, null);

            // This counts every asset of the application, including those skipped below because
            // their sources are already saved.
            this.nbRequiredAsset = application.getAssetList().size();
            for (Asset asset : application.getAssetList()) {
                if (!checkAssetSourcesSave(iDataPersistence, asset)) {
                    Log.d("DP", "Source is not saved");
                    DownloadAsset downloadAsset = new DownloadAsset(0, asset, AssetPriority.REQUIRED,
                            application.getId());
                    setAssetRefToDownloadAssetApplication(application, downloadAsset);
                    mPriorityQueue.add(downloadAsset);
                } else {
                    Log.d("DP", "Source is saved");
                }
            }
        }
    }
    /**
     * A null asset returns without signalling a start. Otherwise the whole decision goes to
     * defineSpecificAsset with the given parent id.
     */
    @Override
    public void downloadAnAsset(Context context, PriorityQueue<DownloadAsset> mPriorityQueue,
                                Tour tour, Asset asset, String parentId, IDataPersistence iDataPersistence, DownloadAssetHandler handler) {

        this.context = context;
        this.mPriorityQueue = mPriorityQueue;

        if (asset == null)
            return;

        handler.onStartDownload();

        // we should download this asset only
        defineSpecificAsset(context, tour, asset, parentId, iDataPersistence, handler);
    }

    @Override
    public abstract void defineSpecificAsset(Context context, Tour tour, Asset asset, String parentId,
                                             IDataPersistence iDataPersistence, DownloadAssetHandler handler);

    /**
     * Every asset ref of every tour ref is scanned without stopping at a match, so when several
     * refs share the asset's id the last one found wins. With no match, the DownloadAsset's ref is
     * left untouched.
     */
    private void setAssetRefToDownloadAssetApplication(Application application, DownloadAsset downloadAssetApplication) {
        if (application.getTourRefList() != null) {
            for (TourRef refAsset : application.getTourRefList()) {
                if (refAsset.getAssetRefList() != null) {
                    for (AssetRef assetRef : refAsset.getAssetRefList()) {
                        if (assetRef.getId().equals(downloadAssetApplication.getAsset().getId())) {
                            downloadAssetApplication.setAssetRef(assetRef);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tour metadata refs take precedence, and the stops are scanned only when no metadata ref
     * matched. Within either scan the last matching ref is kept, since the loops do not break.
     */
    protected void setAssetRefToDownloadAssetTour(Tour tour, DownloadAsset downloadAsset) {
        List<AssetRef> assetRefs = tour.getTourMetaData().getAssetRefList();
        boolean isTourMetaData = false;
        if (assetRefs != null) {
            for (AssetRef assetRef : assetRefs) {
                if (downloadAsset.getAsset().getId().equals(assetRef.getId())) {
                    downloadAsset.setAssetRef(assetRef);
                    isTourMetaData = true;
                }
            }
        }

        // not referenced by the tour metadata: look in the stops
        if (!isTourMetaData) {
            for (Stop stop : tour.getStopList()) {
                if (stop.getAssetRefList() != null) {
                    for (AssetRef assetRef : stop.getAssetRefList()) {
                        if (downloadAsset.getAsset().getId().equals(assetRef.getId())) {
                            downloadAsset.setAssetRef(assetRef);
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the destination of every connection leaving stopId, then recurses into those
     * destinations while actualDepth < finalDepth. Example: with A→B, B→C and C→D and a call (A,
     * 0, 1), B is added; the recursion on B at depth 1 adds C; then 1 < 1 stops it. A stop reached
     * by two paths is added twice, and cycles end only at the depth limit.
     */
    protected void searchSon(Tour tour, String stopId, int actualDepth, int finalDepth, List<String> stopIds) {
        List<String> tempIds = new ArrayList<>();
        for (Connection connection : tour.getConnectionList()) {
            if (connection.getSrcId().contentEquals(stopId)) {
                stopIds.add(connection.getDestId());
                tempIds.add(connection.getDestId());
            }
        }

        // if we want to recursively find sons
        if (tempIds.size() > 0 && actualDepth < finalDepth) {
            int newActualDepth = actualDepth + 1;
            for (int cpt = 0; cpt < tempIds.size(); cpt++) {
                searchSon(tour, tempIds.get(cpt), newActualDepth, finalDepth, stopIds);
            }
        }
    }

    /**
     * Returns true for an asset whose source list is null or empty, so such an asset is treated as
     * already saved. Otherwise it returns false as soon as one source URI is not saved.
     */
    protected boolean checkAssetSourcesSave(IDataPersistence iDataPersistence, Asset asset) {
        boolean result = true;
        if (asset.getSourceList() != null && asset.getSourceList().size() > 0) {
            for (Source source: asset.getSourceList()) {
                if (!iDataPersistence.isSourceSaved(source.getUri())) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A linear scan that returns the first tour asset whose id matches, or null when none does.
     */
    protected Asset searchTourAssetById(Tour tour, String id) {
        Asset asset = null;
        for (Asset tmpAsset: tour.getAssetList()) {
            if (tmpAsset.getId().contentEquals(id)) {
                asset = tmpAsset;
                break;
            }
        }
        return asset;
    }

    /**
     * Returns the first entry with the same asset id met while iterating the queue. PriorityQueue
     * iteration follows no priority order, so when an asset is queued twice, which entry comes
     * back is not defined.
     */
    protected DownloadAsset searchADownloadAssetInPriorityQueueWithAsset(Asset asset) {
        DownloadAsset downloadAsset = null;
        for (DownloadAsset tmpDLAsset : mPriorityQueue) {
            if (tmpDLAsset.getAsset().getId().equals(asset.getId())) {
                downloadAsset = tmpDLAsset;
                break;
            }
        }
        return downloadAsset;
    }

    /**
     * Uses the same id comparison as the search above, but reports only whether a match exists.
     */
    protected boolean isAssetPresentInPriorityQueue(Asset asset) {
        boolean result = false;
        for (DownloadAsset tmpDLAsset : mPriorityQueue) {
                if (tmpDLAsset.getAsset().getId().equals(asset.getId())) {
                    result = true;
                    break;
                }
        }
        return result;
    }
}
