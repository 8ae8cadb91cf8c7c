/*
 * Holds one crew configuration's id and name with the team and race ids it was created with; only
 * the id and name have getters.
 */
package com.zalvivik.dragonking.model;

public class CrewConfig {

    String ConfigName;
    String ConfigId;
    String teamId;
    String raceId;

    /**
     * Takes the id before the name, the reverse of the order the fields are declared in.
     */
    public CrewConfig(String ConfigId, String ConfigName, String teamId, String raceId) {
        this.ConfigName = ConfigName;
        this.teamId = teamId;
        this.raceId = raceId;
        this.ConfigId = ConfigId;
    }

    public String getConfigId() {
        return ConfigId;
    }

    public String getConfigName() {
        return ConfigName;
    }

}
