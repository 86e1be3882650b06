package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An area of the project (JSON from the zones endpoint). A zone with a non-empty idParent is a
 * sub-area of that parent; subzones lists the ids of a zone's own sub-areas.
 */
public class Zone {
    @SerializedName("id")
    private String id = null;
    @SerializedName("id_parent")
    private String idParent = null;
    /**
     * Empty by default, and the no-arg constructor keeps it non-null when the key is absent.
     */
    @SerializedName("subzones")
    private List<String> subzones = new ArrayList<>();

    public Zone() {
    }

    public Zone id(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Zone idParent(String idParent) {
        this.idParent = idParent;
        return this;
    }

    public String getIdParent() {
        return this.idParent;
    }

    public void setIdParent(String idParent) {
        this.idParent = idParent;
    }

    public Zone subzones(List<String> subzones) {
        this.subzones = subzones;
        return this;
    }

    public List<String> getSubzones() {
        return this.subzones;
    }

    public void setSubzones(List<String> subzones) {
        this.subzones = subzones;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Zone zone = (Zone)o;
            return Objects.equals(this.id, zone.id) && Objects.equals(this.idParent, zone.idParent) && Objects.equals(this.subzones, zone.subzones);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hash(new Object[]{this.id, this.idParent, this.subzones});
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class Zone {\n");
        sb.append("    id: ").append(this.toIndentedString(this.id)).append("\n");
        sb.append("    idParent: ").append(this.toIndentedString(this.idParent)).append("\n");
        sb.append("    subzones: ").append(this.toIndentedString(this.subzones)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Adds four spaces after each newline of nested output; null prints as "null".
     */
    private String toIndentedString(Object o) {
        return o == null ? "null" : o.toString().replace("\n", "\n    ");
    }
}
