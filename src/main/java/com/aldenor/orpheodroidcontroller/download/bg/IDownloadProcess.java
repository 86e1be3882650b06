/*
 * The contract for a download strategy. Four entry points each receive the caller's queue, a
 * persistence facade and a handler. Five hooks decide which assets enter that queue, at what
 * priority, and which are reported as already downloaded. DownloadProcess implements the entry
 * points and calls the hooks, leaving the policy to subclasses.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.PriorityQueue;

public interface IDownloadProcess {

    /**
     * Called once for each tour asset, before any required-asset pass for that tour.
     */
    void initializePriorityQueue(IDataPersistence iDataPersistence, Tour tour, Asset asset);
    /**
     * depth bounds how far below stopId the search for descendant stops goes.
     */
    void defineRequiredAsset(IDataPersistence iDataPersistence, Tour tour, String stopId, int depth, DownloadAssetHandler handler);
    /**
     * Applied to each stop collected by defineRequiredAsset.
     */
    void defineRequiredAssetState(IDataPersistence iDataPersistence, Tour tour, Stop stop, DownloadAssetHandler handler);
    /**
     * Applied to the single stop passed to downloadStop when that stop has asset refs or a
     * non-list view.
     */
    void defineRequiredStopStateAsset(IDataPersistence iDataPersistence, Tour tour, Stop stop, DownloadAssetHandler handler);
    void defineSpecificAsset(Context context, Tour tour, Asset asset, String parentId, IDataPersistence iDataPersistence, DownloadAssetHandler handler);

    public void downloadTour(Context context, PriorityQueue<DownloadAsset> downloadAssetList,
                             Tour tour, IDataPersistence iDataPersistence, DownloadAssetHandler handler);
    public void downloadStop(Context context, PriorityQueue<DownloadAsset> downloadAssetList,
                             Tour tour, Stop stop, IDataPersistence iDataPersistence, DownloadAssetHandler handler);
    public void downloadApplication(Context context, PriorityQueue<DownloadAsset> downloadAssetList,
                                    Application application, IDataPersistence iDataPersistence, DownloadAssetHandler handler);
    public void  downloadAnAsset(Context context, PriorityQueue<DownloadAsset> downloadAssetList,
                                 Tour tour, Asset asset, String parentId, IDataPersistence iDataPersistence, DownloadAssetHandler handler);

}
