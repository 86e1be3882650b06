/*
 * Pairs a tour asset with its download progress, state, priority, parent ID and matching AssetRef,
 * and orders instances by priority.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.support.annotation.NonNull;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;

public class DownloadAsset implements Comparable<DownloadAsset> {

    /**
     * CompleteDownloadProcess builds queued assets with 0 and assets treated as already present
     * with 100.
     */
    private int progress = 0;
    private Asset asset;
    private DLState dlState;
    /**
     * Holds either a tour ID or a stop ID, as set by CompleteDownloadProcess.
     */
    private String parentID;
    private AssetPriority priority;
    /**
     * Not set by the constructor, so it stays null until setAssetRef is called.
     */
    private AssetRef assetRef;

    public DownloadAsset(int dProgress, Asset vAsset, AssetPriority vPriority, String vParentID) {
        progress = dProgress;
        asset = vAsset;
        dlState = DLState.INITIAL;
        priority = vPriority;
        parentID = vParentID;
    }

    public AssetPriority getPriority() {
        return priority;
    }

    public void setPriority(AssetPriority priority) {
        this.priority = priority;
    }

    public DLState getDlState() {
        return dlState;
    }

    public void setDlState(DLState dlState) {
        this.dlState = dlState;
    }

    public void setProgress(int dProgress) {
        this.progress = dProgress;
    }

    public int getProgress() {
        return this.progress;
    }

    public Asset getAsset() {
        return this.asset;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public AssetRef getAssetRef(){
        return assetRef;
    }

    public void setAssetRef(AssetRef assetRef) {
        this.assetRef = assetRef;
    }

    @Override
    public int compareTo(@NonNull DownloadAsset downloadAsset) {
        // Sorts by descending priority ordinal: if this ordinal is 0 and the other's is 2, the
        // result is 2, so this sorts after the other.
        return downloadAsset.getPriority().ordinal() - this.getPriority().ordinal();
    }
}
