/*
 * Callback base class whose methods all do nothing, so a caller overrides only the download events
 * it cares about.
 */
package com.aldenor.orpheodroidcontroller.download;

public class DownloadHandler {

	public DownloadHandler(){}
	
	public void onDownloadedTourSet(){}
	
	public void onDownloadedApplication(){}

	public void onDownloadedTour() {}
	
	public void onDownloadedAssetsTask(){}
	
	public void onProgressDownloadAssetsTask(Integer... values){}
	
	public void onFailure(Throwable throwable){}

	public void onCancelDownloadAssetsTask(){}
}
