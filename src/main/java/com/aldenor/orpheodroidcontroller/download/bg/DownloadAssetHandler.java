/*
 * Callback base class for asset downloads whose methods do nothing; CompleteDownloadProcess calls
 * onDownloadedAsset for each asset it marks as complete.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

public class DownloadAssetHandler {

    public void onDownloadedAsset(DownloadAsset downloadA) {}

    public void onDownloadingAsset(int mProgress) {}

    public void onDownloadedAllAssets() {}

    public void onDownloadingAllAssets(int totalProgress) {}

    public void onStartDownload() {}

    public void onFailureDownload(Throwable throwable) {}

    public void onCancelDownload() {}
}
