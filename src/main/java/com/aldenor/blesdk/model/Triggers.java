/*
 * Groups three lists of triggers read from the JSON keys badgages, portails and sous_zones. Each
 * list starts empty and can be replaced whole by reference or extended item by item through the
 * add methods. equals, hashCode and toString cover all three lists.
 */
package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Triggers {
    /**
     * Each list defaults to an empty ArrayList, so when a key is missing from the JSON the getter
     * returns an empty list rather than null.
     */
    @SerializedName("badgages")
    private List<BadgageTrigger> badgages = new ArrayList<>();
    @SerializedName("portails")
    private List<PortailTrigger> portails = new ArrayList<>();
    @SerializedName("sous_zones")
    private List<SousZoneTrigger> sousZones = new ArrayList<>();

    public Triggers() {
    }

    /**
     * Replaces the list reference without copying. If null is passed, addBadgagesItem then throws
     * NullPointerException, and the same holds for the portails and sousZones pairs.
     */
    public Triggers badgages(List<BadgageTrigger> badgages) {
        this.badgages = badgages;
        return this;
    }

    public Triggers addBadgagesItem(BadgageTrigger badgagesItem) {
        this.badgages.add(badgagesItem);
        return this;
    }

    public List<BadgageTrigger> getBadgages() {
        return this.badgages;
    }

    public void setBadgages(List<BadgageTrigger> badgages) {
        this.badgages = badgages;
    }

    public Triggers portails(List<PortailTrigger> portails) {
        this.portails = portails;
        return this;
    }

    public Triggers addPortailsItem(PortailTrigger portailsItem) {
        this.portails.add(portailsItem);
        return this;
    }

    public List<PortailTrigger> getPortails() {
        return this.portails;
    }

    public void setPortails(List<PortailTrigger> portails) {
        this.portails = portails;
    }

    public Triggers sousZones(List<SousZoneTrigger> sousZones) {
        this.sousZones = sousZones;
        return this;
    }

    public Triggers addSousZonesItem(SousZoneTrigger sousZonesItem) {
        this.sousZones.add(sousZonesItem);
        return this;
    }

    public List<SousZoneTrigger> getSousZones() {
        return this.sousZones;
    }

    public void setSousZones(List<SousZoneTrigger> sousZones) {
        this.sousZones = sousZones;
    }

    /**
     * Compares the three lists with List.equals, element by element and in order.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Triggers triggers = (Triggers)o;
            return Objects.equals(this.badgages, triggers.badgages) && Objects.equals(this.portails, triggers.portails) && Objects.equals(this.sousZones, triggers.sousZones);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hash(this.badgages, this.portails, this.sousZones);
    }

    /**
     * Nesting adds four spaces per level. A BeaconConfig line indented four spaces in its own
     * output sits at eight inside a PortailTrigger and at twelve here.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class Triggers {\n");
        sb.append("    badgages: ").append(this.toIndentedString(this.badgages)).append("\n");
        sb.append("    portails: ").append(this.toIndentedString(this.portails)).append("\n");
        sb.append("    sousZones: ").append(this.toIndentedString(this.sousZones)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    private String toIndentedString(Object o) {
        return o == null ? "null" : o.toString().replace("\n", "\n    ");
    }
}
