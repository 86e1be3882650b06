/*
 * Drives TriggeringRS against a local ContentServer. Each test gets a fresh copy of the sample
 * triggering data, so changes one test makes through the API never reach the next. Every request
 * goes through call: it passes a listener that stores the response and sets a flag, then blocks on
 * Samples.await until the flag is set. send and list only fix the answer type to JSONObject or
 * JSONArray. The two ids helpers read each object's "id", falling back to "uuid". One finds a
 * single object by that id; the other renders a whole list as "[a, b]", so that asserts check both
 * content and order.
 */
package com.aldenor.orpheodroidui.menu.trigger.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.aldenor.blesdk.model.BadgageTrigger;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.PortailTrigger;
import com.aldenor.blesdk.model.SousZoneTrigger;
import com.aldenor.orpheodroidcontroller.Samples;
import com.android.volley.Response;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import contentserver.ContentServer;

/**
 * The triggering REST client against the content-server stand-in, reached under the API's own host name
 * (stubs/hosts, -Djdk.net.hosts.file) on port 80. Each test serves a copy of the sample triggering data.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggeringRSTest {

    /**
     * Started by serve before each test and stopped by stop after it, so each test has its own
     * server and its own copy of the data.
     */
    private ContentServer server;
    private TriggeringRS api;

    @Before
    public void serve() throws Exception {
        server = TriggeringData.serve();
        api = new TriggeringRS(RuntimeEnvironment.getApplication(), Samples.APPLICATION_ID);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void updatesAndDeletesChangeWhatTheListsGive() throws Exception {
        Gson gson = new Gson();
        // The assertion re-reads the beacon list from the server, so it checks what the server
        // stored rather than any local object.
        send(l -> api.removeConfigPortailsBeacon("B1", l));
        assertFalse(ids(this::beacons, "B1").getJSONObject("configs").has("portails"));

        Beacon b4 = new Beacon();
        b4.setId("B4");
        b4.setUuid("F7826DA6-4FA2-4E98-8024-BC5B71E0893E");
        b4.setMajor(1);
        b4.setMinor(4);
        send(l -> api.updateBeacon(b4, l));
        // B1 is read back from the server through Gson, so the update sends all its stored fields
        // with only the description changed.
        Beacon b1 = gson.fromJson(ids(this::beacons, "B1").toString(), Beacon.class);
        b1.setDescription("moved");
        send(l -> api.updateBeacon(b1, l));
        // A JSON round trip gives b5 its own copy of b4's fields, so setting its id to B5 leaves
        // b4 as it was sent.
        Beacon b5 = gson.fromJson(gson.toJson(b4), Beacon.class);
        b5.setId("B5");
        send(l -> api.replaceBeacon("B2", b5, l));
        send(l -> api.deleteBeacon("B3", l));
        JSONArray beacons = list(this::beacons);
        // The expected order shows that B5 took B2's place, that B3 is gone, and that B4 comes
        // after them. The description of the first entry shows the update of B1 was kept.
        assertEquals("[B1, B5, B4]", ids(beacons));
        assertEquals("moved", beacons.getJSONObject(0).getString("description"));

        BadgageTrigger badge = new BadgageTrigger();
        badge.setUuid("BA2");
        badge.setIdDispositif("D2");
        send(l -> api.updateBadge(badge, l));
        send(l -> api.deleteBadge("BA1", l));
        // After BA2 is written and BA1 deleted, only BA2 is left in the badge list.
        assertEquals("[BA2]", ids(list(api::getBadges)));

        // getPortails already takes a JSONArray listener, so it is passed straight in as a method
        // reference. P1 is read back whole before its zone changes.
        PortailTrigger gate = gson.fromJson(ids(api::getPortails, "P1").toString(), PortailTrigger.class);
        gate.setIdZone("Z2");
        send(l -> api.updatePortail(gate, l));
        // "id_zone" is the JSON field that setIdZone fills.
        assertEquals("Z2", list(api::getPortails).getJSONObject(0).getString("id_zone"));
        send(l -> api.deletePortail("P1", l));
        assertEquals("[]", ids(list(api::getPortails)));

        SousZoneTrigger sub = new SousZoneTrigger();
        sub.setUuid("S2");
        sub.setIdZone("SZ1");
        send(l -> api.updateSousZone(sub, l));
        send(l -> api.deleteSousZone("S1", l));
        assertEquals("[S2]", ids(list(api::getSousZones)));

        // the triggers list, which the boot reads, shows the same
        JSONObject triggers = send(l -> api.getTriggers(null, l));
        // With a null target, getTriggers groups the same data under "badgages", "portails" and
        // "sous_zones", and the lists match the per-type getters above.
        assertEquals("[BA2]", ids(triggers.getJSONArray("badgages")));
        assertEquals("[]", ids(triggers.getJSONArray("portails")));
        assertEquals("[S2]", ids(triggers.getJSONArray("sous_zones")));
    }

    @Test
    public void theTriggersOfATargetLeaveOutTheConfigsOfOthers() throws Exception {
        // A config that binds beacon B2 to the "ios" target only.
        BeaconConfig ios = new BeaconConfig().idBeacon("B2");
        ios.setTarget("ios");
        // BA2 carries only the ios config.
        send(l -> api.updateBadge(new BadgageTrigger().uuid("BA2").configBeacon(ios), l));
        SousZoneTrigger sub = new Gson().fromJson(ids(api::getSousZones, "S1").toString(), SousZoneTrigger.class);
        // S1 keeps its own configs and gets the ios one added.
        send(l -> api.updateSousZone(sub.addConfigBeaconsItem(ios), l));

        // For "android", BA2 drops out because its only config is for ios. The first sub zone
        // keeps one balise config, so the ios one added above is filtered out.
        JSONObject android = send(l -> api.getTriggers("android", l));
        assertEquals("[BA1]", ids(android.getJSONArray("badgages")));
        assertEquals(1, android.getJSONArray("sous_zones").getJSONObject(0).getJSONArray("balise_configs").length());
        // With a null target nothing is filtered, and both badges come back.
        assertEquals("[BA1, BA2]", ids(send(l -> api.getTriggers(null, l)).getJSONArray("badgages")));
    }

    @Test
    public void aRefusedRequestIsToldWithItsCode() throws Exception {
        // BA9 is not in the sample data. The listener is a no-op, and the test waits for the error
        // toast instead.
        api.deleteBadge("BA9", response -> { });
        Samples.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast joins the client method's name and the HTTP status code.
        assertEquals("deleteBadge ERROR\n\nError Code : 404", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Wraps getBeacons as a Consumer, so list and ids can take it like the other getters.
     */
    private void beacons(Response.Listener<JSONArray> listener) {
        api.getBeacons(listener);
    }

    /**
     * Fixes call's type to a JSONObject answer.
     */
    static JSONObject send(Consumer<Response.Listener<JSONObject>> request) throws Exception {
        return call(request);
    }

    /**
     * Fixes call's type to a JSONArray answer.
     */
    static JSONArray list(Consumer<Response.Listener<JSONArray>> request) throws Exception {
        return call(request);
    }

    /** Sends a request and waits for its answer (null for an empty one). */
    private static <T> T call(Consumer<Response.Listener<T>> request) throws Exception {
        // One-element arrays let the listener lambda write results that the enclosing method reads
        // afterwards.
        final Object[] answer = new Object[1];
        final boolean[] done = {false};
        request.accept(response -> {
            answer[0] = response;
            done[0] = true;
        });
        // Returns once the listener has run. An empty answer leaves answer[0] null while done is
        // still true.
        Samples.await(() -> done[0]);
        // The cast is unchecked at run time. T is the listener type that the caller's request
        // accepts.
        @SuppressWarnings("unchecked") T t = (T) answer[0];
        return t;
    }

    /**
     * Lists through the given getter and returns the first object whose id or uuid equals id. If
     * none matches, it throws AssertionError naming the id, which fails the test.
     */
    private static JSONObject ids(Consumer<Response.Listener<JSONArray>> list, String id) throws Exception {
        JSONArray array = list(list);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // optString returns the fallback when "id" is absent, so triggers keyed only by "uuid"
            // match too.
            if (id.equals(object.optString("id", object.optString("uuid")))) return object;
        }
        throw new AssertionError("no " + id);
    }

    /**
     * For objects with ids BA1 and BA2 this gives "[BA1, BA2]", and an empty array gives "[]".
     */
    private static String ids(JSONArray array) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ids.append(i > 0 ? ", " : "").append(object.optString("id", object.optString("uuid")));
        }
        return "[" + ids + "]";
    }
}
