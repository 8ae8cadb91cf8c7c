package com.zalvivik.dragonking;

/**
 * Started by CrewConfigs and TeamMemberListActivity for a saved crew configuration (extra "crew_config_id").
 */
public class BoatConfigarationEdit extends BoatConfigaration {
}
