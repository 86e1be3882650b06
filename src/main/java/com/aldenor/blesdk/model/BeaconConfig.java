/*
 * Holds one beacon's settings: an identifier, a target string and four Integer RSSI values. Gson's
 * SerializedName maps them from JSON keys such as balise_id and rssi_in. Fluent methods return
 * this for chaining. equals and hashCode compare the identifier and the four RSSI values but not
 * target, while toString prints all six fields.
 */
package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class BeaconConfig {
    /**
     * Filled from the JSON key balise_id rather than from the field name, so the field can be
     * renamed freely but changing the annotation changes which key is read.
     */
    @SerializedName("balise_id")
    private String idBeacon = null;
    /**
     * Without SerializedName, Gson maps this from the key target. It has only a getter and a
     * setter, with no fluent variant.
     */
    private String target = null;

    /**
     * The four RSSI fields are boxed Integers, so a missing JSON key leaves null instead of 0.
     * Callers that unbox them must check for null first.
     */
    @SerializedName("rssi_in")
    private Integer rssiIn = null;
    @SerializedName("rssi_in_count")
    private Integer rssiInCount = null;
    @SerializedName("rssi_out")
    private Integer rssiOut = null;
    @SerializedName("rssi_out_count")
    private Integer rssiOutCount = null;

    public BeaconConfig() {
    }

    /**
     * toString labels this value uuidBeacon.
     */
    public BeaconConfig idBeacon(String idBeacon) {
        this.idBeacon = idBeacon;
        return this;
    }

    public String getIdBeacon() {
        return this.idBeacon;
    }

    public void setIdBeacon(String idBeacon) {
        this.idBeacon = idBeacon;
    }

    public BeaconConfig rssiIn(Integer rssiIn) {
        this.rssiIn = rssiIn;
        return this;
    }

    public Integer getRssiIn() {
        return this.rssiIn;
    }

    public void setRssiIn(Integer rssiIn) {
        this.rssiIn = rssiIn;
    }

    public BeaconConfig rssiInCount(Integer rssiInCount) {
        this.rssiInCount = rssiInCount;
        return this;
    }

    public Integer getRssiInCount() {
        return this.rssiInCount;
    }

    public void setRssiInCount(Integer rssiInCount) {
        this.rssiInCount = rssiInCount;
    }

    public BeaconConfig rssiOut(Integer rssiOut) {
        this.rssiOut = rssiOut;
        return this;
    }

    public Integer getRssiOut() {
        return this.rssiOut;
    }

    public void setRssiOut(Integer rssiOut) {
        this.rssiOut = rssiOut;
    }

    public BeaconConfig rssiOutCount(Integer rssiOutCount) {
        this.rssiOutCount = rssiOutCount;
        return this;
    }

    public Integer getRssiOutCount() {
        return this.rssiOutCount;
    }

    public void setRssiOutCount(Integer rssiOutCount) {
        this.rssiOutCount = rssiOutCount;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Requires an exact class match, then compares idBeacon and the four RSSI values. target is
     * not compared, so two configs that differ only in target are equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            BeaconConfig beaconConfig = (BeaconConfig)o;
            return Objects.equals(this.idBeacon, beaconConfig.idBeacon) && Objects.equals(this.rssiIn, beaconConfig.rssiIn) && Objects.equals(this.rssiInCount, beaconConfig.rssiInCount) && Objects.equals(this.rssiOut, beaconConfig.rssiOut) && Objects.equals(this.rssiOutCount, beaconConfig.rssiOutCount);
        } else {
            return false;
        }
    }

    /**
     * Uses the same five fields as equals and also leaves target out, which keeps equal objects on
     * equal hash codes.
     */
    public int hashCode() {
        return Objects.hash(this.idBeacon, this.rssiIn, this.rssiInCount, this.rssiOut, this.rssiOutCount);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BeaconConfig {\n");
        sb.append("    uuidBeacon: ").append(this.toIndentedString(this.idBeacon)).append("\n");
        sb.append("    target: ").append(this.toIndentedString(this.target)).append("\n");
        sb.append("    rssiIn: ").append(this.toIndentedString(this.rssiIn)).append("\n");
        sb.append("    rssiInCount: ").append(this.toIndentedString(this.rssiInCount)).append("\n");
        sb.append("    rssiOut: ").append(this.toIndentedString(this.rssiOut)).append("\n");
        sb.append("    rssiOutCount: ").append(this.toIndentedString(this.rssiOutCount)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    private String toIndentedString(Object o) {
        return o == null ? "null" : o.toString().replace("\n", "\n    ");
    }
}
