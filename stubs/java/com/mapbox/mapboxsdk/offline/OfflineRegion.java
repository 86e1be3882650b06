// Stand-in for the Mapbox Maps SDK for Android (5.x API), served but whose native renderer cannot load on this JVM: only the members this project calls. Plain, and honest about having nothing to fetch: this stand-in draws no tiles and has no tile server, so a region needs no resource at all. Activating its download therefore reports, on the main thread, one status with 0 of 0 resources (precise), which is complete; no progress is simulated (reportStatus hands on what a host reports).
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final OfflineRegionDefinition definition;
    private final byte[] metadata;
    private int downloadState = STATE_INACTIVE;
    private OfflineRegionObserver observer;
    private boolean statusReported = false;

    OfflineRegion(OfflineRegionDefinition definition, byte[] metadata) {
        this.definition = definition;
        this.metadata = metadata;
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setDownloadState(int state) {
        downloadState = state;
        if (state == STATE_INACTIVE) {
            statusReported = false;
        }
        reportStatus();
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
        reportStatus();
    }

    /**
     * Once per activation, when an observer is there to hear it.
     */
    private void reportStatus() {
        if (downloadState != STATE_ACTIVE || observer == null || statusReported) {
            return;
        }
        statusReported = true;
        reportStatus(new OfflineRegionStatus(downloadState, 0, 0, true));
    }

    /**
     * What the SDK's download engine tells the observer, on the main thread; this stand-in has no
     * engine, so its host reports any other status.
     */
    public void reportStatus(final OfflineRegionStatus status) {
        final OfflineRegionObserver currentObserver = observer;
        if (currentObserver == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                currentObserver.onStatusChanged(status);
            }
        });
    }
}
