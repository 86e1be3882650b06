/*
 * Pairs a portal trigger with ScanBeacon wrappers for its configured beacons. It decides portal
 * presence by counting how many wrappers report in range or out of range and comparing that with
 * the trigger's minimum beacon counts. The two checks are independent, so both can hold at once
 * when some beacons are in range and others are out.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.PortailTrigger;

import java.util.ArrayList;
import java.util.List;

public class ScanPortail extends PortailTrigger{

    public List<ScanBeacon> scanBeacons = new ArrayList<ScanBeacon>();

    public ScanPortail(PortailTrigger baseTrigger, List<Beacon> beacons){
        this.setConfigBeacons(baseTrigger.getConfigBeacons());
        this.setIdZone(baseTrigger.getIdZone());
        this.setNbMinBeaconConsiderInRange(baseTrigger.getNbMinBeaconConsiderInRange());
        this.setNbMinBeaconConsiderOutOfRange(baseTrigger.getNbMinBeaconConsiderOutOfRange());
        this.setNbSamplesRssiAverage(baseTrigger.getNbSamplesRssiAverage());
        this.setSortie(baseTrigger.getSortie());
        this.setUuid(baseTrigger.getUuid());
        this.setUuidNextPortail(baseTrigger.getUuidNextPortail());


        // One ScanBeacon is added per beacon-and-config pair with equal ids, so a beacon listed in
        // two configs is counted twice. With no beacon list or no configs, the list stays empty.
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
        // Example: with a minimum of 2 and three beacons, two of them in range, this returns true.
        // A minimum of 0 returns true even with no beacons.
        if(countInRange >= this.getNbMinBeaconConsiderInRange()){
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
        // The out-of-range count ignores how many beacons are in range.
        if(countOutRange >= this.getNbMinBeaconConsiderOutOfRange()){
            return true;
        }
        return false;
    }


}
