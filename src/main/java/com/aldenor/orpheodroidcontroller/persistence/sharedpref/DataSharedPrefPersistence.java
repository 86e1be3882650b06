/*
 * Persists controller data in a single private SharedPreferences file. The server URI, application
 * id and version id are stored as plain strings under fixed keys, and the tour set is stored as
 * Gson JSON under another fixed key. Applications, tours and sources are stored as Gson JSON under
 * their own id or URI, so every entry shares one keyspace. Each load opens the file, deserializes
 * the entry and answers on the calling thread through a PersistenceHandler callback. Saves use
 * commit() and so block until the write is done, which means a later read sees the new value.
 */
package com.aldenor.orpheodroidcontroller.persistence.sharedpref;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

public class DataSharedPrefPersistence implements IDataPersistence{

	private Context mContext;
	
	/**
	 * Fixed keys for the scalar settings and the tour set; they sit in the same file as entries
	 * keyed by tour id, application id or source URI.
	 */
	private static String	PREFS_SERVER_URI	= "server_uri";
	private static String	PREFS_APPLICATION_ID	= "application_id";
	private static String	PREFS_VERSION_ID	= "version_id";
	private static String	PREFS_TOURSET	= "tourset";
	
	private String TAG = "DEBUG";
	/**
	 * Name of the one preferences file that every method opens in MODE_PRIVATE.
	 */
	private String mySharedPrefFile = "sharedPref.db";
	
	public DataSharedPrefPersistence(Context context) {
		this.mContext = context;
	}

	@Override
	public String getServerURI() {


		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		// Null is the default, so this returns null until saveServerURI has stored a value; the
		// application and version id getters behave the same way.
		return mPrefs.getString(PREFS_SERVER_URI, null);
	}

	@Override
	public String getApplicationId() {
		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		return mPrefs.getString(PREFS_APPLICATION_ID, null);
	}

	@Override
	public String getVersionId() {
		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		return mPrefs.getString(PREFS_VERSION_ID, null);
	}

	@Override
	public void getApplicationById(final String appID, final PersistenceHandler handler) {


		SharedPreferences mPrefs = mContext.getSharedPreferences(
							mySharedPrefFile, Context.MODE_PRIVATE);
		Gson gson = new Gson();
		// A missing key yields the empty string, which Gson turns into a null Application, and
		// that null is still handed to the success callback.
		String json = mPrefs.getString(appID, "");
        Application app = gson.fromJson(json,
        		Application.class);
        
        handler.onSuccessLoadApplication(app);
        
	}

	@Override
	public void getTourSet(final PersistenceHandler handler) {

		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		Gson gson = new Gson();
		String json = mPrefs.getString(PREFS_TOURSET, "");
        TourSet tourset = gson.fromJson(json,
        		TourSet.class);
        
        handler.onSuccessLoadTourSet(tourset);
	}

	@Override
	public boolean isTourSetSaved() {

		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		
		// The literal "null" default marks an absent entry; since Gson writes a null tour set as
		// the text "null", a saved null also reads as not saved.
		return !mPrefs.getString(PREFS_TOURSET, "null").equals("null");
	}

	@Override
	public void saveTourSet(final TourSet tourset,
			final PersistenceHandler handler) {

		Log.e(TAG, "saveTourSet");
		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(tourset);
		
		prefsEditor.putString(PREFS_TOURSET, json);
		// commit() writes synchronously, so getTourSet and isTourSetSaved called afterwards see
		// the new JSON.
		prefsEditor.commit();
		
	}

	@Override
	public void getTourById(final String tourID, final PersistenceHandler handler) {
		
		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		Gson gson = new Gson();
		String json = mPrefs.getString(tourID, "");
        Tour tour = gson.fromJson(json,
        		Tour.class);
        // A missing id gives "" and so a null tour, which is reported through onFailure with no
        // cause rather than as a success.
        if(tour != null)
        	handler.onSuccessLoadTour(tour);
        else 
        	handler.onFailure(null);
	
	}

	@Override
	public void saveTour(final Tour tour, final PersistenceHandler handler) {

		Log.e(TAG, "save tour : " + tour.getId());
		
		try{
		
		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(tour);
		
		// Stored under the tour's own id, the same key that getTourById and isTourSaved read back.
		prefsEditor.putString(tour.getId(), json);
		prefsEditor.commit();
		
		// With a null handler the save still happens and only the callback is skipped.
		if(handler!=null)
			handler.onSuccessSaveTour(tour);
		
		}catch(Error e){
			handler.onFailure(e);
		}
		
	}


	@Override
	public boolean isTourSaved(final String tourID) {
		
		boolean result;
		
		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		// Uses the same "null" sentinel as isTourSetSaved and logs which way the check went.
		String json = mPrefs.getString(tourID, "null");
		Log.e(TAG, "isTourSaved " + tourID + " ?");
		if(json.equals("null")){
			Log.e(TAG, "false");
			result = false;
		}else{
			Log.e(TAG, "true");
			result = true;
		}
		
		return result;
	}

	@Override
	public void getSourceByUri(final String sourceUri, final PersistenceHandler handler) {

		SharedPreferences prefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		String json = prefs.getString(sourceUri, "");
		
		// A default GsonBuilder gives the same settings as new Gson(); an unknown URI reads as ""
		// and reaches onSuccessLoadSource as a null SourceDB.
		GsonBuilder gsonBilder = new GsonBuilder();
		Gson gson = gsonBilder.create();
		SourceDB sourceDB = gson.fromJson(json,
				SourceDB.class);
		handler.onSuccessLoadSource(sourceDB);
		
	}

	@Override
	public void saveServerURI(String serverURI) {
		Log.e(TAG, "saveServerURI : " + serverURI);
		
		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		
		prefsEditor.putString(PREFS_SERVER_URI, serverURI);
		prefsEditor.commit();
		
	}

	@Override
	public void saveApplicationID(String applicationID) {
		Log.e(TAG, "saveApplicationID : " + applicationID);
		
		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		
		prefsEditor.putString(PREFS_APPLICATION_ID, applicationID);
		prefsEditor.commit();
		
	}

	@Override
	public void saveVersionID(String versionID) {
		Log.e(TAG, "saveVersionID : " + versionID);
		
		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		
		prefsEditor.putString(PREFS_VERSION_ID, versionID);
		prefsEditor.commit();
		
	}
	
	@Override
	public void saveApplication(Application application,
			PersistenceHandler handler) {
		
		Log.e(TAG, "saveApplication");
		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		Gson gson = new Gson();

			String json = gson.toJson(application);

		// Keyed by the application's id, which getApplicationById and isApplicationSaved look up.
		prefsEditor.putString(application.getId(), json);
		prefsEditor.commit();
	}
	


	@Override
	public void saveSource(SourceDB sourcedb, PersistenceHandler handler) {
		Log.e(TAG, "save asset : " + sourcedb.getUri());
		
		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(sourcedb);
		
		// Keyed by the source URI, which getSourceByUri and isSourceSaved look up.
		prefsEditor.putString(sourcedb.getUri(), json);
		prefsEditor.commit();
		
	}

	@Override
	public boolean isApplicationSaved(String appID) {

		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		
		return !mPrefs.getString(appID, "null").equals("null");
	}

	@Override
	public boolean isSourceSaved(String sourceUri) {

		SharedPreferences mPrefs = mContext.getSharedPreferences(
				mySharedPrefFile, Context.MODE_PRIVATE);
		return !mPrefs.getString(sourceUri, "null").equals("null");
	}

}
