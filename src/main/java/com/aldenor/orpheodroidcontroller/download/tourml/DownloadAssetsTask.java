package com.aldenor.orpheodroidcontroller.download.tourml;

import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads every source of a list of assets into the assets folder, one after another, saving a
 * SourceDB for each file and unpacking zip sources into the zips folder. Progress, completion,
 * cancellation and failure reach the DownloadHandler on the main thread. A source that fails is
 * skipped and the task goes on; the first error is reported at the end instead of completion.
 */
public class DownloadAssetsTask extends AsyncTask<String, Integer, Object> {

    private static final String TAG = "DownloadAssetsTask";

    private String taskID;

    // both paths end with a slash (see DataDownloadTourML)
    private String destinationAssetsPath;
    private String destinationZipsPath;

    private List<Asset> assets;

    private ThreadControl tControl;

    private IDataPersistence dataPersistence;

    private DownloadHandler handler;

    // the first error met, reported once the task ends
    private Throwable error;

    private boolean cancel = false;

    // sizes in bytes; a source without size counts as 100, as in the bg task
    private long totalSizeToDownload = 0;
    private long totalSizeDownloaded = 0;

    // last progress published (percent, kB done), so each change is published once
    private int lastPercent = -1;
    private long lastKB = -1;

    private int buf = 1024;

    public DownloadAssetsTask(String taskID, String destinationAssetsPath, String destinationZipsPath, List<Asset> assets,
                              ThreadControl tControl, IDataPersistence dataPersistence, DownloadHandler handler) {
        super();
        this.taskID = taskID;
        this.destinationAssetsPath = destinationAssetsPath;
        this.destinationZipsPath = destinationZipsPath;
        this.assets = assets;
        this.tControl = tControl;
        this.dataPersistence = dataPersistence;
        this.handler = handler;
    }

    @Override
    protected Object doInBackground(String... params) {

        new File(destinationAssetsPath).mkdirs();
        new File(destinationZipsPath).mkdirs();

        for (Asset asset : assets) {
            if (asset.getSourceList() != null) {
                for (Source source : asset.getSourceList()) {
                    totalSizeToDownload += countedSize(source);
                }
            }
        }
        publishTotalProgress(0);

        for (Asset asset : assets) {
            if (asset.getSourceList() == null) {
                continue;
            }

            for (Source source : asset.getSourceList()) {
                // Holds here while paused
                if (tControl.isCancelled()) {
                    cancel = true;
                    return null;
                }

                try {
                    downloadSource(source);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (error == null) {
                        error = e;
                    }
                    // the failed source still counts as passed for the progress
                    totalSizeDownloaded += countedSize(source);
                    publishTotalProgress(0);
                }

                if (cancel) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Downloads one source to the assets folder (file name = last URI segment), unpacks it when it
     * is a zip, then saves its SourceDB. Returns without saving when the task is cancelled.
     */
    private void downloadSource(Source source) throws IOException {
        String uri = source.getUri();
        String filename = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
        String filePath = destinationAssetsPath + filename;

        // The stored server URI prefix is swapped for the currently checked server, as in the bg
        // task; the SourceDB keeps the original uri.
        String url = uri.replace(dataPersistence.getServerURI(), ServerManager.getInstance().getCheckedServer().getUri());
        Log.d(TAG, "download " + url + " to " + filePath);

        long counted = countedSize(source);
        long done = 0;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(filePath), buf);
            try {
                byte[] data = new byte[buf];
                int x;
                while ((x = in.read(data, 0, buf)) >= 0) {
                    bout.write(data, 0, x);
                    done += x;
                    publishTotalProgress(Math.min(done, counted));

                    if (tControl.isCancelled()) {
                        cancel = true;
                        break;
                    }
                }
            } finally {
                bout.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }

        if (cancel) {
            // an unfinished file is not kept
            new File(filePath).delete();
            return;
        }

        if (source.getFormat() != null && source.getFormat().contains("zip")) {
            // Unpacked where the 360/KRPANO screens read it: zips/<name without .zip>/
            boolean extractSuccess = com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetsTask.unzipPack(
                    destinationZipsPath + filename.replace(".zip", "") + "/", filePath);
            if (!extractSuccess) {
                throw new IOException("Unzip failed: " + filePath);
            }
        }

        totalSizeDownloaded += counted;
        publishTotalProgress(0);

        dataPersistence.saveSource(new SourceDB(uri, filename, filePath, source.getFilesize()), null);
    }

    private long countedSize(Source source) {
        return source.getFilesize() > 0 ? source.getFilesize() : 100;
    }

    /**
     * Publishes percent, kB downloaded and kB total, counting the finished sources plus the bytes
     * of the current one.
     */
    private void publishTotalProgress(long currentSourceDone) {
        long done = totalSizeDownloaded + currentSourceDone;
        int percent = totalSizeToDownload > 0 ? (int) (done * 100 / totalSizeToDownload) : 100;
        long kB = done / 1024;
        if (percent != lastPercent || kB != lastKB) {
            lastPercent = percent;
            lastKB = kB;
            publishProgress(percent, (int) kB, (int) (totalSizeToDownload / 1024));
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        handler.onProgressDownloadAssetsTask(values);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (cancel) {
            handler.onCancelDownloadAssetsTask();
        } else if (error != null) {
            handler.onFailure(error);
        } else {
            handler.onDownloadedAssetsTask();
        }
    }

    /**
     * Holds the download at its next buffer until resume()
     */
    public void pause() {
        tControl.pause();
    }

    public void resume() {
        tControl.resume();
    }

    /**
     * Stops the download; the handler gets onCancelDownloadAssetsTask
     */
    public void stop() {
        tControl.cancel();
    }

    public String getTaskID() {
        return taskID;
    }
}
