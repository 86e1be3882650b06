/*
 * Contract for fetching tour sets, applications and tours from a URL, and their assets from an
 * already loaded Application or Tour. Each call takes a persistence object and reports through a
 * DownloadHandler. Asset tasks are keyed by tour ID so they can be paused, resumed, stopped or
 * queried one tour at a time.
 */
package com.aldenor.orpheodroidcontroller.download;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

public interface IDataDownload {
	void downloadTourSet(Context context, String url, IDataPersistence persistence, final DownloadHandler handler);
	void downloadApplication(Context context, String url, IDataPersistence persistence, final DownloadHandler handler);
	/**
	 * Asset downloads take the loaded model object rather than a URL.
	 */
	void downloadAssetsApplication(Context context, Application application, IDataPersistence persistence, final DownloadHandler handler);
	void downloadTour(Context context, String url, IDataPersistence persistence, final DownloadHandler handler);
	void downloadAssetsTour(Context context, Tour tour, IDataPersistence persistence, final DownloadHandler handler);
	void stopDownloadAssetsTasks();
	void stopDownloadAssetsTask(String tourId);
	void pauseDownloadAssetsTask(String tourId);
	void resumeDownloadAssetsTask(String tourId);
	boolean isAssetsTaskDownloaded(String tourId);
	boolean isAssetsTaskDownloading(String tourId);
}
