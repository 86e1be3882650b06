/*
 * Holds a trigger record read from JSON, keyed by SerializedName: an id, a version, a zone id, a
 * list of BeaconConfig entries and two Integer beacon-count thresholds. Fluent methods return this
 * for chaining. The beacon list starts empty and is stored and returned by reference, so changes
 * made through the getter or through the list passed in act on this object.
 */
package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SousZoneTrigger {
    /**
     * Read from the key id; toString prints it as uuid.
     */
    @SerializedName("id")
    private String uuid = null;
    /**
     * Gson fills version from the version key, but it has no accessor here and is left out of
     * equals, hashCode and toString. Two triggers that differ only in version therefore compare
     * equal and print identically.
     */
    @SerializedName("version")
    private Integer version = null;
    @SerializedName("id_zone")
    private String idZone = null;
    /**
     * Defaults to an empty ArrayList, which the no-argument constructor keeps when balise_configs
     * is absent from the JSON. addConfigBeaconsItem appends to it.
     */
    @SerializedName("balise_configs")
    private List<BeaconConfig> configBeacons = new ArrayList<>();
    /**
     * Both thresholds are boxed Integers and stay null when their keys are missing, so unboxing an
     * unset one throws NullPointerException.
     */
    @SerializedName("nb_min_beacon_consider_in_range")
    private Integer nbMinBeaconConsiderInRange = null;
    @SerializedName("nb_min_beacon_consider_out_of_range")
    private Integer nbMinBeaconConsiderOutOfRange = null;

    public SousZoneTrigger() {
    }

    public SousZoneTrigger uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public SousZoneTrigger idZone(String idZone) {
        this.idZone = idZone;
        return this;
    }

    public String getIdZone() {
        return this.idZone;
    }

    public void setIdZone(String idZone) {
        this.idZone = idZone;
    }

    /**
     * Keeps the given list by reference. A null argument makes a later addConfigBeaconsItem throw
     * NullPointerException.
     */
    public SousZoneTrigger configBeacons(List<BeaconConfig> configBeacons) {
        this.configBeacons = configBeacons;
        return this;
    }

    public SousZoneTrigger addConfigBeaconsItem(BeaconConfig configBeaconsItem) {
        this.configBeacons.add(configBeaconsItem);
        return this;
    }

    public List<BeaconConfig> getConfigBeacons() {
        return this.configBeacons;
    }

    public void setConfigBeacons(List<BeaconConfig> configBeacons) {
        this.configBeacons = configBeacons;
    }

    public SousZoneTrigger nbMinBeaconConsiderInRange(Integer nbMinBeaconConsiderInRange) {
        this.nbMinBeaconConsiderInRange = nbMinBeaconConsiderInRange;
        return this;
    }

    public Integer getNbMinBeaconConsiderInRange() {
        return this.nbMinBeaconConsiderInRange;
    }

    public void setNbMinBeaconConsiderInRange(Integer nbMinBeaconConsiderInRange) {
        this.nbMinBeaconConsiderInRange = nbMinBeaconConsiderInRange;
    }

    public SousZoneTrigger nbMinBeaconConsiderOutOfRange(Integer nbMinBeaconConsiderOutOfRange) {
        this.nbMinBeaconConsiderOutOfRange = nbMinBeaconConsiderOutOfRange;
        return this;
    }

    public Integer getNbMinBeaconConsiderOutOfRange() {
        return this.nbMinBeaconConsiderOutOfRange;
    }

    public void setNbMinBeaconConsiderOutOfRange(Integer nbMinBeaconConsiderOutOfRange) {
        this.nbMinBeaconConsiderOutOfRange = nbMinBeaconConsiderOutOfRange;
    }

    /**
     * After an exact-class check, compares uuid, idZone, configBeacons and the two thresholds
     * field by field. The list comparison is order-sensitive.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            SousZoneTrigger sousZoneTrigger = (SousZoneTrigger)o;
            return Objects.equals(this.uuid, sousZoneTrigger.uuid) && Objects.equals(this.idZone, sousZoneTrigger.idZone) && Objects.equals(this.configBeacons, sousZoneTrigger.configBeacons) && Objects.equals(this.nbMinBeaconConsiderInRange, sousZoneTrigger.nbMinBeaconConsiderInRange) && Objects.equals(this.nbMinBeaconConsiderOutOfRange, sousZoneTrigger.nbMinBeaconConsiderOutOfRange);
        } else {
            return false;
        }
    }

    /**
     * Hashes the same five fields as equals. Because the list is mutable, adding a BeaconConfig
     * after storing the trigger in a hash-based collection changes its hash.
     */
    public int hashCode() {
        return Objects.hash(this.uuid, this.idZone, this.configBeacons, this.nbMinBeaconConsiderInRange, this.nbMinBeaconConsiderOutOfRange);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class SousZoneTrigger {\n");
        sb.append("    uuid: ").append(this.toIndentedString(this.uuid)).append("\n");
        sb.append("    idZone: ").append(this.toIndentedString(this.idZone)).append("\n");
        sb.append("    configBeacons: ").append(this.toIndentedString(this.configBeacons)).append("\n");
        sb.append("    nbMinBeaconConsiderInRange: ").append(this.toIndentedString(this.nbMinBeaconConsiderInRange)).append("\n");
        sb.append("    nbMinBeaconConsiderOutOfRange: ").append(this.toIndentedString(this.nbMinBeaconConsiderOutOfRange)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    private String toIndentedString(Object o) {
        return o == null ? "null" : o.toString().replace("\n", "\n    ");
    }
}
