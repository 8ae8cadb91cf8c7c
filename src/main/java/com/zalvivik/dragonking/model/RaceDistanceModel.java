package com.zalvivik.dragonking.model;

/**
 * One entry of a race-distance spinner: an id and the text shown for it.
 */
public class RaceDistanceModel {

    private int id;
    private String value;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
