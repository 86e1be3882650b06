package com.aldenor.orpheodroidcontroller.download.bg;

import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.tourml.ThreadControl;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Source;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the sources of each queued asset in turn, resuming partial files, extracting zip
 * sources and reporting progress and completion to the handler. Completion means the queue holds
 * no asset but NOT_REQUIRED ones, or, in PROGRESSIVE and SPECIFIC modes, that every asset of
 * priority REQUIRED_HIGH or above is DOWNLOADED.
 */
public class DownloadAssetsTask extends AsyncTask<String, Integer, Object> {

    /**
     * This is the same queue object the caller passed in, so removals here are visible to whoever
     * holds it.
     */
    PriorityQueue<DownloadAsset> priorityPriorityQueue;

    private DownloadAssetHandler handler;
    private ThreadControl tControl;

    // the file which downloads
    private File destination;

    // the path where the file will be saved
    private String destinationAssetsPath;
    private String destinationZipsPath;

    // the error reported once the task ends
    private Exception error;

    // pause
    private boolean pause = false;

    // cancel task
    private boolean cancel = false;

    // total file size download
    private long totalSizeDownloaded = 0;
    private long totalSizeToDownload = 0;

    private static final String TAG = "DownloadAssetTask";

    private float totalProgress = 0;

    private String taskID;

    private IDataPersistence dataPersistence;

    private boolean extractNeeded = false;

    private int buf = 1024;

    private int counterRequiredAsset = 0;

    private int compareRequiredAssetDownloaded = 0;

    boolean allAssetsDownloaded = true;

    boolean success = true;

    boolean useOnCompletePartialAsset = false;

    public DownloadAssetsTask(String taskID, String destinationAssetsPath, String destinationZipsPath, PriorityQueue<DownloadAsset> priorityPriorityQueue,
                              ThreadControl tControl, IDataPersistence dataPersistence, DownloadAssetHandler handler) {
        super();
        this.taskID = taskID;
        this.priorityPriorityQueue = priorityPriorityQueue;
        this.tControl = tControl;
        this.cancel = false;
        this.dataPersistence = dataPersistence;
        this.handler = handler;
        this.destinationAssetsPath = destinationAssetsPath;
        this.destinationZipsPath = destinationZipsPath;
    }

    public PriorityQueue<DownloadAsset> getPriorityPriorityQueue() {
        return priorityPriorityQueue;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Reset so a re-executed setup starts counting from zero.
        counterRequiredAsset = 0;
        compareRequiredAssetDownloaded = 0;

        File destinationAssets = new File(this.destinationAssetsPath + "/");
        if (!destinationAssets.exists()) {
            destinationAssets.mkdirs();
        }

        File destinationZips = new File(this.destinationZipsPath + "/");
        if (!destinationZips.exists()) {
            destinationZips.mkdirs();
        }

        // Sums the declared size of every source; each source without a size counts as 100, e.g.
        // one 2000-byte source plus one unsized source gives 2100.
        Iterator<DownloadAsset> assetIterator = priorityPriorityQueue.iterator();

        DownloadAsset downloadAsset;

        while (assetIterator.hasNext()) {
            downloadAsset = assetIterator.next();

            if (downloadAsset.getAsset().getSourceList() != null) {
                for (Source source : downloadAsset.getAsset().getSourceList()) {

                    try {
                        if (source.getFilesize() > 0) {
                            totalSizeToDownload += source.getFilesize();
                        } else {
                            // this workaround is used for sources without size

                            totalSizeToDownload += 100;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        //To feed the compared fields
        if (DownloadManager.getInstance().getDownloadProcessType() == DownloadProcessType.PROGRESSIVE || 
    			DownloadManager.getInstance().getDownloadProcessType() == DownloadProcessType.SPECIFIC) {
            // In these modes the total is recomputed over only the assets ranked REQUIRED_HIGH or
            // above by ordinal, dropping the sum made above.
            totalSizeToDownload = 0;
            for (DownloadAsset dlAsset : priorityPriorityQueue) {
                if (dlAsset.getPriority().ordinal() >= AssetPriority.REQUIRED_HIGH.ordinal()) {
                    counterRequiredAsset++;
                    if (dlAsset.getDlState() == DLState.DOWNLOADED) {
                        compareRequiredAssetDownloaded++;
                    }

                    if (dlAsset.getAsset() != null) {
                        if (dlAsset.getAsset().getSourceList() != null) {
                            for (Source source : dlAsset.getAsset().getSourceList()) {

                                try {
                                    if (source.getFilesize() > 0) {
                                        totalSizeToDownload += source.getFilesize();
                                    } else {
                                        // this workaround is used for sources without size

                                        totalSizeToDownload += 100;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Log.d("DAT-", "dap asset source list is null");
                        }
                    } else {
                        Log.d("DAT-", "dap asset is null");
                    }
                }
            }

            Log.d("PDP-", " NB_RequiredHigh asset = " + counterRequiredAsset);
            Log.d("PDP-", "Compared requ assets = " + compareRequiredAssetDownloaded);

            // Also true when no such asset is queued (0 == 0), so the handler can be told
            // everything is done before any download starts.
            if (counterRequiredAsset == compareRequiredAssetDownloaded) {
                handler.onDownloadedAllAssets();
                counterRequiredAsset = 0;
                compareRequiredAssetDownloaded = 0;
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected Object doInBackground(String... params) {

        DownloadAsset downloadAsset;

        allAssetsDownloaded = true;

        // The loop ends when the queue is empty, cancel is set, or only NOT_REQUIRED assets are
        // left. An asset leaves the queue only through launchDownloadAsset, so the head stays in
        // place until that method removes it.
        while (!priorityPriorityQueue.isEmpty() && !cancel) {
            downloadAsset = priorityPriorityQueue.peek();

            if (!downloadAsset.getPriority().equals(AssetPriority.NOT_REQUIRED)) {
                Log.d("DAT-", "asset is somehow required");
                launchDownloadAsset(downloadAsset);
            } else {
                // the head has the lowest priority, so the NOT_REQUIRED assets stay queued
                break;
            }
        }

        if (cancel) {
            return false;
        } else {
            if (!allAssetsDownloaded) {
                error = new Exception("Some assets have failed to download");
            }

            // In COMPLETE mode completion is reported only here, after the whole queue has
            // drained; the other modes report it from the required-asset counters.
            if (DownloadManager.getInstance().getDownloadProcessType() == DownloadProcessType.COMPLETE) {
                handler.onDownloadedAllAssets();
            }

            return null;
        }
    }

    private Object launchDownloadAsset(DownloadAsset downloadAsset) {
        // A cancelled task leaves the queue, already downloaded assets included, to the task
        // that replaced it.
        if (tControl.isCancelled()) {
            cancel = true;
            return null;
        }

        // An asset already DOWNLOADED is only reported and dequeued; none of its sources is
        // fetched again.
        if (downloadAsset.getDlState() != DLState.DOWNLOADED) {
            // Cancellation is checked before each source so a cancel between sources stops before
            // the next connection is opened.
            for (Source source : downloadAsset.getAsset().getSourceList()) {
                if (tControl.isCancelled()) {
                    cancel = true;
                    return null;
                }

                // start download
                String uri = source.getUri();

                String filename = uri.substring(uri.lastIndexOf('/') + 1, uri.length());

                SourceDB sourceDB = new SourceDB(uri, filename, destinationAssetsPath + "/" + filename, source.getFilesize());

                try {
                    success = downloadSource(source, filename, downloadAsset, sourceDB);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }

                if (!success) {
                    allAssetsDownloaded = false;
                    // A failed source drops its asset from the queue, so the loop goes on; the
                    // failure is reported when the task ends. A cancelled one stays queued.
                    if (!tControl.isCancelled()) {
                        priorityPriorityQueue.remove(downloadAsset);
                    }
                }

                // The asset is removed after its first successful source; any later sources of the
                // same asset are still fetched in this loop.
                if (success && !tControl.isCancelled()) {
                    dataPersistence.saveSource(sourceDB, null);

                    Log.d("DAR-", "doInBackground - onDownloaded asset");
                    handler.onDownloadedAsset(downloadAsset);
                    // In these modes each asset ranked REQUIRED_HIGH or above is counted once, as it
                    // leaves the queue, for comparison against counterRequiredAsset.
                    if (priorityPriorityQueue.remove(downloadAsset)
                            && (DownloadManager.getInstance().getDownloadProcessType() == DownloadProcessType.PROGRESSIVE ||
                            DownloadManager.getInstance().getDownloadProcessType() == DownloadProcessType.SPECIFIC)
                            && downloadAsset.getPriority().ordinal() >= AssetPriority.REQUIRED_HIGH.ordinal()) {
                        compareRequiredAssetDownloaded++;
                    }
                }
                // end download
            }

            // Checked after every asset, so the handler hears about completion as soon as the last
            // required asset is counted, not when the queue drains.
            if (DownloadManager.getInstance().getDownloadProcessType() == DownloadProcessType.PROGRESSIVE || 
    				DownloadManager.getInstance().getDownloadProcessType() == DownloadProcessType.SPECIFIC) {
                if (counterRequiredAsset == compareRequiredAssetDownloaded) {
                    handler.onDownloadedAllAssets();
                    counterRequiredAsset = 0;
                    compareRequiredAssetDownloaded = 0;
                }
            }

        } else {
            Log.e("Sys-", "DL STATE = DOWNLOADED");

            handler.onDownloadedAsset(downloadAsset);
            priorityPriorityQueue.remove(downloadAsset);
        }

        // artificial delay for these task ids
        if (taskID.contains("cb10a177-abfe-4dd9-8ce5-2a6878533af3") || 
        	taskID.contains("73ec2df7-392f-4395-9e12-fcddcae5ab82") ||
            taskID.contains("c4bafca6-1502-4a97-8cef-243f487a4714")) {
            try {
                Thread.sleep(3000);
            } catch (Exception e) {
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object t) {
        super.onPostExecute(t);

        if (error != null) {
            handler.onFailureDownload(error);
        }
    }

    /**
     * Download a complete source
     *
     * @param source
     */
    public boolean downloadSource(Source source, String filename, DownloadAsset downloadAssetProgress, SourceDB sourceDB) throws IOException {
        int file_length = 0;
        
        final String DESTINATION_PATH = this.destinationAssetsPath+"/"+filename;
        
        String uri = source.getUri();

        // The stored server URI prefix is swapped for the currently checked server, so sources
        // recorded against one server are fetched from the other.
        uri = uri.replace(dataPersistence.getServerURI(), ServerManager.getInstance().getCheckedServer().getUri());

        // preparation of connection
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        int totalSizeDownload = source.getFilesize();
        connection.connect();

        Log.e("Sys-", "source uri = " + source.getUri() + " PRIORITY = " + downloadAssetProgress.getPriority());

        if (source.getFormat().contains("zip")) {
            extractNeeded = true;
        }

        // verify if the file is already downloaded (and check size)
        destination = new File(DESTINATION_PATH);

        // A local file whose length equals the declared size counts as done, and the asset as
        // DOWNLOADED.
        if (destination.exists()) {
            Log.e("Sys-", "ALREADY EXIST destination size = " + destination.length());
            file_length = (int) destination.length();
            if (file_length == totalSizeDownload) {
                downloadAssetProgress.setDlState(DLState.DOWNLOADED);
                return true;
            }
        } else {
            Log.e("Sys-", "Asset doesn't exist");
        }

        // input stream to read file - with 8k buffer
        BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

        // Open output stream to write file
        FileOutputStream fos = new FileOutputStream(DESTINATION_PATH, file_length != 0);
        BufferedOutputStream bout = new BufferedOutputStream(fos, buf);

        byte[] data = new byte[buf];

        downloadAssetProgress.setDlState(DLState.DOWNLOADING);

        // download location in case of pause
        // Skip bytes (file_length) from in - InputStream used
        // to read the file to be downloaded
        Log.e("Sys-", "PREPARED TO SKIP");
        // The stream starts from byte zero, so the bytes already on disk are skipped in buf-sized
        // chunks, e.g. 2500 bytes with buf 1024 skips 1024, 1024, then 452.
        if (file_length > 0)
            for (int i = 0; i < file_length; i += buf) {
                if (file_length - i < buf) {
                    long toSkip = file_length - i;
                    skipBytes(toSkip, in);
                    break;
                } else
                    skipBytes(buf, in);
            }

        Log.e("Sys-", "SKIP File length DONE");
        int x = 0;
        while ((x = in.read(data, 0, buf)) >= 0) {
            // Write in data from inputstream, and write same data to outputstream
            bout.write(data, 0, x);

            file_length += x;
            // Percentage of the declared size, e.g. 512 of 2048 bytes gives 25.
            float progress = ((float) file_length / (float) totalSizeDownload * 100);

            downloadAssetProgress.setProgress((int) progress);
            handler.onDownloadingAsset((int) progress);

            // On cancellation the asset is marked PAUSED and cancel is set, so doInBackground's
            // loop stops after this return.
            if (tControl.isCancelled()) {
                downloadAssetProgress.setDlState(DLState.PAUSED);
                cancel = true;
                return false;
            }
        }

        bout.flush();
        bout.close();
        in.close();

        Log.d("Sys-", "final file length = " + destination.length());

        connection.disconnect();

        boolean extractSuccess = true;

        // The first argument is the folder and the second the downloaded zip; both paths are built
        // by direct concatenation, so the base paths must end with a separator.
        if (extractNeeded) {
            extractSuccess = unzipPack(this.destinationZipsPath + filename.replace(".zip", "") + "/", 
            						   this.destinationAssetsPath + filename);

            Log.d("Sys-", "extract sucess = " + extractSuccess);

            // Cleared so the next source is not extracted unless it is a zip too.
            extractNeeded = false;
        }

        if (extractSuccess) {
            downloadAssetProgress.setDlState(DLState.DOWNLOADED);
        }

        if (cancel || !extractSuccess) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, so the remainder is skipped again until
     * the full count is consumed. A stream that ends first fails the source.
     */
    private void skipBytes(long dif, BufferedInputStream in) throws IOException {
        try {
            long res = in.skip(dif);
            if (res <= 0) {
                throw new EOFException("Stream ended before the bytes on disk were skipped");
            }
            if (res != dif) {
                dif = dif - res;
                skipBytes(dif, in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Unzips a zip file into a folder
     *
     * @param extractFolder
     * @param zipFile
     */
    public static boolean unzipPack(String extractFolder, String zipFile) {

        File unzipFolder = new File(extractFolder);
        unzipFolder.mkdir();

        try {
            InputStream fin = new FileInputStream(zipFile);
            int BUFFER = 16384;
            byte data[] = new byte[BUFFER];
            int numread;
            ZipInputStream zis = new ZipInputStream(fin);
            ZipEntry entry = null;
            // entries resolving outside of the extract folder are skipped
            String extractRoot = unzipFolder.getCanonicalPath() + File.separator;

            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    String name = entry.getName();
                    File outputFile = new File(extractFolder + name);
                    String absolutePath = outputFile.getCanonicalPath();

                    if (!absolutePath.startsWith(extractRoot)) {
                        continue;
                    }

                    // The canonical path is split into folder and name so that nested entries get
                    // their parent folders created even when the zip has no directory entries for
                    // them.
                    name = absolutePath.substring(absolutePath.lastIndexOf("/") + 1);
                    absolutePath = absolutePath.substring(0, absolutePath.lastIndexOf("/"));

                    File outputDir = new File(absolutePath);
                    outputDir.mkdirs();

                    outputFile = new File(absolutePath, name);
                    outputFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    Log.e("DEBUG", "Unzipping: " + outputFile.getCanonicalPath());
                    // ZipInputStream.read returns -1 at the end of the current entry, which ends
                    // this loop.
                    while ((numread = zis.read(data)) > 0) {
                        fos.write(data, 0, numread);
                    }

                    fos.close();
                } else {
                    File newDir = new File(extractFolder + entry.getName());
                    if (!newDir.getCanonicalPath().startsWith(extractRoot)) {
                        continue;
                    }
                    newDir.mkdir();
                }
            }

            fin.close();

        } catch (IOException e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }


    /**
     * Cancel download
     */
    public PriorityQueue<DownloadAsset> cancelDownload() {
        tControl.cancel();
        cancel = true;
        handler.onCancelDownload();
        return priorityPriorityQueue;
    }

    /**
     * Is the task on pause ?
     */
    public boolean isPause() {
        return pause;
    }

    /**
     * Set pause
     */
    public void pause() {
        this.pause = true;
        tControl.pause();
    }

    /**
     * Stop download
     */
    public void stop() {
        tControl.cancel();
    }

    /**
     * Resume download
     */
    public void resume() {
        this.pause = false;
        tControl.resume();
    }

    public String getTaskID() {
        return taskID;
    }

}
