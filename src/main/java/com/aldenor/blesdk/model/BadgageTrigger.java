/*
 * Holds a trigger record made of two strings and one nested BeaconConfig. Each field has a getter,
 * a setter and a fluent variant that returns this. equals, hashCode and toString all read the same
 * three fields.
 */
package com.aldenor.blesdk.model;

import java.util.Objects;

public class BadgageTrigger {
    private String uuid = null;
    private String idDispositif = null;
    private BeaconConfig configBeacon = null;

    public BadgageTrigger() {
    }

    /**
     * Fluent setter: it stores the value and returns this, so new
     * BadgageTrigger().uuid(a).idDispositif(b) builds an instance in one expression.
     */
    public BadgageTrigger uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public BadgageTrigger idDispositif(String idDispositif) {
        this.idDispositif = idDispositif;
        return this;
    }

    public String getIdDispositif() {
        return this.idDispositif;
    }

    public void setIdDispositif(String idDispositif) {
        this.idDispositif = idDispositif;
    }

    public BadgageTrigger configBeacon(BeaconConfig configBeacon) {
        this.configBeacon = configBeacon;
        return this;
    }

    public BeaconConfig getConfigBeacon() {
        return this.configBeacon;
    }

    public void setConfigBeacon(BeaconConfig configBeacon) {
        this.configBeacon = configBeacon;
    }

    /**
     * Matches only an object of exactly this class, so a subclass instance never matches. All
     * three fields must be equal or both null.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            BadgageTrigger badgageTrigger = (BadgageTrigger)o;
            return Objects.equals(this.uuid, badgageTrigger.uuid) && Objects.equals(this.idDispositif, badgageTrigger.idDispositif) && Objects.equals(this.configBeacon, badgageTrigger.configBeacon);
        } else {
            return false;
        }
    }

    /**
     * Hashes the same three fields that equals compares, so equal triggers give equal hash codes.
     */
    public int hashCode() {
        return Objects.hash(this.uuid, this.idDispositif, this.configBeacon);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BadgageTrigger {\n");
        sb.append("    uuid: ").append(this.toIndentedString(this.uuid)).append("\n");
        sb.append("    idDispositif: ").append(this.toIndentedString(this.idDispositif)).append("\n");
        sb.append("    configBeacon: ").append(this.toIndentedString(this.configBeacon)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Turns null into the text null and shifts every line after the first of a nested multi-line
     * toString four spaces right, so a nested BeaconConfig block lines up under configBeacon.
     */
    private String toIndentedString(Object o) {
        return o == null ? "null" : o.toString().replace("\n", "\n    ");
    }
}
