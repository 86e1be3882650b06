/*
 * Stores the controller's data as files under a database directory in the app's external files
 * area. The constructor builds that directory tree. The three string settings then live in their
 * own files at the top level, and each application, tour or source is written as Gson JSON to one
 * file in its subdirectory. Loads read the file back, parse it and hand the object to the
 * PersistenceHandler, or call onFailure with a message when the file is absent. File existence
 * alone decides what the is...Saved checks report.
 */
package com.aldenor.orpheodroidcontroller.persistence.files;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidutils.IO;

import java.io.File;
import java.io.IOException;

public class DataFilesPersistence implements IDataPersistence {
    /**
     * Used only by the constructor, which needs it to locate the external files directory.
     */
    private Context mContext;

    // FILE NAME
    private static String FILE_SERVER_URI = "server_uri";
    private static String FILE_APPLICATION_ID = "application_id";
    private static String FILE_VERSION_ID = "version_id";

    // DIRECTORIES
    private String DATABASE_PATH = null;
    /**
     * Subdirectories holding one JSON file per stored object, named after its id, or for sources
     * after the last URI segment.
     */
    private static String DIR_APPLICATIONS = "applications/";
    private static String DIR_TOURS = "tours/";
    private static String DIR_SOURCES = "sources/";

    public DataFilesPersistence(Context context){
        this.mContext = context;
        DATABASE_PATH = mContext.getExternalFilesDir(null) + "/database/";

        // File.mkdir creates a single level, so the database directory must exist before its three
        // subdirectories are made below it.
        File database = new File(DATABASE_PATH);
        if(!database.exists()){
            database.mkdir();
        }

        File apps = new File(DATABASE_PATH + DIR_APPLICATIONS);
        if(!apps.exists()){
            apps.mkdir();
        }

        File tours = new File(DATABASE_PATH + DIR_TOURS);
        if(!tours.exists()){
            tours.mkdir();
        }

        File sources = new File(DATABASE_PATH + DIR_SOURCES);
        if(!sources.exists()){
            sources.mkdir();
        }

        Log.e("DEBUG", "filesPath " + DATABASE_PATH);
    }

    //GETTERS

    @Override
    public String getServerURI() {
        File file = new File(DATABASE_PATH + FILE_SERVER_URI);
        String serverUri = null;
        // A setting that was never saved has no file, so the result stays null; the application
        // and version id getters follow the same pattern.
        if(file.exists()){
            serverUri = IO.readFromFile(file.getAbsolutePath());
            Log.e("DEBUG", "getServerURI " + serverUri);
        }
        return serverUri;
    }

    @Override
    public String getApplicationId() {
        File file = new File(DATABASE_PATH + FILE_APPLICATION_ID);
        String appId = null;
        if(file.exists()){
            appId = IO.readFromFile(file.getAbsolutePath());
            Log.e("DEBUG", "getApplicationId " + appId);
        }
        return appId;
    }

    @Override
    public String getVersionId() {
        File file = new File(DATABASE_PATH + FILE_VERSION_ID);
        String versionId = null;
        if(file.exists()){
            versionId = IO.readFromFile(file.getAbsolutePath());
            Log.e("DEBUG", "getVersionId " + versionId);
        }
        return versionId;
    }

    @Override
    public void getApplicationById(String appID, PersistenceHandler handler) {
        File file = new File(DATABASE_PATH + DIR_APPLICATIONS + appID);

        // The raw id is used as the file name, matching the path saveApplication writes, so the
        // two must stay in step.
        if(file.exists()){
            String json = IO.readFromFile(file.getAbsolutePath());

            Gson gson = new Gson();
            Application app = gson.fromJson(json, Application.class);
            handler.onSuccessLoadApplication(app);
        }else{
            handler.onFailure(new Throwable("APPLICATION NOT FOUND"));
        }
    }

    @Override
    public void getTourSet(PersistenceHandler handler) {

    }

    @Override
    public void getTourById(String tourID, PersistenceHandler handler) {
        File file = new File(DATABASE_PATH + DIR_TOURS + tourID);

        if(file.exists()){
            String json = IO.readFromFile(file.getAbsolutePath());

            Gson gson = new Gson();
            Tour tour = gson.fromJson(json, Tour.class);
            handler.onSuccessLoadTour(tour);
        }else{
            handler.onFailure(new Throwable("TOUR NOT FOUND"));
        }
    }

    @Override
    public void getSourceByUri(String sourceUri, PersistenceHandler handler) {

        if(sourceUri != null){
            // The file name is the text after the last slash: "media/img/a.jpg" gives "a.jpg", and
            // a URI without a slash gives lastIndexOf -1 plus 1, so the whole string. Different
            // URIs ending in the same name therefore map to one file.
            String fileName = sourceUri.substring(sourceUri.lastIndexOf('/') + 1, sourceUri.length());
            File file = new File(DATABASE_PATH + DIR_SOURCES + fileName);

            if(file.exists()){
                String json = IO.readFromFile(file.getAbsolutePath());

                Gson gson = new Gson();
                SourceDB sourceDB = gson.fromJson(json, SourceDB.class);
                // Gson rebuilds the SourceDB from the stored JSON and the handler receives it; a
                // null URI is turned away earlier with its own onFailure message.
                handler.onSuccessLoadSource(sourceDB);
            }else{
                handler.onFailure(new Throwable("SOURCE NOT FOUND"));
            }
        }else{
            handler.onFailure(new Throwable("SOURCE URI IS NULL"));
        }

    }

    // SETTERS

    @Override
    public void saveServerURI(String serverURI) {
        File file = new File(DATABASE_PATH + FILE_SERVER_URI);
        // A failure to create the file is only printed, and the write below is attempted
        // regardless.
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        IO.writeToFile(file.getAbsolutePath(), serverURI);
        Log.e("DEBUG", "saveServerURI " + serverURI);
    }

    @Override
    public void saveApplicationID(String applicationID) {
        File file = new File(DATABASE_PATH + FILE_APPLICATION_ID);
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        IO.writeToFile(file.getAbsolutePath(), applicationID);
        Log.e("DEBUG", "saveApplicationID " + applicationID);
    }

    @Override
    public void saveVersionID(String versionID) {
        File file = new File(DATABASE_PATH + FILE_VERSION_ID);
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        IO.writeToFile(file.getAbsolutePath(), versionID);
        Log.e("DEBUG", "saveVersionID " + versionID);
    }

    @Override
    public void saveApplication(Application application, PersistenceHandler handler) {
        // The file is named by application.getId(), which is what getApplicationById and
        // isApplicationSaved look up; a null application throws here before any file is touched.
        File file = new File(DATABASE_PATH + DIR_APPLICATIONS + application.getId());
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Gson gson = new Gson();
        String json = gson.toJson(application);
        IO.writeToFile(file.getAbsolutePath(), json);
    }

    @Override
    public void saveTourSet(TourSet tourset, PersistenceHandler handler) {
    }

    @Override
    public void saveTour(Tour tour, PersistenceHandler handler) {
        // Any exception, including a null tour, goes to handler.onFailure. Success is reported to
        // a non-null handler once the file is written (DataDownloadTourML waits for it).
        try{
            // Tours are keyed by getId() in the same way, so getTourById(tour.getId()) reads back
            // this file.
            File file = new File(DATABASE_PATH + DIR_TOURS + tour.getId());
            if(!file.exists()){
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Gson gson = new Gson();
            String json = gson.toJson(tour);
            IO.writeToFile(file.getAbsolutePath(), json);
            if(handler!=null)
                handler.onSuccessSaveTour(tour);
        }catch(Exception e){
            e.printStackTrace();
            handler.onFailure(e);
        }

    }

    @Override
    public void saveSource(SourceDB sourceDB, PersistenceHandler handler) {
        // This name reduction must match getSourceByUri and isSourceSaved, which strip the URI the
        // same way to find this file.
        String filename = sourceDB.getUri();
        filename = filename.substring(filename.lastIndexOf('/') + 1, filename.length());
        Log.e("DEBUG", "saveSource: " + filename);
        File file = new File(DATABASE_PATH + DIR_SOURCES + filename);
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Gson gson = new Gson();
        String json = gson.toJson(sourceDB);
        IO.writeToFile(file.getAbsolutePath(), json);
    }

    @Override
    public boolean isApplicationSaved(String appID) {
        // Only the presence of the file counts; its contents are not parsed, so a file that would
        // fail to parse still reports true.
        File file = new File(DATABASE_PATH + DIR_APPLICATIONS + appID);

        return file.exists();
    }

    @Override
    public boolean isTourSetSaved() {
        return false;
    }

    @Override
    public boolean isTourSaved(String tourID) {
        File file = new File(DATABASE_PATH + DIR_TOURS + tourID);

        return file.exists();

    }

    @Override
    public boolean isSourceSaved(String sourceUri) {
        // There is no null check here, unlike getSourceByUri, so a null URI throws
        // NullPointerException from substring.
        String fileName = sourceUri.substring(sourceUri.lastIndexOf('/') + 1, sourceUri.length());
        File file = new File(DATABASE_PATH + DIR_SOURCES + fileName);

        return file.exists();
    }
}
