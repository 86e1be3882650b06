/*
 * Turns BLE scan sightings, each a beacon id with an RSSI value, into Trigger events for badging
 * devices, sub-zones and portails. processBeacon looks the id up in three maps and passes it to
 * one handler per kind. Each handler adds in or out counts to the matching ScanBeacon, then reads
 * its owner's range state; the triggered lists remember what is currently IN, so an entry or exit
 * fires once per crossing. A portail linked to a next portail instead opens a timed window for the
 * pair and picks a winner by averaged RSSI. Debug text goes out as broadcasts, and
 * clearAllTriggered resets sub-zone and portail state and all counts.
 */
package com.aldenor.blesdk.triggering;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.model.scan.ScanBadgage;
import com.aldenor.blesdk.model.scan.ScanBeacon;
import com.aldenor.blesdk.model.scan.ScanPortail;
import com.aldenor.blesdk.model.scan.ScanSousZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Triggering {


    /**
     * Length of a portail pair window. It closes on the first sample that arrives after it, e.g.
     * start at t=1000 and a sample at t=3800 is 2800 ms later, so the pair is decided.
     */
    private final static int TIMEOUT_PASSING_ZONE_CALCULATION_MS = 2700;

    private Context context;

    /**
     * These four fields are replaced by the constructor's arguments. The maps are keyed by beacon
     * id, and several ids may map to the same owner.
     */
    private List<Zone> mZones = new ArrayList<>();
    private HashMap<String,ScanBadgage> mMappingBeaconBadgage  = new HashMap<>();
    private HashMap<String,ScanPortail> mMappingBeaconPortails = new HashMap<>();
    private HashMap<String,ScanSousZone> mMappingBeaconSousZones = new HashMap<>();

    /**
     * Owners whose IN trigger has fired and whose OUT has not yet happened. This stops an owner
     * that stays in range from re-firing on every scan.
     */
    private List<ScanBadgage> badgesTriggered = new ArrayList<>();
    private List<ScanSousZone> sousZonesTriggered = new ArrayList<>();
    private List<ScanPortail> portailsTriggered = new ArrayList<>();

    /**
     * A portail has a key here only while its pair window is open. The value is the window's start
     * time in milliseconds.
     */
    private HashMap<ScanPortail, Long> startPortailProcessCalulation = new HashMap<>();

    /**
     * RSSI samples gathered for each portail during its current window. They are kept after the
     * window closes, until the next window opens.
     */
    private HashMap<ScanPortail, List<RssiTimestamped>> portailRssis = new HashMap<>();

    /**
     * The other portail of the current window, keyed by each portail of the pair.
     */
    private HashMap<ScanPortail, ScanPortail> portailPartners = new HashMap<>();



    /**
     * Keeps the caller's list and maps themselves rather than copies, so later changes the caller
     * makes to them are seen by every lookup.
     */
    public Triggering(Context context,
                      List<Zone> zones,
                      HashMap<String,ScanBadgage> mappingBeaconBadgage,
                      HashMap<String,ScanPortail> mappingBeaconPortails,
                      HashMap<String,ScanSousZone> mappingBeaconSousZones){
        this.context = context;
        mZones = zones;
        mMappingBeaconBadgage = mappingBeaconBadgage;
        mMappingBeaconSousZones = mappingBeaconSousZones;
        mMappingBeaconPortails = mappingBeaconPortails;
    }

    public Trigger processBeacon(String beaconId, int rssi, byte[] scanRecord) {
        try{
            // Lookup order is badge, then portail, then sous-zone, so an id present in several
            // maps is only ever handled as the first kind found. Any exception thrown below is
            // printed and turns into a null trigger.
            ScanBadgage badge = mMappingBeaconBadgage.get(beaconId);
            if(null!=badge) {
                return processBadge(beaconId, badge, rssi);
            }else{
                ScanPortail portail = mMappingBeaconPortails.get(beaconId);
                if(null!=portail) {
                    return processPortail(beaconId, portail, rssi);
                }else{
                    ScanSousZone sousZone = mMappingBeaconSousZones.get(beaconId);
                    if(null!=sousZone) {
                        return processSousZone(beaconId, sousZone, rssi);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return  null;
    }

    /**
     * Yields BADGING_DEVICE when the badge first comes in range. It yields it again while the
     * badge stays in range once RE_ENABLE_BADGING_AFTER_MS has passed since the last badging. It
     * yields DEBADGING_DEVICE when the badge goes out of range, and null otherwise.
     */
    private Trigger processBadge(String beaconId, ScanBadgage sb, int rssi) {
        Trigger trig = null;
        ScanBeacon beacon = null;
        if (sb.scanBeacons != null) {
            // No break, so if several beacons share the id the last one wins.
            for (ScanBeacon s : sb.scanBeacons) {
                if (s.getId().equals(beaconId)) {
                    beacon = s;
                }
            }
        }
        if (beacon != null) {
            if (sb.getConfigBeacon() != null) {
                if (sb.getConfigBeacon().getIdBeacon() != null) {
                    BeaconConfig c = sb.getConfigBeacon();
                    // Counting is skipped when the config names another beacon, but the range
                    // checks below still run on existing counts.
                    if (c.getIdBeacon().equals(beacon.getId())) {
                        // RSSI between the two thresholds changes nothing. E.g. with rssiIn -70
                        // and rssiOut -85, -78 adds no count while -65 adds an in count.
                        if (rssi >= c.getRssiIn()) {
                            beacon.addCountIn();
                        } else if (rssi < c.getRssiOut()) {
                            beacon.addCountOut();
                        }
                    }

                    if(sb.isInRange() && !badgesTriggered.contains(sb)){
                        sendDebugMessage("trigger IN badge "+sb.getIdDispositif());
                        sb.lastBadgingTime = System.currentTimeMillis();
                        badgesTriggered.add(sb);
                        Log.e("DEBUG","1 "+sb.lastBadgingTime);
                        trig = new Trigger(sb.getIdDispositif(), BleScan.ACTION.BADGING_DEVICE.toString());

                    }else if(sb.isInRange() && badgesTriggered.contains(sb) && (System.currentTimeMillis()>sb.lastBadgingTime+ScanBadgage.RE_ENABLE_BADGING_AFTER_MS)){
                        Log.e("DEBUG","2 "+sb.lastBadgingTime);
                        sendDebugMessage("RE trigger IN badge "+sb.getIdDispositif());
                        sb.lastBadgingTime = System.currentTimeMillis();
                        trig = new Trigger(sb.getIdDispositif(), BleScan.ACTION.BADGING_DEVICE.toString());

                    }else if(badgesTriggered.contains(sb) && sb.isOutOfRange()){
                        sendDebugMessage("trigger OUT badge "+sb.getIdDispositif());
                        badgesTriggered.remove(sb);

                        trig = new Trigger(sb.getIdDispositif(), BleScan.ACTION.DEBADGING_DEVICE.toString());
                    }
                }
            }
        }
        return trig;
    }

    /**
     * Unlike badges, every config naming this beacon adds a count, and a sub-zone fires once on
     * entry and once on exit with no re-trigger timer.
     */
    private Trigger processSousZone(String beaconId, ScanSousZone sb, int rssi) {
        Trigger trig = null;
        ScanBeacon beacon = null;
        if (sb.scanBeacons != null) {
            for (ScanBeacon s : sb.scanBeacons) {
                if (s.getId().equals(beaconId)) {
                    beacon = s;
                }
            }
        }
        if (beacon != null) {
            if (sb.getConfigBeacons() != null) {
                if (sb.getConfigBeacons().size()!=0 ) {
                    for(BeaconConfig c:sb.getConfigBeacons()) {
                        if (c.getIdBeacon().equals(beacon.getId())) {
                            if (rssi >= c.getRssiIn()) {
                                beacon.addCountIn();
                            } else if (rssi < c.getRssiOut()) {
                                beacon.addCountOut();
                            }
                        }
                    }

                    if (sb.isInRange() && !sousZonesTriggered.contains(sb)) {
                        sendDebugMessage("trigger IN sousZone " + sb.getIdZone());
                        sousZonesTriggered.add(sb);
                        trig = new Trigger(sb.getIdZone(), BleScan.ACTION.ENTERING_SUBAREA.toString());

                    } else if (sousZonesTriggered.contains(sb) && sb.isOutOfRange()) {
                        sendDebugMessage("trigger OUT sousZone " + sb.getIdZone());
                        sousZonesTriggered.remove(sb);
                        trig = new Trigger(sb.getIdZone(), BleScan.ACTION.LEAVING_SUBAREA.toString());
                    }
                }
            }
        }
        return trig;
    }


    /**
     * Returns a trigger only when a pair window closes, or when an unlinked portail first comes in
     * range. Every other path ends in null.
     */
    private Trigger processPortail(String beaconId, ScanPortail sp, int rssi) {
        ScanBeacon beacon = null;
        if (sp.scanBeacons != null) {
            for (ScanBeacon s : sp.scanBeacons) {
                if (s.getId().equals(beaconId)) {
                    beacon = s;
                }
            }
        }

        if (beacon != null) {
            if (sp.getConfigBeacons() != null) {
                if (sp.getConfigBeacons().size()!=0 ) {

                    for(BeaconConfig c:sp.getConfigBeacons()) {
                        if (c.getIdBeacon().equals(beacon.getId())) {
                            if (rssi >= c.getRssiIn()) {
                                beacon.addCountIn();
                            } else if (rssi < c.getRssiOut()) {
                                beacon.addCountOut();
                            }
                        }
                    }

                    // Matched by uuid ignoring case. If none matches, the portail is handled alone
                    // in the else branch below.
                    ScanPortail nextPortail = getPortailByUUID(sp.getUuidNextPortail());
                    if (nextPortail != null) {
                        // The same sample is also counted against the next portail's configs, so a
                        // beacon listed by both adds two counts.
                        for(BeaconConfig c:nextPortail.getConfigBeacons()) {
                            if (c.getIdBeacon().equals(beacon.getId())) {
                                if (rssi >= c.getRssiIn()) {
                                    beacon.addCountIn();
                                } else if (rssi < c.getRssiOut()) {
                                    beacon.addCountOut();
                                }
                            }
                        }

                        // A window opens only when both portails are in range and neither is
                        // already timing, so each portail is measured in one pair at a time.
                        if(sp.isInRange() && nextPortail.isInRange() && !startPortailProcessCalulation.containsKey(sp)  && !startPortailProcessCalulation.containsKey(nextPortail)) {
                            startPortailProcessCalulation.put(sp, System.currentTimeMillis());
                            startPortailProcessCalulation.put(nextPortail, System.currentTimeMillis());
                            portailPartners.put(sp, nextPortail);
                            portailPartners.put(nextPortail, sp);
                            sendDebugMessage("start calculation for portails " + sp.getIdZone() + " <-> " + nextPortail.getIdZone());
                            // Drops samples from any earlier pair that is no longer timing, so the
                            // averages use only this window and other windows keep theirs.
                            portailRssis.keySet().retainAll(startPortailProcessCalulation.keySet());
                            portailRssis.put(sp, new ArrayList<RssiTimestamped>());
                            portailRssis.put(nextPortail, new ArrayList<RssiTimestamped>());
                        }
                        // Samples are also recorded when only the partner is timing, so the
                        // closing check below can run for either side of the pair.
                        if(startPortailProcessCalulation.containsKey(sp) || startPortailProcessCalulation.containsKey(nextPortail)) {
                            // A timing portail is weighed against its window partner, which in a
                            // chain of portails is not always its next portail.
                            if (startPortailProcessCalulation.containsKey(sp)) {
                                nextPortail = portailPartners.get(sp);
                            }
                            RssiTimestamped rssiTimestamp = new RssiTimestamped(rssi, System.currentTimeMillis());
                            // Samples are stored under the portail the beacon belongs to, so each
                            // side of the pair builds its own list.
                            portailRssis.get(sp).add(rssiTimestamp);
                            sendDebugMessage("RSSI " + rssi + " from " + beacon.getId() + " for " + sp.getIdZone());

                            // Closes when either side's start is older than the timeout, i.e. on
                            // the first sample more than 2700 ms after the window opened.
                            if (!(System.currentTimeMillis() - startPortailProcessCalulation.get(sp) <= TIMEOUT_PASSING_ZONE_CALCULATION_MS) || !(System.currentTimeMillis() - startPortailProcessCalulation.get(nextPortail) <= TIMEOUT_PASSING_ZONE_CALCULATION_MS)) {
                                // calculate average of the 2 portails
                                float average = getAverageRssisPortail(sp);
                                float averageNext = getAverageRssisPortail(nextPortail);

                                // RSSI is negative, so the larger average is the stronger signal.
                                // E.g. a partner at -60 beats sp at -72, and a tie also goes to
                                // the partner.
                                if (averageNext >= average) {
                                    sendDebugMessage("trigger IN nextPortail " + nextPortail.getIdZone());

                                    // Removing both start times frees both portails to open a new
                                    // window on a later sample.
                                    startPortailProcessCalulation.remove(sp);
                                    startPortailProcessCalulation.remove(nextPortail);
                                    sendDebugMessage("End calculation process");
                                    return new Trigger(nextPortail.getIdZone(), BleScan.ACTION.AREA_CHANGE.toString());
                                } else {
                                    sendDebugMessage("trigger IN portail " + sp.getIdZone());
                                    startPortailProcessCalulation.remove(sp);
                                    startPortailProcessCalulation.remove(nextPortail);
                                    sendDebugMessage("End calculation process");
                                    return new Trigger(sp.getIdZone(), BleScan.ACTION.AREA_CHANGE.toString());
                                }
                            }
                        }
                    }else{
                        // Without a next portail the trigger fires once on entry. The kind depends
                        // on getSortie, then on whether the zone has a parent.
                        if(sp.isInRange() && !portailsTriggered.contains(sp)){
                            sendDebugMessage("trigger IN portail "+sp.getIdZone());
                            portailsTriggered.add(sp);
                            if(sp.getSortie()){
                                return new Trigger(sp.getIdZone(), BleScan.ACTION.LEAVING_SUBAREA.toString());
                            } else if(!sp.getSortie()){
                                if(isSousZone(sp.getIdZone())){
                                    return new Trigger(sp.getIdZone(), BleScan.ACTION.ENTERING_SUBAREA.toString());
                                }else{
                                    return new Trigger(sp.getIdZone(), BleScan.ACTION.AREA_CHANGE.toString());
                                }
                            }
                        }else if(portailsTriggered.contains(sp) && sp.isOutOfRange()) {
                            sendDebugMessage("trigger OUT portail " + sp.getIdZone());
                            portailsTriggered.remove(sp);
                        }
                    }
                }
            }
        }
        return  null;
    }

    /**
     * A zone counts as a sub-zone when its entry in mZones has a non-empty parent id. An unknown
     * id gives false.
     */
    private boolean isSousZone(String id) {
        for(Zone z : mZones){
            if(id.equals(z.getId())){
                if((z.getIdParent()!= null) && (z.getIdParent().length()>0)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the zone with id idZone lists lastIDTriggered among its sub-zones, compared
     * ignoring case.
     */
    private boolean isParentOf(String idZone, String lastIDTriggered) {
        for(Zone z : mZones){
            if(idZone.equals(z.getId())){
                for(String id : z.getSubzones()){
                    if(id.equalsIgnoreCase(lastIDTriggered)){
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Sent on the same action filter as the scanner's broadcasts, with the text in the debug
     * extra, for every state change and sample.
     */
    private void sendDebugMessage(String debug){
        Intent debugIntent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        debugIntent.putExtra(BleScan.INTENT_EXTRA_DEBUG_MESSAGE, debug);
        context.sendBroadcast(debugIntent);
    }

    /**
     * Returns the first match in HashMap iteration order, which has no fixed order. A null uuid
     * never matches and gives null.
     */
    private ScanPortail getPortailByUUID(String uuidNextPortail) {
        for (ScanPortail sp : mMappingBeaconPortails.values()){
            if(sp.getUuid().equalsIgnoreCase(uuidNextPortail)){
                return sp;
            }
        }
        return null;
    }

    /**
     * The three clear helpers reset the in and out counts of every beacon of every owner of one
     * kind.
     */
    private void clearCountBadges(){
        for (ScanBadgage s:mMappingBeaconBadgage.values()){
            for (ScanBeacon b : s.scanBeacons){
                b.clearCount();
            }
        }
    }

    private void clearCountSousZones(){
        for (ScanSousZone s:mMappingBeaconSousZones.values()){
            for (ScanBeacon b : s.scanBeacons){
                b.clearCount();
            }
        }
    }

    private void clearCountPortails(){
        for (ScanPortail s:mMappingBeaconPortails.values()){
            for (ScanBeacon b : s.scanBeacons){
                b.clearCount();
            }
        }
    }

    /**
     * One window sample. The timestamp is stored, but averaging reads only rssi.
     */
    private class RssiTimestamped{
        public int rssi;
        public long timestamp;

        public RssiTimestamped(int rssi, long timestamp){
            this.rssi = rssi;
            this.timestamp = timestamp;
        }
    }

    private float getAverageRssisPortail(ScanPortail portail){
        // Reads indices 0 to nb-1. With fewer saved samples, get throws, and processBeacon turns
        // that into a null trigger.
        List<RssiTimestamped> saved =  portailRssis.get(portail);
        float averageRssbeacon = 0;
        int nb = portail.getNbSamplesRssiAverage();
        int weight = nb;
        // weighted pass over the saved rssis, newest index first
        for(int z=nb-1;z>=0;z--){
            float cumul = 0;
            for(int y=0;y<weight;y++){
                // cumul is the sample added weight times, so cumul/weight is that sample's own
                // rssi whatever the weight is.
                cumul+=saved.get(z).rssi;
            }
            averageRssbeacon += (cumul/weight);
            sendDebugMessage("rssi pondered added "+saved.get(z).rssi+" ("+weight+") for "+portail.getIdZone());
            weight--;
        }

        // The result is the plain mean of the first nb samples, e.g. -60, -70, -80 with nb=3 gives
        // -70. With nb 0 the result is NaN, so sp wins the comparison.
        averageRssbeacon = averageRssbeacon/nb;
        sendDebugMessage("averageRssbeacon "+averageRssbeacon+" for "+portail.getIdZone());

        return averageRssbeacon;
    }

    /**
     * id is a device or zone id from the matched owner. action is the string form of a
     * BleScan.ACTION value.
     */
    public class Trigger{
        public String id;
        public String action;

        public Trigger(String id, String action){
            this.id = id;
            this.action = action;
        }
    }

    /**
     * Lets sub-zones and portails fire IN again on their next in-range sample. It also zeroes the
     * counts for all three kinds, so range state is rebuilt from new samples.
     */
    public void clearAllTriggered() {
        sousZonesTriggered.clear();
        portailsTriggered.clear();
        clearCountBadges();
        clearCountPortails();
        clearCountSousZones();
    }
}
