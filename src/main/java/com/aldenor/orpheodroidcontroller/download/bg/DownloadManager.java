/*
 * Holds one shared state for asset downloads: a priority queue, the chosen download mode with its
 * matching process object, and the list of tasks started so far. The tour, stop, application and
 * single asset entry points each hand the shared queue to the current process object, then call
 * downloadAssets, which reports completion at once for an empty queue or starts a task on that
 * same queue. Before a task starts, each asset's priority is refined by its source formats and the
 * queue is rebuilt so its order follows the new priorities. Tasks read the mode back through
 * getInstance to choose their completion rule.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.tourml.ThreadControl;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class DownloadManager {

	private static DownloadManager instance = null;
	private final String TAG = "Sys-";
	/**
	 * Nothing in this class removes a task from this list, so it keeps every task started,
	 * finished ones included.
	 */
	private List<DownloadAssetsTask> downloadAssetsTasks;
	/**
	 * The type and the process object are kept in step by setDownloadProcessType; the entry
	 * methods call the process object, while tasks only read the type.
	 */
	private DownloadProcessType downloadProcessType;
	private DownloadProcess downloadProcess;

	public List<DownloadAssetsTask> getDownloadAssetsTasks() {
		return downloadAssetsTasks;
	}

	// download priority queue
	private PriorityQueue<DownloadAsset> priorityAssets;

	/**
	 * This is the live queue that every task is given, so assets removed by a running task vanish
	 * from here too.
	 */
	public PriorityQueue<DownloadAsset> getPriorityAssets() {
		return priorityAssets;
	}

	/**
	 * Starts in COMPLETE mode with the process object that matches it.
	 */
	private DownloadManager() {
		this.downloadAssetsTasks = new ArrayList<DownloadAssetsTask>();
		this.downloadProcessType = DownloadProcessType.COMPLETE;
		this.downloadProcess = new CompleteDownloadProcess();
		this.priorityAssets = new PriorityQueue<DownloadAsset>();
	}

	public DownloadProcessType getDownloadProcessType() {
		return downloadProcessType;
	}

	public void setDownloadProcessType(DownloadProcessType downloadProcessType) {
		this.downloadProcessType = downloadProcessType;

		// Each of the three listed types replaces the process object; any other value leaves the
		// previous one in place.
		switch (downloadProcessType) {
			case COMPLETE:
				this.downloadProcess = new CompleteDownloadProcess();
				break;
			case PROGRESSIVE:
				this.downloadProcess = new ProgressiveDownloadProcess();
				break;
			case SPECIFIC:
				this.downloadProcess = new SpecificRequiredAssetsDownloadProcess();
				break;
			default:
				break;
		}
	}

	public DownloadProcess getDownloadProcess() {
		// The entry methods read the field directly, so this fallback applies only to callers of
		// this getter.
		if (downloadProcess == null) {
			downloadProcess = new ProgressiveDownloadProcess();
		}

		return downloadProcess;
	}

	/**
	 * Double-checked locking so that concurrent first calls still create a single instance.
	 */
	public static final DownloadManager getInstance() {
		if (DownloadManager.instance == null) {
			synchronized (DownloadManager.class) {
				if (DownloadManager.instance == null) {
					DownloadManager.instance = new DownloadManager();
				}
			}
		}
		return DownloadManager.instance;
	}

	/**
	 * Returns the path where the assets are downloaded
	 */
	public String getPathDownloadAssets(Context context) {
		return context.getExternalFilesDir(null).getPath() + "/assets/";
	}

	/**
	 * Returns the path where the zips are downloaded
	 */
	public String getPathDownloadZips(Context context) {
		return context.getExternalFilesDir(null).getPath() + "/zips/";
	}

	/**
	 * Start downloaded the assets from an object idObject
	 *
	 * @param idObject
	 *            the object on which it will download the assets (application,
	 *            stop or tour)
	 * @param handler
	 */
	public void downloadAssets(Context context, IDataPersistence dataPersistence,
			String idObject, DownloadAssetHandler handler) {
	    
		Log.d(TAG, "In download Assets");
		// An empty queue counts as done: the handler hears of completion and no task is started.
		if (priorityAssets.size() > 0) {
			Log.d(TAG, "Priority queue is not null");

			startDownloadAssetTask(getPathDownloadAssets(context), getPathDownloadZips(context), dataPersistence, idObject,
					priorityAssets, handler);

		} 
		else {
			Log.d(TAG, "Priority queue is null");

			handler.onDownloadedAllAssets();
		}
	}

	/**
	 * Begin an asynctask to download the server assets
	 *
	 * @param idTask  the object on which it will download the assets (application,
	 *                stop or tour)
	 * @param priorityPriorityQueue the assets to download
	 * @param handler
	 */
	private void startDownloadAssetTask(String pathDownloadAssets, String pathDownloadZips, IDataPersistence dataPersistence, String idTask,
			PriorityQueue<DownloadAsset> priorityPriorityQueue,
			DownloadAssetHandler handler) {
		DownloadAssetsTask dl;

		List<DownloadAsset> list = new ArrayList<>();

		// Assets are drained and re-added because a PriorityQueue does not reorder an element
		// whose priority changes while it is queued. For example, a REQUIRED_HIGH asset with an
		// image source leaves, becomes REQUIRED_HIGH_IMAGE, and is re-inserted at the position
		// that rank gives it.
		while (!priorityPriorityQueue.isEmpty()) {
			list.add(priorityPriorityQueue.remove());
		}

		for (int i = 0; i < list.size(); i++) {
			adjustPriorityAlongFormat(list.get(i));
			priorityPriorityQueue.add(list.get(i));
		}

		if (list.size() > 0) {
			dl = new DownloadAssetsTask(idTask, pathDownloadAssets, pathDownloadZips,
					priorityPriorityQueue, new ThreadControl(), dataPersistence,
					handler);

			// From API 11 on, the serial executor runs tasks one after another, so a new task
			// waits until earlier ones return.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dl.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			} else {
				dl.execute();
			}
			// Recorded so that cancelDownloadAssetTask and getCurrentAssetDownloading can reach
			// it.
			this.downloadAssetsTasks.add(dl);
		} 
		else {
			handler.onDownloadedAllAssets();
		}
	}

	/**
	 * Cancel download assets task
	 */
	public void cancelDownloadAssetTask() {
		if (downloadAssetsTasks.size() > 0) {
			// Each task's cancelDownload also calls its handler's onCancelDownload, so handlers of
			// tasks that already finished are notified as well.
			for (DownloadAssetsTask downloadAssetsTask : downloadAssetsTasks) {
				downloadAssetsTask.cancelDownload();
			}
		}
	}

	/**
	 * Adjust the priority of the DownloadAsset along the formats in his sources
	 * 
	 * @param assetP
	 */
	public void adjustPriorityAlongFormat(DownloadAsset assetP) {
		// Only REQUIRED, REQUIRED_HIGH and REQUIRED_IMMEDIATE are refined; other priorities stay
		// as they are. Each source overwrites the result, so the last source decides: sources
		// image then video under REQUIRED give REQUIRED_VIDEO. A format naming none of image,
		// application or video falls to the AUDIO variant.
		if (assetP.getAsset() != null) {
			if (assetP.getAsset().getSourceList() != null) {
				switch (assetP.getPriority()) {
				case REQUIRED:
					for (Source source : assetP.getAsset().getSourceList()) {
						if (source.getFormat().contains("image")) {
							assetP.setPriority(AssetPriority.REQUIRED_IMAGE);
						} else if (source.getFormat().contains("application")) {
							assetP.setPriority(AssetPriority.REQUIRED_APPLICATION);
						} else if (source.getFormat().contains("video")) {
							assetP.setPriority(AssetPriority.REQUIRED_VIDEO);
						} else {
							assetP.setPriority(AssetPriority.REQUIRED_AUDIO);
						}
					}
					break;
				case REQUIRED_HIGH:
					for (Source source : assetP.getAsset().getSourceList()) {
						if (source.getFormat().contains("image")) {
							assetP.setPriority(AssetPriority.REQUIRED_HIGH_IMAGE);
						} else if (source.getFormat().contains("application")) {
							assetP.setPriority(AssetPriority.REQUIRED_HIGH_APPLICATION);
						} else if (source.getFormat().contains("video")) {
							assetP.setPriority(AssetPriority.REQUIRED_HIGH_VIDEO);
						} else {
							assetP.setPriority(AssetPriority.REQUIRED_HIGH_AUDIO);
						}
					}
					break;
				case REQUIRED_IMMEDIATE:
					for (Source source : assetP.getAsset().getSourceList()) {
						if (source.getFormat().contains("image")) {
							assetP.setPriority(AssetPriority.REQUIRED_IMMEDIATE_IMAGE);
						} else if (source.getFormat().contains("application")) {
							assetP.setPriority(AssetPriority.REQUIRED_IMMEDIATE_APPLICATION);
						} else if (source.getFormat().contains("video")) {
							assetP.setPriority(AssetPriority.REQUIRED_IMMEDIATE_VIDEO);
						} else {
							assetP.setPriority(AssetPriority.REQUIRED_IMMEDIATE_AUDIO);
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Uses the most recently started task. With no task started, get(-1) throws
	 * IndexOutOfBoundsException. The head is the asset in progress because a task peeks it and
	 * removes it only once it is handled.
	 */
	public DownloadAsset getCurrentAssetDownloading() {
		return this.downloadAssetsTasks.get(this.downloadAssetsTasks.size() - 1)
				.getPriorityPriorityQueue().peek();
	}

	/**
	 * Linear scan returning the first asset whose id matches, or null when none does.
	 */
	public Asset searchTourAssetById(Tour tour, String assetId) {
		Asset asset = null;

		Iterator<Asset> iterator = tour.getAssetList().iterator();

		while (iterator.hasNext()) {
			asset = iterator.next();

			if (asset.getId().contentEquals(assetId)) {
				return asset;
			}
		}

		return null;
	}

	/**
	 * Download all the assets of a tour depending on the way to download them
	 * 
	 * @param tour
	 * @param downloadAssetHandler
	 */
	public void downloadTourAssets(Context context, Tour tour, IDataPersistence dataPersistence,
			DownloadAssetHandler downloadAssetHandler) {
		if (tour != null) {
			// Earlier tasks are cancelled before the process object works on the shared queue, so
			// they stop at their next check instead of competing with the new task.
			cancelDownloadAssetTask();

			downloadProcess.downloadTour(context, this.priorityAssets, tour, dataPersistence,
					downloadAssetHandler);

			downloadAssets(context, dataPersistence, tour.getId(), downloadAssetHandler);
		}
	}

	/**
	 * Download all the assets of a stop depending on the way to download them
	 * 
	 * @param tour
	 * @param downloadAssetHandler
	 */
	public void downloadStopAssets(Context context, Tour tour, Stop stop,
			IDataPersistence dataPersistence, DownloadAssetHandler downloadAssetHandler) {
		if (stop != null) {
			cancelDownloadAssetTask();

			downloadProcess.downloadStop(context, this.priorityAssets, tour, stop, dataPersistence,
					downloadAssetHandler);

			downloadAssets(context, dataPersistence, stop.getId(), downloadAssetHandler);
		}
	}

	/**
	 * Download all the assets of the application depending on the way to
	 * download them
	 * 
	 * @param application
	 * @param downloadAssetHandler
	 */
	public void downloadApplicationAssets(Context context, Application application, IDataPersistence dataPersistence,
			DownloadAssetHandler downloadAssetHandler) {
		// Unlike the tour, stop and single asset paths, no earlier task is cancelled here, so on
		// API 11 and later the new task queues behind any running one.
		if (application != null) {

			downloadProcess.downloadApplication(context, this.priorityAssets, application,
					dataPersistence, downloadAssetHandler);

			downloadAssets(context, dataPersistence, application.getId(),
					downloadAssetHandler);
		}
	}

	/*
	 * Download an assets
	 */
	public void downloadAsset(Context context, Tour tour, Asset asset, String parentId,
			IDataPersistence dataPersistence, DownloadAssetHandler downloadAssetHandler) {
		if (asset != null) {

			cancelDownloadAssetTask();

			downloadProcess.downloadAnAsset(context, this.priorityAssets, tour, asset, parentId,
					dataPersistence, downloadAssetHandler);

			// The parent id becomes the task id.
			downloadAssets(context, dataPersistence, parentId, downloadAssetHandler);
		}
	}
}
