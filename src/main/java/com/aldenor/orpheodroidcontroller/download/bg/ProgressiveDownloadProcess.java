/*
 * A progressive policy that first fills the queue with every unsaved tour asset at REQUIRED, then
 * raises the assets of particular stops so they download earlier. A tour download raises the
 * assets of the root stop and its descendants to REQUIRED_HIGH. Opening a stop first demotes every
 * entry at or above REQUIRED_IMMEDIATE to REQUIRED_HIGH, then promotes that stop's own queued
 * assets to REQUIRED_IMMEDIATE. As a result, entries left at REQUIRED_IMMEDIATE belong to the last
 * stop opened. Assets whose sources are all saved are never queued; instead a fresh DownloadAsset
 * is built and passed straight to handler.onDownloadedAsset.
 */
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

public class ProgressiveDownloadProcess extends DownloadProcess {


    private String TAG = "PDP-";

    /**
     * This is fixed to PROGRESSIVE by the constructor, and getType returns it.
     */
    private DownloadProcessType type;
    public ProgressiveDownloadProcess() {
        Log.d(TAG, "Download process = PROGRESSIVE");
        type = DownloadProcessType.PROGRESSIVE;
    }

    public DownloadProcessType getType() {
        return type;
    }

    /**
     * A queued entry for the asset is reused rather than rebuilt. A new entry is REQUIRED with the
     * tour id as parent and gets its asset ref before the state check. Only an entry in INITIAL
     * state is switched to WAITING_IN_QUEUE and added; every other state just logs.
     */
    @Override
    public void initializePriorityQueue(IDataPersistence iDataPersistence, Tour tour, Asset asset) {
        if (!checkAssetSourcesSave(iDataPersistence, asset)) {
            Log.d(TAG, "Source is not saved");
            DownloadAsset downloadAsset = searchADownloadAssetInPriorityQueueWithAsset(asset);
            if (downloadAsset == null) {
                downloadAsset = new DownloadAsset(0, asset, AssetPriority.REQUIRED,
                        tour.getId());
                setAssetRefToDownloadAssetTour(tour, downloadAsset);
            }
                switch (downloadAsset.getDlState()) {

                    case DOWNLOADED:
                        Log.d(TAG, "CASE DOWNLOADED");
                        break;
                    case DOWNLOADING:
                        Log.d(TAG, "CASE DOWNLOADING");
                        break;
                    case WAITING_IN_QUEUE:
                        Log.d(TAG, "CASE WAITING_IN_QUEUE");
                        break;
                    case INITIAL:
                        Log.d(TAG, "CASE INITIAL");
                        downloadAsset.setDlState(DLState.WAITING_IN_QUEUE);
                        mPriorityQueue.add(downloadAsset);
                        break;
                    case PAUSED:
                        Log.d(TAG, "CASE PAUSED");
                        break;
                }

        } else {
            Log.d(TAG, "Source is saved");
        }
    }

    /**
     * The start stop is placed in stopIds before searchSon runs, so its own assets are covered
     * too. Stops are visited in the order of the tour's stop list, and a stop id the search listed
     * twice gets defineRequiredAssetState twice.
     */
    @Override
    public void defineRequiredAsset(IDataPersistence iDataPersistence, Tour tour, String stopId, int depth, DownloadAssetHandler handler) {
        List<String> stopIds = new ArrayList<>();
        stopIds.add(stopId);

        Log.d(TAG, "DEPTH search son = " + depth);

        searchSon(tour, stopId, 0/*initial depth*/, depth, stopIds);

        if (tour.getAssetList() != null) {
            // define the state of the assets of the concerned stops
            if (stopIds.size() > 0) {
                Log.d("PDP-", "Stop ID size = " + stopIds.size());
                for (Stop stop : tour.getStopList()) {
                    for (String stopID : stopIds) {
                        if (stop.getId().contentEquals(stopID)) {
                            defineRequiredAssetState(iDataPersistence, tour, stop, handler);
                        }
                    }
                }

            }
        }
    }

    /**
     * An unsaved asset is re-prioritised to REQUIRED_IMMEDIATE_ASSET and re-parented only if it is
     * already queued; an unsaved asset absent from the queue is neither added nor reported. The
     * second persistence check is independent of the first. A saved asset is reported through the
     * handler with a new NOT_REQUIRED entry that never enters the queue.
     */
    @Override
    public void defineSpecificAsset(Context context, Tour tour, Asset asset, String parentId, IDataPersistence iDataPersistence, DownloadAssetHandler handler) {
        boolean presentInPriorityQueue = false;

        // recommanded asset present?
        if (!checkAssetSourcesSave(iDataPersistence, asset)) {
            DownloadAsset resultDownloadAsset = null;
            for (DownloadAsset downloadAsset : mPriorityQueue) {
                if (downloadAsset.getAsset().getId().equals(asset.getId())) {
                    presentInPriorityQueue = true;
                    resultDownloadAsset = downloadAsset;
                    break;
                }
            }

            // present -> highest priority
            if (presentInPriorityQueue) {
                resultDownloadAsset.setPriority(AssetPriority.REQUIRED_IMMEDIATE_ASSET);
                resultDownloadAsset.setParentID(parentId);
            }
        }

        if (checkAssetSourcesSave(iDataPersistence, asset)) {
            DownloadAsset downloadAsset = new DownloadAsset(100, asset, AssetPriority.NOT_REQUIRED,
                    parentId);
            setAssetRefToDownloadAssetTour(tour, downloadAsset);
            Log.d("PDP-", "defineSpecificAsset - onDownloaded asset");
            handler.onDownloadedAsset(downloadAsset);
        }
    }

    /**
     * This runs for each stop ref that matches a tour asset. An unsaved asset not yet queued is
     * added as REQUIRED_HIGH and WAITING_IN_QUEUE with the stop as parent. One already queued and
     * not DOWNLOADED is set to REQUIRED_HIGH and re-parented. A saved asset is reported as a new
     * DOWNLOADED entry without entering the queue. Refs with no matching tour asset are only
     * logged.
     */
    @Override
    public void defineRequiredAssetState(IDataPersistence iDataPersistence, Tour tour, Stop stop, DownloadAssetHandler handler) {
        if (stop.getAssetRefList() != null) {
            Log.d(TAG, "Stop asset ref list NOT null " + " STOP ID = " + stop.getId());
            for (AssetRef assetRef : stop.getAssetRefList()) {
                    Asset tourAsset = searchTourAssetById(tour, assetRef.getId());
                    if (tourAsset != null) {
                        if (!checkAssetSourcesSave(iDataPersistence, tourAsset)) {
                            Log.d(TAG, "Source not saved in definRequiredAssetState");
                            DownloadAsset downloadAsset = searchADownloadAssetInPriorityQueueWithAsset(tourAsset);
                            if (downloadAsset == null) {
                                Log.d(TAG, "downloadAsset doesn't exist - type = " + tourAsset.getType());
                                downloadAsset = new DownloadAsset(0, tourAsset, AssetPriority.REQUIRED_HIGH,
                                        stop.getId());

                                setAssetRefToDownloadAssetTour(tour, downloadAsset);

                                downloadAsset.setDlState(DLState.WAITING_IN_QUEUE);
                                mPriorityQueue.add(downloadAsset);
                            } else {
                                Log.d(TAG, "downloadAsset exist - type = " + tourAsset.getType());
                                    if (downloadAsset.getDlState() != DLState.DOWNLOADED) {
                                        downloadAsset.setPriority(AssetPriority.REQUIRED_HIGH);
                                        downloadAsset.setParentID(stop.getId());
                                    }
                            }
                        } else {
                            DownloadAsset downloadAsset = new DownloadAsset(100, tourAsset, AssetPriority.REQUIRED_HIGH,
                                    stop.getId());
                            downloadAsset.setDlState(DLState.DOWNLOADED);
                            setAssetRefToDownloadAssetTour(tour, downloadAsset);
                            Log.d("PDP-", "defineRequiredAssetState - onDownloaded asset " + "ASSET ID = " + downloadAsset.getAsset().getId());
                            handler.onDownloadedAsset(downloadAsset);
                        }
                    } else {
                        Log.d("PDP-", "asset is null");
                    }
            }
        } else {
            Log.d(TAG, "STOP asset ref list is null DO SOMETHING + STOP ID = " + stop.getId());
        }
    }

    /**
     * The demotion must run before the loop. In the reverse order it would knock this stop's
     * assets, just raised to REQUIRED_IMMEDIATE, back down to REQUIRED_HIGH. Saved assets are
     * reported with NOT_REQUIRED, and their state is not set to DOWNLOADED as it is in
     * defineRequiredAssetState.
     */
    @Override
    public void defineRequiredStopStateAsset(IDataPersistence iDataPersistence, Tour tour, Stop stop, DownloadAssetHandler handler) {

        decreaseGeneralPriorityInTheQueue();
        // A stop without asset refs has no asset to raise.
        if (stop.getAssetRefList() == null) {
            return;
        }
        for (AssetRef assetRef : stop.getAssetRefList()) {
            Asset asset = searchTourAssetById(tour, assetRef.getId());
            // Refs whose id matches no tour asset are skipped.
            if (asset == null) {
                continue;
            }

            if (!checkAssetSourcesSave(iDataPersistence, asset)) {
                setSelectedAssetNewPriority(asset, stop.getId());
            } else {
                // This looks up the same tour asset held in asset above, so the entry wraps that
                // asset.
                DownloadAsset downloadAsset = new DownloadAsset(100, searchTourAssetById(tour, assetRef.getId()), AssetPriority.NOT_REQUIRED,
                        stop.getId());

                setAssetRefToDownloadAssetTour(tour, downloadAsset);
                Log.d("PDP-", "defineRequiredStopStateAsset - onDownloaded asset");
                handler.onDownloadedAsset(downloadAsset);
            }
        }
    }

    /**
     * Compares declaration order in AssetPriority, so every entry from REQUIRED_IMMEDIATE onward
     * in that enum becomes REQUIRED_HIGH, whatever its download state.
     */
    private void decreaseGeneralPriorityInTheQueue() {
        Log.d("PDP", "download stop, decrease Priority in queue");
        for (DownloadAsset downloadAsset : mPriorityQueue) {
            if (downloadAsset.getPriority().ordinal() >= AssetPriority.REQUIRED_IMMEDIATE.ordinal()) {
                downloadAsset.setPriority(AssetPriority.REQUIRED_HIGH);
            }
        }
    }

    /**
     * Assets that are not queued, or are already DOWNLOADED, keep their priority and parent.
     * Otherwise they move to REQUIRED_IMMEDIATE under stopID.
     */
    private void setSelectedAssetNewPriority(Asset asset, String stopID) {
        DownloadAsset downloadAsset = searchADownloadAssetInPriorityQueueWithAsset(asset);
        Log.d("PDP", "download stop, set selected Asset new priority");
        if (mPriorityQueue.size() > 0 && downloadAsset != null) {
           if (downloadAsset.getDlState() != DLState.DOWNLOADED) {
               downloadAsset.setPriority(AssetPriority.REQUIRED_IMMEDIATE);
               downloadAsset.setParentID(stopID);
           }
        }
    }
}
