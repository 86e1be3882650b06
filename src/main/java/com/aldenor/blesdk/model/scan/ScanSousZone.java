/*
 * Pairs a sub-zone trigger with ScanBeacon wrappers for its configured beacons. It judges sub-zone
 * presence by how many wrappers are in range or out of range, compared with the trigger's minimum
 * counts.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.SousZoneTrigger;

import java.util.ArrayList;
import java.util.List;

public class ScanSousZone extends SousZoneTrigger{

    public List<ScanBeacon> scanBeacons = new ArrayList<ScanBeacon>();

    public ScanSousZone(SousZoneTrigger baseTrigger,List<Beacon> beacons){
        this.setConfigBeacons(baseTrigger.getConfigBeacons());
        this.setIdZone(baseTrigger.getIdZone());
        this.setNbMinBeaconConsiderInRange(baseTrigger.getNbMinBeaconConsiderInRange());
        this.setNbMinBeaconConsiderOutOfRange(baseTrigger.getNbMinBeaconConsiderOutOfRange());
        this.setUuid(baseTrigger.getUuid());

        // Every beacon-and-config pair with equal ids yields its own ScanBeacon. With no beacon
        // list or no configs, the list stays empty and the counts stay at zero.
        if(beacons != null && baseTrigger.getConfigBeacons()!=null) {
            for (Beacon beacon : beacons) {
                for (BeaconConfig config: baseTrigger.getConfigBeacons()) {
                    if(config.getIdBeacon().equals(beacon.getId())){
                        scanBeacons.add(new ScanBeacon(beacon,config));
                    }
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
        // Example: with a minimum of 2, one beacon in range gives false and two give true.
        if(countInRange >= this.getNbMinBeaconConsiderInRange()){
            return true;
        }
        return false;
    }

    public boolean isOutOfRange(){
        // In range takes priority: the sub-zone is reported out of range only when too few beacons
        // are in range, so the two checks never both return true.
        if(isInRange()){
            return false;
        }
        int countOutRange = 0;
        for(ScanBeacon scanBeacon : scanBeacons){
            if(scanBeacon.isOutOfRange()){
                countOutRange++;
            }
        }
        if(countOutRange >= this.getNbMinBeaconConsiderOutOfRange()){
            return true;
        }
        return false;
    }
}
