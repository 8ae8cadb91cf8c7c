/*
 * Holds a race's name with its team and race ids; getId returns raceId, not teamId.
 */
package com.zalvivik.dragonking.model;

public class Race {

    public String RaceName;
    public String teamId;
    public String raceId;

    public Race(String RaceName, String teamId, String raceId) {
        this.RaceName = RaceName;
        this.teamId = teamId;
        this.raceId = raceId;
    }

    public String getName() {
        return RaceName;
    }

    public String getId() {
        return raceId;
    }
}
