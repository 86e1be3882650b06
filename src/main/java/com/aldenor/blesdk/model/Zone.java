package com.aldenor.blesdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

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
     * Empty by default, so it stays non-null when the key is absent.
     */
    @SerializedName("subzones")
    private List<String> subzones = new ArrayList<>();

    public String getId() {
        return this.id;
    }

    public String getIdParent() {
        return this.idParent;
    }

    public List<String> getSubzones() {
        return this.subzones;
    }
}
