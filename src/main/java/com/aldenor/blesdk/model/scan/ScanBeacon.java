/*
 * Extends a configured beacon with two run counters, one for consecutive in-range readings and one
 * for consecutive out-of-range readings. It compares them against the in and out counts of its
 * BeaconConfig to decide whether the beacon is in or out of range.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;

public class ScanBeacon extends Beacon{

    private int countIn = 0;
    private int countOut = 0;
    private BeaconConfig config;


    public ScanBeacon(Beacon baseBeacon, BeaconConfig configBeacon){
        this.setConfiguredWithMac(baseBeacon.getConfiguredWithMac());
        this.setDescription(baseBeacon.getDescription());
        this.setMajor(baseBeacon.getMajor());
        this.setMinor(baseBeacon.getMinor());
        this.setModele(baseBeacon.getModele());
        this.setPhotos(baseBeacon.getPhotos());
        this.setPosition(baseBeacon.getPosition());
        this.setRefreshRate(baseBeacon.getRefreshRate());
        this.setTxPowerLevel(baseBeacon.getTxPowerLevel());
        this.setUuid(baseBeacon.getUuid());
        this.setId(baseBeacon.getId());
        // The config is kept only to read its thresholds on every range check.
        this.config = configBeacon;
    }

    /**
     * Counting one side resets the other, so only an unbroken run counts. With an in-count
     * threshold of 3, the readings in, in, out, in leave countIn at 1 and the beacon is not in
     * range.
     */
    public void addCountIn(){
        countIn++;
        countOut=0;
    }

    public void addCountOut(){
        countOut++;
        countIn=0;
    }

    public void clearCount(){
        countIn=0;
        countOut=0;
    }

    public boolean isInRange(){
        if(countIn>=config.getRssiInCount()){
            return true;
        }
        return false;
    }

    /**
     * In range wins, so a beacon is never reported both in and out.
     */
    public boolean isOutOfRange(){
        if(isInRange()){
            return false;
        }
        if(countOut>=config.getRssiOutCount()){
            return true;
        }
        return false;
    }


}
