/*
 * Holds one beacon's configuration as filled by Gson from the JSON keys named in each
 * @SerializedName, with plain getters and setters plus fluent setters that return this for
 * chaining. photos starts as an empty list and every other field starts null. equals and hashCode
 * both use all eleven fields, so two instances with the same content are equal and hash alike.
 * toString lists each field on its own line, indenting any nested multi-line value.
 */
package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A configured iBeacon of the project (JSON from the balises endpoint). id is what BeaconConfig
 * balise_id refers to; uuid, major and minor identify the scanned iBeacon frame.
 */
public class Beacon {
    @SerializedName("id")
    private String id = null;
    @SerializedName("uuid")
    private String uuid = null;
    /**
     * Boxed Integers stay null when the key is absent, so readers must check for null before
     * unboxing.
     */
    @SerializedName("major")
    private Integer major = null;
    @SerializedName("minor")
    private Integer minor = null;
    /**
     * Boxed like major, so it has three states (true, false, null); unboxing it while null throws
     * NullPointerException.
     */
    @SerializedName("configured_with_mac")
    private Boolean configuredWithMac = null;
    @SerializedName("description")
    private String description = null;
    @SerializedName("modele")
    private String modele = null;
    /**
     * Starts empty, so callers can iterate it without a null check when the key is absent; both
     * setters store the list they are given, not a copy.
     */
    @SerializedName("photos")
    private List<String> photos = new ArrayList<>();
    @SerializedName("position")
    private String position = null;
    /**
     * refreshRate and txPowerLevel are boxed too and follow the same null rule as major.
     */
    @SerializedName("refresh_rate")
    private Integer refreshRate = null;
    @SerializedName("tx_power_level")
    private Integer txPowerLevel = null;

    public Beacon() {
    }

    /**
     * Assigns and returns this, so calls chain as new Beacon().id("b1").uuid(u).major(1); each
     * setX does the same assignment without returning.
     */
    public Beacon id(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Beacon uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Beacon major(Integer major) {
        this.major = major;
        return this;
    }

    public Integer getMajor() {
        return this.major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public Beacon minor(Integer minor) {
        this.minor = minor;
        return this;
    }

    public Integer getMinor() {
        return this.minor;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public Beacon configuredWithMac(Boolean configuredWithMac) {
        this.configuredWithMac = configuredWithMac;
        return this;
    }

    public Boolean getConfiguredWithMac() {
        return this.configuredWithMac;
    }

    public void setConfiguredWithMac(Boolean configuredWithMac) {
        this.configuredWithMac = configuredWithMac;
    }

    public Beacon description(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Beacon modele(String modele) {
        this.modele = modele;
        return this;
    }

    public String getModele() {
        return this.modele;
    }

    public void setModele(String modele) {
        this.modele = modele;
    }

    /**
     * Keeps the caller's list, so later changes to that list show up in this Beacon and in its
     * equals and hashCode.
     */
    public Beacon photos(List<String> photos) {
        this.photos = photos;
        return this;
    }

    public List<String> getPhotos() {
        return this.photos;
    }

    public void setPhotos(List<String> photos) {
        this.photos = photos;
    }

    public Beacon position(String position) {
        this.position = position;
        return this;
    }

    public String getPosition() {
        return this.position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Beacon refreshRate(Integer refreshRate) {
        this.refreshRate = refreshRate;
        return this;
    }

    public Integer getRefreshRate() {
        return this.refreshRate;
    }

    public void setRefreshRate(Integer refreshRate) {
        this.refreshRate = refreshRate;
    }

    public Beacon txPowerLevel(Integer txPowerLevel) {
        this.txPowerLevel = txPowerLevel;
        return this;
    }

    public Integer getTxPowerLevel() {
        return this.txPowerLevel;
    }

    public void setTxPowerLevel(Integer txPowerLevel) {
        this.txPowerLevel = txPowerLevel;
    }

    /**
     * Needs the exact same class (getClass, not instanceof), so an instance of a subclass never
     * equals a plain Beacon.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Beacon beacon = (Beacon)o;
            // Objects.equals treats two nulls as equal, and photos is compared with List.equals,
            // element by element in order.
            return Objects.equals(this.id, beacon.id) && Objects.equals(this.uuid, beacon.uuid) && Objects.equals(this.major, beacon.major) && Objects.equals(this.minor, beacon.minor) && Objects.equals(this.configuredWithMac, beacon.configuredWithMac) && Objects.equals(this.description, beacon.description) && Objects.equals(this.modele, beacon.modele) && Objects.equals(this.photos, beacon.photos) && Objects.equals(this.position, beacon.position) && Objects.equals(this.refreshRate, beacon.refreshRate) && Objects.equals(this.txPowerLevel, beacon.txPowerLevel);
        } else {
            return false;
        }
    }

    /**
     * Uses the same fields as equals, so equal beacons hash alike; changing a field after the
     * Beacon is put in a HashSet or used as a HashMap key changes its hash and the entry may no
     * longer be found.
     */
    public int hashCode() {
        return Objects.hash(this.id, this.uuid, this.major, this.minor, this.configuredWithMac, this.description, this.modele, this.photos, this.position, this.refreshRate, this.txPowerLevel);
    }

    /**
     * With id "b1" and every other field left null, this prints "class Beacon {", then "    id:
     * b1", "    major: null" and so on, one line per field, then "}".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class Beacon {\n");
        sb.append("    id: ").append(this.toIndentedString(this.id)).append("\n");
        sb.append("    uuid: ").append(this.toIndentedString(this.uuid)).append("\n");
        sb.append("    major: ").append(this.toIndentedString(this.major)).append("\n");
        sb.append("    minor: ").append(this.toIndentedString(this.minor)).append("\n");
        sb.append("    configuredWithMac: ").append(this.toIndentedString(this.configuredWithMac)).append("\n");
        sb.append("    description: ").append(this.toIndentedString(this.description)).append("\n");
        sb.append("    modele: ").append(this.toIndentedString(this.modele)).append("\n");
        sb.append("    photos: ").append(this.toIndentedString(this.photos)).append("\n");
        sb.append("    position: ").append(this.toIndentedString(this.position)).append("\n");
        sb.append("    refreshRate: ").append(this.toIndentedString(this.refreshRate)).append("\n");
        sb.append("    txPowerLevel: ").append(this.toIndentedString(this.txPowerLevel)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Adds four spaces after each newline of nested output; null prints as "null".
     */
    private String toIndentedString(Object o) {
        // For example "a\nb" becomes "a\n    b", which lines a nested value up under its field
        // name.
        return o == null ? "null" : o.toString().replace("\n", "\n    ");
    }
}
