package com.aldenor.orpheodroidcontroller.managers.server;

import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidmodel.tourml.extended.Server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class manage the server part
 * It allow the manager to find the right server
 *
 */
public class ServerManager {
	/**
	 * Define the private instance for the singleton pattern
	 */
	private static ServerManager instance;
	/**
	 * Define the timeout for the check server
	 */
	private static int CHECK_SERVER_TIMEOUT_MS = 6000; 
	/*
	 * The checked server
	 */
	private Server mServer;
	/*
	 * All registered servers
	 */
	private ConcurrentLinkedQueue<Server> mServers = new ConcurrentLinkedQueue<Server>();
	
	/**
	 * The constructor
	 */
	private ServerManager(){
		
	}
	
	/**
	 * Return instance singleton
	 * @return Instance singleton
	 */
	public static ServerManager getInstance(){
		if(instance == null){
			instance = new ServerManager();
		}
		
		return instance;
	}
	
	/**
	 * Allow to add a server
	 * @param server
	 */
	public void addServer(Server server){
		this.mServers.add(server);
	}
	
	/**
	 * Allow to check the servers available
	 * @param sh
	 */
	public void checkServers(ServerHandler sh){
		// Each call starts a new task. The handler is called on the UI thread with the first
		// reachable server, or with null.
		new CheckServersTask(sh).execute();
	}	
	
	/**
	 * This class run a asynchronous task to find the first reachable server
	 */
	private class CheckServersTask extends AsyncTask<String, Integer, Server>{
		ServerHandler handler;
		public CheckServersTask(ServerHandler sh){
			this.handler = sh;
		}
		
		@Override
		protected void onPostExecute(Server result) {
			handler.onCheckedServers(result);
		}

		@Override
		protected Server doInBackground(String... params) {
			// If tere is no server to check
			if(ServerManager.this.mServers==null || ServerManager.this.mServers.size()<=0){
				Log.d("DEBUG", "NO SERVER TO CHECK...");
				return null;
			}
			
			// The check works on a snapshot, so reversing it leaves the shared queue alone.
			// Servers added while the check runs are not tried.
			ArrayList<Server> mServersReverseOrder =  new ArrayList<Server>(ServerManager.this.mServers);
			
			// Reverse the list so the last added server is checked first
			Collections.reverse(mServersReverseOrder);
			
			// Check all servers
			for (Server server : mServersReverseOrder) {
				
				String uri = server.getUri();
				
				if(uri!=null && !uri.endsWith("/"))
					uri = uri+"/";
				server.setUri(uri);
				
				Log.e("DEBUG", "check server : "+uri);
				try {
					
					URL u = new URL(server.getUri()+"test");
					
                    HttpURLConnection huc = (HttpURLConnection)u.openConnection();
                    
                    // With 6000 ms for connecting and for each read, one unresponsive server can
                    // hold up the next attempt by several seconds.
                    huc.setConnectTimeout(CHECK_SERVER_TIMEOUT_MS); 
                    huc.setReadTimeout(CHECK_SERVER_TIMEOUT_MS);
                    
                    // An HTTP error status makes this throw an IOException, so that server counts
                    // as unreachable.
                    BufferedReader in = new BufferedReader(new InputStreamReader(huc.getInputStream()));
                	
                	String inputLine;
                	StringBuilder result = new StringBuilder();
                	// Success depends only on reading the body without error. Its content is not
                	// inspected.
                	while ((inputLine = in.readLine()) != null) {
                		result.append(inputLine);
                		result.append("\n");
                	}
                    
                	in.close();

                	Log.e("DEBUG", "URL "+u+" is valid");
                	// If every server fails, mServer keeps whatever an earlier check stored.
                	ServerManager.this.mServer = server;
                	return server;
                	
				}catch(SocketTimeoutException e){
					e.printStackTrace();
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			return null;
			
		}
	}

	
	/**
	 * Return the selected server
	 * @return Server
	 */
	public Server getCheckedServer(){
		// Null until some check succeeds.
		return mServer;
	}
	
}
