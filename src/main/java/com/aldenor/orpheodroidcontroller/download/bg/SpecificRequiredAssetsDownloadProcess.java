package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *
 * DownloadProcess adaptee for specific download and required downloads (stops down to a given depth starting from a given stop).
 *
 */
public class SpecificRequiredAssetsDownloadProcess extends DownloadProcess {

    /** Logger tag*/
    private String TAG = "SRAD-";

    /**
     * Constructor
     */
    public SpecificRequiredAssetsDownloadProcess() {
        // The tag is set in its field initializer, which runs before this constructor body, so the
        // log line already carries the tag.
        super();
        Log.d(TAG, "Download process = SPECIFIC");
    }


    /*
   * ##########################################################################
   * # Implemented/overrided methods
   * ##########################################################################
   */

    /**
     * Initialize Priority queue.
     */
    @Override
    public void initializePriorityQueue(IDataPersistence dataPersistence, Tour tour, Asset asset) {

        // Only an asset with at least one unsaved source is touched here; a fully saved asset is
        // neither queued nor removed.
        if(!checkAssetSourcesSave(dataPersistence, asset)) {

            // Look into download task to see if asset has already downloaded or is in queue
            DownloadAsset downloadAsset = searchADownloadAssetInPriorityQueueWithAsset(asset);
            // A new entry starts at 0 with NOT_REQUIRED priority and is linked to the tour's asset
            // refs before its state is read.
            if(downloadAsset == null) {
                downloadAsset = new DownloadAsset(0, asset, AssetPriority.NOT_REQUIRED, tour.getId());
                this.setAssetRefToDownloadAssetTour(tour, downloadAsset);
            } else {
                // If Asset has already download or is in queue, we have to update the priority to NOT_REQUIRED
                downloadAsset.setPriority(AssetPriority.NOT_REQUIRED);
            }


            // Only INITIAL adds the entry to the queue. Every other listed state takes it out, so
            // a queued entry that was downloading, paused, waiting or done leaves the queue marked
            // NOT_REQUIRED. A failed removal is only logged.
            switch (downloadAsset.getDlState()) {
                case DOWNLOADED:
                    Log.d(TAG, "CASE DOWNLOADED");
                    // Asset downloaded
                    try {
                        mPriorityQueue.remove(downloadAsset);
                    }
                    catch (java.lang.Exception error) {
                        Log.e(TAG, error.getMessage());
                    }
                    break;
                case DOWNLOADING:
                    Log.d(TAG, "CASE DOWNLOADING");
                    // Asset downloading
                    try {
                        mPriorityQueue.remove(downloadAsset);
                    }
                    catch (java.lang.Exception error) {
                        Log.e(TAG, error.getMessage());
                    }
                    break;
                case PAUSED:
                    Log.d(TAG, "CASE PAUSED");
                    // Asset paused
                    try {
                        mPriorityQueue.remove(downloadAsset);
                    }
                    catch (java.lang.Exception error) {
                        Log.e(TAG, error.getMessage());
                    }
                    break;
                case WAITING_IN_QUEUE:
                    Log.d(TAG, "CASE WAITING_IN_QUEUE");
                    // Asset waiting in queue
                    try {
                        mPriorityQueue.remove(downloadAsset);
                    }
                    catch (java.lang.Exception error) {
                        Log.e(TAG, error.getMessage());
                    }
                    break;
                case INITIAL:
                    Log.d(TAG, "CASE INITIAL");
                    // Asset just been add in priority queue
                    mPriorityQueue.add(downloadAsset);
                    break;
            }

        }
    }



    @Override
    public void defineRequiredAsset(IDataPersistence dataPersistence, Tour tour, String id, int depth, DownloadAssetHandler handler) {

        // Create list of stop id when we recursively search in children
        List<String> stopsIds = new ArrayList<String>();
        // The starting stop is always in the list, so it is marked required even when searchSon
        // adds no children.
        stopsIds.add(id);

        // Search stop's children
        searchSon(tour, id, 0, depth, stopsIds);

        // Nothing is marked when the tour has no asset list.
        if (tour.getAssetList() != null && stopsIds.size() > 0) {

            // Iterate on stop id and define required
            for (Stop stop : tour.getStopList()) {
                for (String stopId : stopsIds) {
                    // Each stop is compared with every collected id, so an id listed twice marks
                    // the same stop twice.
                    if (stop.getId().contentEquals(stopId)) {
                        defineRequiredAssetState(dataPersistence, tour, stop, handler);
                    }
                }
            }

        }

    }


    @Override
    public void defineSpecificAsset(Context context, Tour tour, Asset asset, String parentID, IDataPersistence dataPersistence, DownloadAssetHandler handler) {

        // Check if asset is already saved
        if (!checkAssetSourcesSave(dataPersistence, asset)) {
            Log.d("SRADP", "asset NOT downloaded");
            // Look into download task to see if asset has already downloaded or is in queue
            DownloadAsset downloadAsset = searchADownloadAssetInPriorityQueueWithAsset(asset);

            // An unsaved asset that is not already queued is left as is; only a queued one is
            // moved up.
            if (downloadAsset != null) {
                // Asset requested is already in queue
                // Remove downloadAsset from queue
                mPriorityQueue.remove(downloadAsset);
                // update priority
                downloadAsset.setPriority(AssetPriority.REQUIRED_IMMEDIATE_ASSET);
                // The entry is removed before its priority and parent change and is re-added after
                // them, so the queue places it by the new values.
                downloadAsset.setParentID(parentID);
                // Add it to top of the queue
                mPriorityQueue.add(downloadAsset);
            }

        }
        // This is checked again rather than used as an else. An already saved asset is reported to
        // the handler at once as DOWNLOADED, through a new entry that is not queued.
        if (checkAssetSourcesSave(dataPersistence, asset)) {

            Log.d("SRADP", "assetAlready downloaded");

            DownloadAsset  downloadAsset = new DownloadAsset(100, asset, AssetPriority.REQUIRED_IMMEDIATE_ASSET, parentID);
            this.setAssetRefToDownloadAssetTour(tour, downloadAsset);

            // Change state to download full
            downloadAsset.setDlState(DLState.DOWNLOADED);

            // Notify handler
            handler.onDownloadedAsset(downloadAsset);

        }
    }


    @Override
    public void defineRequiredAssetState(IDataPersistence dataPersistence, Tour tour, Stop stop, DownloadAssetHandler handler) {

        if (stop.getAssetRefList() != null) {
            // parse assetRefList
            for (AssetRef assetRef : stop.getAssetRefList()) {

                // Serach asset associated to assetRef id
                Asset asset = searchTourAssetById(tour, assetRef.getId());

                // An asset ref with no matching tour asset is skipped.
                if (asset != null) {

                    DownloadAsset downloadAsset;

                    // Check if asset is already saved
                    if (!checkAssetSourcesSave(dataPersistence, asset)) {
                        Log.d(TAG, "Source not saved");
                        // Look into download task to see if asset has already downloaded or is in queue
                        downloadAsset = searchADownloadAssetInPriorityQueueWithAsset(asset);

                        if (downloadAsset == null) {
                            // Asset requested was not yet in queue
                            Log.d(TAG, "downloadAsset doesn't exist");
                            // An unsaved asset that is not yet queued enters as WAITING_IN_QUEUE
                            // with REQUIRED_HIGH priority, owned by this stop.
                            downloadAsset = new DownloadAsset(0, asset, AssetPriority.REQUIRED_HIGH, stop.getId());
                            this.setAssetRefToDownloadAssetTour(tour, downloadAsset);
                            downloadAsset.setDlState(DLState.WAITING_IN_QUEUE);

                        } else {
                            Log.d(TAG, "downloadAsset exist");
                            // Already in queue: taken out before its priority changes, and re-added
                            // below, so the queue holds it once and places it by the new priority
                            mPriorityQueue.remove(downloadAsset);
                            downloadAsset.setPriority(AssetPriority.REQUIRED_HIGH);
                            downloadAsset.setParentID(stop.getId());
                        }
                    } else {
                        // A saved asset still gets a DOWNLOADED entry in the queue, so the stop's
                        // required set lists all of its assets.
                        Log.d(TAG, "Source already saved");
                        // ServerAsset dowloaded
                        downloadAsset = new DownloadAsset(100, asset, AssetPriority.REQUIRED_HIGH, stop.getId());
                        this.setAssetRefToDownloadAssetTour(tour, downloadAsset);

                        downloadAsset.setDlState(DLState.DOWNLOADED);

                    }
                    //add or readd downloadAsset
                    mPriorityQueue.add(downloadAsset);
                }
            }

        }
    }

    @Override
    public void defineRequiredStopStateAsset(IDataPersistence dataPersistence, Tour tour, Stop stop, DownloadAssetHandler handler) {
        // A depth of 0 marks the given stop, plus whatever searchSon adds at level 0.
        defineRequiredAsset(dataPersistence, tour, stop.getId(), DownloadProcess.DEPTH_SEARCH_REQUIRED_ASSET_STOP, handler);
    }

}
