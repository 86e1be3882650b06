package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

/**
 * Marks stop assets as already downloaded (progress 100, NOT_REQUIRED) instead of fetching them;
 * only initializePriorityQueue adds entries to the shared queue.
 */
public class CompleteDownloadProcess extends DownloadProcess {

    private String TAG = "CDP-";

    public CompleteDownloadProcess(){
        Log.d(TAG, "Download process = COMPLETE");
    }

    @Override
    public void initializePriorityQueue(IDataPersistence persistence, Tour tour, Asset asset) {
        // An asset whose sources are already saved is skipped entirely.
        if (!checkAssetSourcesSave(persistence,asset)){
            Log.d("DlM","Source is not saved");
            // Si la source n'est pas déjà downloadée
            DownloadAsset downloadA = searchADownloadAssetInPriorityQueueWithAsset(asset);
            // An entry already in the queue for this asset is reused, so the same asset is not
            // queued twice; a new entry starts INITIAL with progress 0.
            if (downloadA==null){
                downloadA = new DownloadAsset(0,asset, AssetPriority.REQUIRED, tour.getId());
            setAssetRefToDownloadAssetTour(tour,downloadA);
            }
            // Only an INITIAL entry is queued; every other state, including CANCELED which has no
            // case, leaves the entry untouched.
            switch (downloadA.getDlState()){
                case DOWNLOADED:
                    Log.d("Sys-","CASE DOWNLOADED");
                    break;
                case DOWNLOADING:
                    Log.d("Sys-","CASE DOWNLOADING");
                    break;
                case PAUSED:
                    Log.d("Sys-","CASE PAUSED");
                    break;

                case UPDATE:
                    break;
                case WAITING_IN_QUEUE:
                    Log.d("Sys-","CASE WAITING_IN_QUEUE");
                    break;
                case INITIAL:
                    Log.d("Sys-","CASE INITIAL");
                    // The state changes before the add, so a later call sees WAITING_IN_QUEUE and
                    // does not add it again.
                    downloadA.setDlState(DLState.WAITING_IN_QUEUE);
                    DownloadManager.getInstance().getPriorityAssets().add(downloadA);
                    break;
            }

        }
        else{
            Log.d("DlM","Source is saved");
        }

    }

    /**
     * A stop whose assetRef list is null produces no handler callbacks.
     */
    @Override
    public void defineRequiredAssetState(IDataPersistence persistence, Tour tour, Stop stop, DownloadAssetHandler handler) {
        // On check les asssetRef {tout venant} -> Liste<AssetRef>
        if (stop.getAssetRefList()!=null) {
            for (AssetRef assRef : stop.getAssetRefList()) {
                // On trouve l'asset dans le tour correspondant à l'assetRef
                Asset asset = searchTourAssetById(tour, assRef.getId());
                // On crée le DownloadAsset de l'asset, avec une progression de 100
                setAnAssetDownloaded(tour, asset, stop.getId(), handler);
            }
        }

    }

    /**
     * Traite les assets du stop correspondant à l'ID, sauf s'il s'agit du rootStop.
     * @param persistence Objet de persistence (BDD).
     * @param tour Tour en cours
     * @param stopId ID du stop à traiter.
     */
    @Override
    public void defineRequiredAsset(IDataPersistence persistence, Tour tour, String stopId, int depth, DownloadAssetHandler handler) {

        // Si le stopId == à l'ID du root stop
        //     -> NE RIEN FAIRE
        //     -> Sinon appeler la fonction défineRequiredAssettState
        if (!stopId.equals(tour.getTourMetaData().getRootStopRef().getId())) {
            // On détermine le stop en question
            Stop mStop = null;
            // The root stop ID is never processed; if several stops share the ID the last match
            // wins, and no match does nothing.
            for (Stop s : tour.getStopList()) {
                if (s.getId().equals(stopId))
                    mStop = s;
            }
            if (mStop != null) {
                defineRequiredAssetState(persistence, tour, mStop, handler);
            }
        }

    }

    /**
     * The asset is marked downloaded under parentID without checking whether its source is saved.
     */
    @Override
    public void defineSpecificAsset(Context context, Tour tour, Asset specificAsset, String parentID, IDataPersistence persistence, DownloadAssetHandler handler) {
        setAnAssetDownloaded(tour, specificAsset, parentID, handler);
    }

    /**
     * Crée le DownloadAsset de l'asset avec une progression de 100, le relie à son assetRef
     * dans le tour en cours et le transmet au handler.
     * @param tour Tour en cours.
     * @param asset L'asset correspondant à l'ID qui nous est envoyé.
     * @param parentID L'ID de l'asset parent, correspond au rootStop's ID ou à un stop ID.
     * @param handler Permet d'indiquer qu'un asset a été préparé.
     */
    private void setAnAssetDownloaded(Tour tour, Asset asset, String parentID, DownloadAssetHandler handler) {

        // The entry stays INITIAL; progress 100 and NOT_REQUIRED make it count as complete and
        // sort last.
        DownloadAsset downloadA = new DownloadAsset(100, asset, AssetPriority.NOT_REQUIRED, parentID);

        downloadA.setParentID(parentID);
        // The assetRef is linked before the handler is notified.
        setAssetRefToDownloadAssetTour(tour, downloadA);
        handler.onDownloadedAsset(downloadA);
    }

    /**
     * This process treats a stop-state request the same as defineRequiredAssetState.
     */
    @Override
    public void defineRequiredStopStateAsset(IDataPersistence persistence, Tour tour, Stop stop, DownloadAssetHandler handler) {
        defineRequiredAssetState(persistence, tour, stop, handler);
    }
}
