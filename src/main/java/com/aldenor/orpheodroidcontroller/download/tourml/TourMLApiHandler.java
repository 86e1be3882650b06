package com.aldenor.orpheodroidcontroller.download.tourml;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.List;

/**
 * Results of TourMLApi, delivered on the main thread. Every callback is an empty default, so a
 * subclass overrides only the events it cares about.
 */
public class TourMLApiHandler {

	public TourMLApiHandler(){}

	public void onGetTour(Tour tour){}

	public void onGetTours(List<Tour> tours){}

	public void onGetTourSet(TourSet tourSet){}

	public void onGetApplication(Application application){}

	public void onFailure(Throwable error){}
}
