package com.aldenor.orpheodroidcontroller.download.tourml;

import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

import org.simpleframework.xml.core.Persister;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches TourML documents from the content server: each call GETs its URL in the background,
 * parses the body with Simple XML and reports the object, or the error, on the main thread
 * through the handler.
 */
public class TourMLApi {

	private static final String TAG = "TourMLApi";

	public TourMLApi() {
	}

	/**
	 * Application descriptor at url, e.g. server + "app/" + applicationId.
	 */
	public void getApplication(String url, final TourMLApiHandler handler) {
		new GetTask<Application>(handler) {
			@Override
			protected Application load() throws Exception {
				return read(Application.class, url);
			}

			@Override
			protected void deliver(Application result) {
				handler.onGetApplication(result);
			}
		}.start();
	}

	public void getTour(String url, final TourMLApiHandler handler) {
		new GetTask<Tour>(handler) {
			@Override
			protected Tour load() throws Exception {
				return read(Tour.class, url);
			}

			@Override
			protected void deliver(Tour result) {
				handler.onGetTour(result);
			}
		}.start();
	}

	public void getTourSet(String url, final TourMLApiHandler handler) {
		new GetTask<TourSet>(handler) {
			@Override
			protected TourSet load() throws Exception {
				return read(TourSet.class, url);
			}

			@Override
			protected void deliver(TourSet result) {
				handler.onGetTourSet(result);
			}
		}.start();
	}

	/**
	 * Fetches every tour referenced by the set, in its order, from the checked server (the
	 * TourRef paths are relative to it). The first failing tour fails the whole call.
	 */
	public void getTours(final TourSet tourSet, final TourMLApiHandler handler) {
		new GetTask<List<Tour>>(handler) {
			@Override
			protected List<Tour> load() throws Exception {
				List<Tour> tours = new ArrayList<Tour>();
				if (tourSet.getListTour() != null) {
					String serverUri = ServerManager.getInstance().getCheckedServer().getUri();
					for (TourRef tourRef : tourSet.getListTour()) {
						tours.add(read(Tour.class, serverUri + tourRef.getPath()));
					}
				}
				return tours;
			}

			@Override
			protected void deliver(List<Tour> result) {
				handler.onGetTours(result);
			}
		}.start();
	}

	/**
	 * GETs url and parses the body as a type. An HTTP error status throws.
	 */
	private static <T> T read(Class<T> type, String url) throws Exception {
		Log.d(TAG, "GET " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream body = connection.getInputStream();
			try {
				return new Persister().read(type, body, false);
			} finally {
				body.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Runs load() in the background and hands its result to deliver(), or its error to
	 * onFailure, on the main thread. The thread pool is used so that a request does not wait
	 * behind a (possibly paused) download task on the serial executor.
	 */
	private static abstract class GetTask<T> extends AsyncTask<Void, Void, T> {

		private TourMLApiHandler handler;

		private Exception error;

		GetTask(TourMLApiHandler handler) {
			this.handler = handler;
		}

		protected abstract T load() throws Exception;

		protected abstract void deliver(T result);

		void start() {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		protected T doInBackground(Void... params) {
			try {
				return load();
			} catch (Exception e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(T result) {
			if (error != null) {
				Log.e(TAG, "Error : " + error.toString());
				handler.onFailure(error);
			} else {
				deliver(result);
			}
		}
	}
}
