/*
 * Wraps one badging trigger with the scan beacons whose id matches its single configured beacon.
 * It turns their per-beacon counters into a trigger-level verdict: in range as soon as any one
 * matched beacon is in range, and out of range as soon as any one is out of range.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.BadgageTrigger;
import com.aldenor.blesdk.model.Beacon;

import java.util.ArrayList;
import java.util.List;

public class ScanBadgage extends BadgageTrigger{

    /**
     * 5 * 1000 = 5000 milliseconds.
     */
    public static int RE_ENABLE_BADGING_AFTER_MS = 5*1000;

    public List<ScanBeacon> scanBeacons = new ArrayList<ScanBeacon>();
    public long lastBadgingTime = 0;

    public ScanBadgage(BadgageTrigger baseTrigger, List<Beacon> beacons){
        this.setConfigBeacon(baseTrigger.getConfigBeacon());
        this.setIdDispositif(baseTrigger.getIdDispositif());
        this.setUuid(baseTrigger.getUuid());

        // With no beacon list or no configured beacon, scanBeacons stays empty and both range
        // checks return false.
        if(beacons != null && baseTrigger.getConfigBeacon()!=null) {
            for (Beacon beacon : beacons) {
                if(baseTrigger.getConfigBeacon().getIdBeacon().equals(beacon.getId())){
                    scanBeacons.add(new ScanBeacon(beacon,baseTrigger.getConfigBeacon()));
                }
            }
        }
    }

    public boolean isInRange(){
        int countInRange = 0;
        for(ScanBeacon scanBeacon : scanBeacons){
            if(scanBeacon.isInRange()){
                countInRange++;
            }
        }
        if(countInRange>=1){
            return true;
        }
        return false;
    }

    public boolean isOutOfRange(){
        int countOutRange = 0;
        for(ScanBeacon scanBeacon : scanBeacons){
            if(scanBeacon.isOutOfRange()){
                countOutRange++;
            }
        }
        if(countOutRange>=1){
            return true;
        }
        return false;
    }
}
