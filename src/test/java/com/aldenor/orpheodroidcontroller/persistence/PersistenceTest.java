/*
 * Runs one shared round trip against both persistence implementations. Scalar settings (server
 * URI, application id and version id) are saved and read back directly. Application, tour and
 * source objects are loaded through PersistenceHandler overrides that store into a shared array.
 * The assertions read that array right after each get call, so each load must deliver its callback
 * before returning. A separate test checks the failure messages the file store reports for ids and
 * URIs it never saved.
 */
package com.aldenor.orpheodroidcontroller.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidcontroller.persistence.sharedpref.DataSharedPrefPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app stores comes back the same, and what it never stored is reported missing. */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    @Test
    public void filesPersistenceRoundTrip() throws Exception {
        roundTrip(new DataFilesPersistence(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void sharedPrefPersistenceRoundTrip() throws Exception {
        IDataPersistence persistence = new DataSharedPrefPersistence(RuntimeEnvironment.getApplication());
        roundTrip(persistence);

        // Only the shared-preference store is checked for the tour set. Saving an empty TourSet is
        // enough to turn the flag on.
        assertFalse(persistence.isTourSetSaved());
        persistence.saveTourSet(new TourSet(), new PersistenceHandler());
        assertTrue(persistence.isTourSetSaved());
    }

    private void roundTrip(IDataPersistence persistence) throws Exception {
        // The first read must be null, which shows that nothing persisted survives into this fresh
        // application.
        assertNull(persistence.getServerURI());
        persistence.saveServerURI("http://127.0.0.1:8080/");
        persistence.saveApplicationID(Samples.APPLICATION_ID);
        persistence.saveVersionID("v2");
        assertEquals("http://127.0.0.1:8080/", persistence.getServerURI());
        assertEquals(Samples.APPLICATION_ID, persistence.getApplicationId());
        assertEquals("v2", persistence.getVersionId());

        // Slots 0, 1 and 2 hold the loaded application, tour and source, and each callback writes
        // only its own slot.
        final Object[] loaded = new Object[3];
        // The saved check is keyed by application id: it is false before saveApplication and true
        // after it.
        assertFalse(persistence.isApplicationSaved(Samples.APPLICATION_ID));
        persistence.saveApplication(Samples.application(), new PersistenceHandler());
        assertTrue(persistence.isApplicationSaved(Samples.APPLICATION_ID));
        persistence.getApplicationById(Samples.APPLICATION_ID, new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {
                loaded[0] = application;
            }
        });
        Application application = (Application) loaded[0];
        // Counts are compared instead of identity, because the loaded object is rebuilt from
        // storage. The sample has two languages and its own number of tour refs.
        assertEquals(2, application.getApplicationMetadata().getLanguageList().size());
        assertEquals(Samples.application().getTourRefList().size(), application.getTourRefList().size());

        persistence.saveTour(Samples.tour1(), new PersistenceHandler());
        assertTrue(persistence.isTourSaved(Samples.TOUR1_ID));
        persistence.getTourById(Samples.TOUR1_ID, new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour tour) {
                loaded[1] = tour;
            }
        });
        Tour tour = (Tour) loaded[1];
        assertEquals(Samples.tour1().getStopList().size(), tour.getStopList().size());
        // The root stop reference must survive storage, since the tour's starting point is looked
        // up through it.
        assertEquals("t1-root", tour.getTourMetaData().getRootStopRef().getId());

        String uri = "http://127.0.0.1:8080/media/t1_audio_tone.wav";
        assertFalse(persistence.isSourceSaved(uri));
        // Only the local file path is checked after the reload; the other constructor values are
        // not read back.
        persistence.saveSource(new SourceDB(uri, "t1_audio_tone.wav", "/data/assets/t1_audio_tone.wav", 8000), new PersistenceHandler());
        assertTrue(persistence.isSourceSaved(uri));
        persistence.getSourceByUri(uri, new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB sourceDB) {
                loaded[2] = sourceDB;
            }
        });
        assertEquals("/data/assets/t1_audio_tone.wav", ((SourceDB) loaded[2]).getFilePath());
    }

    @Test
    public void filesPersistenceReportsWhatWasNeverSaved() {
        IDataPersistence persistence = new DataFilesPersistence(RuntimeEnvironment.getApplication());
        final StringBuilder failures = new StringBuilder();
        // Each failure message is appended with a semicolon, so the final string records the order
        // and count of the failures.
        PersistenceHandler handler = new PersistenceHandler() {
            @Override
            public void onFailure(Throwable throwable) {
                failures.append(throwable.getMessage()).append(';');
            }
        };
        persistence.getTourById("unknown", handler);
        persistence.getApplicationById("unknown", handler);
        persistence.getSourceByUri("http://127.0.0.1:8080/media/none.png", handler);
        // A null URI is rejected with its own message, before any lookup is made.
        persistence.getSourceByUri(null, handler);
        // Four calls give four messages in call order, which also shows that every failure is
        // reported before its call returns.
        assertEquals("TOUR NOT FOUND;APPLICATION NOT FOUND;SOURCE NOT FOUND;SOURCE URI IS NULL;", failures.toString());
    }
}
