/*
 * Holds a trigger record read from JSON: ids, a version, the id of the next record, a list of
 * BeaconConfig entries, three Integer thresholds and a sortie flag. SerializedName fixes each
 * field's JSON key, so a field name can differ from its key, as uuid comes from id. The list
 * starts empty and is shared with callers rather than copied. Adding through addConfigBeaconsItem
 * or through the getter's result therefore changes this object, and with it equals and hashCode.
 */
package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PortailTrigger {
    /**
     * Read from the key id, not uuid; toString still labels it uuid.
     */
    @SerializedName("id")
    private String uuid = null;
    /**
     * This class gives version no getter, setter or fluent method. Gson writes it reflectively
     * from the version key, and equals, hashCode and toString all read it.
     */
    @SerializedName("version")
    private Integer version = null;
    @SerializedName("id_zone")
    private String idZone = null;
    @SerializedName("id_next_portail")
    private String uuidNextPortail = null;
    /**
     * Starts as an empty ArrayList. Gson uses the no-argument constructor, so a JSON object
     * without balise_configs keeps this empty list instead of null.
     */
    @SerializedName("balise_configs")
    private List<BeaconConfig> configBeacons = new ArrayList<>();
    @SerializedName("nb_min_beacon_consider_in_range")
    private Integer nbMinBeaconConsiderInRange = null;
    @SerializedName("nb_min_beacon_consider_out_of_range")
    private Integer nbMinBeaconConsiderOutOfRange = null;
    @SerializedName("nb_samples_rssi_average")
    private Integer nbSamplesRssiAverage = null;
    /**
     * Boxed Boolean that is null when the sortie key is absent, so unboxing it in a condition
     * throws NullPointerException unless it is checked first.
     */
    @SerializedName("sortie")
    private Boolean sortie = null;

    public PortailTrigger() {
    }

    public PortailTrigger uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public PortailTrigger idZone(String idZone) {
        this.idZone = idZone;
        return this;
    }

    public String getIdZone() {
        return this.idZone;
    }

    public void setIdZone(String idZone) {
        this.idZone = idZone;
    }

    public PortailTrigger uuidNextPortail(String uuidNextPortail) {
        this.uuidNextPortail = uuidNextPortail;
        return this;
    }

    public String getUuidNextPortail() {
        return this.uuidNextPortail;
    }

    public void setUuidNextPortail(String uuidNextPortail) {
        this.uuidNextPortail = uuidNextPortail;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show up here.
     * Passing null or an unmodifiable list makes addConfigBeaconsItem throw.
     */
    public PortailTrigger configBeacons(List<BeaconConfig> configBeacons) {
        this.configBeacons = configBeacons;
        return this;
    }

    /**
     * Appends to whatever list is currently held. That is the initial empty ArrayList unless
     * configBeacons or setConfigBeacons replaced it.
     */
    public PortailTrigger addConfigBeaconsItem(BeaconConfig configBeaconsItem) {
        this.configBeacons.add(configBeaconsItem);
        return this;
    }

    /**
     * Returns the live list. Mutating it while this object sits in a HashSet or serves as a
     * HashMap key changes its hashCode and can make it unfindable.
     */
    public List<BeaconConfig> getConfigBeacons() {
        return this.configBeacons;
    }

    public void setConfigBeacons(List<BeaconConfig> configBeacons) {
        this.configBeacons = configBeacons;
    }

    public PortailTrigger nbMinBeaconConsiderInRange(Integer nbMinBeaconConsiderInRange) {
        this.nbMinBeaconConsiderInRange = nbMinBeaconConsiderInRange;
        return this;
    }

    public Integer getNbMinBeaconConsiderInRange() {
        return this.nbMinBeaconConsiderInRange;
    }

    public void setNbMinBeaconConsiderInRange(Integer nbMinBeaconConsiderInRange) {
        this.nbMinBeaconConsiderInRange = nbMinBeaconConsiderInRange;
    }

    public PortailTrigger nbMinBeaconConsiderOutOfRange(Integer nbMinBeaconConsiderOutOfRange) {
        this.nbMinBeaconConsiderOutOfRange = nbMinBeaconConsiderOutOfRange;
        return this;
    }

    public Integer getNbMinBeaconConsiderOutOfRange() {
        return this.nbMinBeaconConsiderOutOfRange;
    }

    public void setNbMinBeaconConsiderOutOfRange(Integer nbMinBeaconConsiderOutOfRange) {
        this.nbMinBeaconConsiderOutOfRange = nbMinBeaconConsiderOutOfRange;
    }

    public PortailTrigger nbSamplesRssiAverage(Integer nbSamplesRssiAverage) {
        this.nbSamplesRssiAverage = nbSamplesRssiAverage;
        return this;
    }

    public Integer getNbSamplesRssiAverage() {
        return this.nbSamplesRssiAverage;
    }

    public void setNbSamplesRssiAverage(Integer nbSamplesRssiAverage) {
        this.nbSamplesRssiAverage = nbSamplesRssiAverage;
    }

    public PortailTrigger sortie(Boolean sortie) {
        this.sortie = sortie;
        return this;
    }

    public Boolean getSortie() {
        return this.sortie;
    }

    public void setSortie(Boolean sortie) {
        this.sortie = sortie;
    }

    /**
     * After an exact-class check, compares all nine fields, version included. The list comparison
     * uses List.equals, so the order of the beacon configs matters.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            PortailTrigger portailTrigger = (PortailTrigger)o;
            return Objects.equals(this.uuid, portailTrigger.uuid) && Objects.equals(this.version, portailTrigger.version) && Objects.equals(this.idZone, portailTrigger.idZone) && Objects.equals(this.uuidNextPortail, portailTrigger.uuidNextPortail) && Objects.equals(this.configBeacons, portailTrigger.configBeacons) && Objects.equals(this.nbMinBeaconConsiderInRange, portailTrigger.nbMinBeaconConsiderInRange) && Objects.equals(this.nbMinBeaconConsiderOutOfRange, portailTrigger.nbMinBeaconConsiderOutOfRange) && Objects.equals(this.nbSamplesRssiAverage, portailTrigger.nbSamplesRssiAverage) && Objects.equals(this.sortie, portailTrigger.sortie);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hash(this.uuid, this.version, this.idZone, this.uuidNextPortail, this.configBeacons, this.nbMinBeaconConsiderInRange, this.nbMinBeaconConsiderOutOfRange, this.nbSamplesRssiAverage, this.sortie);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class PortailTrigger {\n");
        sb.append("    uuid: ").append(this.toIndentedString(this.uuid)).append("\n");
        sb.append("    version: ").append(this.toIndentedString(this.version)).append("\n");
        sb.append("    idZone: ").append(this.toIndentedString(this.idZone)).append("\n");
        sb.append("    uuidNextPortail: ").append(this.toIndentedString(this.uuidNextPortail)).append("\n");
        // toIndentedString shifts each BeaconConfig in the list another four spaces, so its line
        // of four spaces plus rssiIn: 5 appears here with eight spaces.
        sb.append("    configBeacons: ").append(this.toIndentedString(this.configBeacons)).append("\n");
        sb.append("    nbMinBeaconConsiderInRange: ").append(this.toIndentedString(this.nbMinBeaconConsiderInRange)).append("\n");
        sb.append("    nbMinBeaconConsiderOutOfRange: ").append(this.toIndentedString(this.nbMinBeaconConsiderOutOfRange)).append("\n");
        sb.append("    nbSamplesRssiAverage: ").append(this.toIndentedString(this.nbSamplesRssiAverage)).append("\n");
        sb.append("    sortie: ").append(this.toIndentedString(this.sortie)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    private String toIndentedString(Object o) {
        return o == null ? "null" : o.toString().replace("\n", "\n    ");
    }
}
