/*
 * Defines the storage contract for the controller's downloaded data: three plain string settings,
 * plus applications, tours, tour sets and sources. Object loads and saves take a
 * PersistenceHandler and report their outcome through its callbacks. The string getters and the
 * is...Saved checks return their answer directly.
 */
package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

public interface IDataPersistence {

    //SETTERS

    void saveServerURI(String serverURI);
    void saveApplicationID(String applicationID);
    void saveVersionID(String versionID);

    void saveTour(Tour tour, PersistenceHandler handler);
    void saveTourSet(TourSet tourSet, PersistenceHandler handler);
    void saveApplication(Application application, PersistenceHandler handler);
    void saveSource(SourceDB source, PersistenceHandler handler);

    //GETTERS

    void getApplicationById(String applicationID, PersistenceHandler handler);
    void getTourById(String tourID, PersistenceHandler handler);
    void getTourSet(PersistenceHandler handler);
    void getSourceByUri(String sourceUri, PersistenceHandler handler);

    String getServerURI();
    String getApplicationId();
    String getVersionId();


    /**
     * These checks answer synchronously, so a caller can test for a stored item before starting
     * the matching getter with its handler.
     */
    boolean isApplicationSaved(String applicationID);
    boolean isTourSaved(String tourID);
    boolean isTourSetSaved();
    boolean isSourceSaved(String sourceUri);
}
