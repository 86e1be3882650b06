/*
 * Callback base class for IDataPersistence results, with an empty default for every method, so a
 * caller subclasses it and overrides only the success or failure callbacks that its operation will
 * invoke.
 */
package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.List;

public class PersistenceHandler {

    public void onSuccessLoadTour(Tour tour) {

    }

    public void onSuccessLoadTours(List<Tour> tour) {

    }

    public void onSuccessLoadTourSet(TourSet tourset) {

    }

    public void onSuccessLoadApplication(Application application) {

    }

    public void onSuccessLoadSource(SourceDB sourceDB) {

    }

    public void onFailure(Throwable throwable) {

    }

    public void onSuccessSaveTour(Tour tour) {

    }

}
