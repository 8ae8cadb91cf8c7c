/*
 * Describes a team as the team screens list it: coach, gender id, creator, club, name and id,
 * favourite state, boat size, crew configuration and two title parts, plus race distance, age
 * category and boat size as text. Being Serializable, it can be put into a Bundle or Intent as a
 * Serializable extra. Each constructor fills a different subset of fields and leaves the rest at
 * Java defaults.
 */
package com.zalvivik.dragonking.model;

import java.io.Serializable;

public class Team implements Serializable{

    public String coach;
    public String genderId;
    public String teamCreator;
    public String clubId;
    public String teamName;
    public String teamId;
    /**
     * A Boolean object, so it stays null when the team is built with the no-argument constructor.
     */
    public Boolean fav;
    /**
     * In the coach team list, favID is the id of the favourite entry that matched the current user
     * (0 when none did), and boatSize comes from raceboatsize.
     */
    public int favID, boatSize;
    public String racedistance;
    public String raceagecategory;
    /**
     * Text kept apart from the int boatSize; only the race constructor sets it.
     */
    public String raceboatSize;
    public String configId;
    /**
     * Only the thirteen-argument constructor sets this, and it has no getter or setter.
     */
    public String favCoachId;
    public String teamnametitle1;
    public String teamnametitle2;

    /**
     * Leaves every reference field null and favID and boatSize at 0.
     */
    public Team(){

    }

    /**
     * Sets name, gender, the three race fields and fav; teamId, coach and clubId stay null.
     */
    public Team(String teamName, String genderId, String racedistance, String raceagecategory, String raceboatSize, Boolean fav){
        this.teamName = teamName;
        this.genderId = genderId;
        this.racedistance = racedistance;
        this.raceagecategory = raceagecategory;
        this.raceboatSize = raceboatSize;
        this.fav = fav;
    }

    public Team(String coach, String genderId, String teamCreator, String clubId, String teamName, String teamID, Boolean fav){
        this.coach = coach;
        this.genderId = genderId;
        this.teamCreator = teamCreator;
        this.clubId = clubId;
        this.teamName = teamName;
        this.teamId = teamID;
        this.fav = fav;
    }

    /**
     * The coach team list uses this form, passing the favourite id and the userid found while
     * scanning DkFavourites.
     */
    public Team(String coach, String genderId, String teamCreator, String clubId, String teamName, String teamID, int boatsize, int favID, boolean fav, String favCoachId, String crewconfigurationid, String teamnametitle1, String teamnametitle2){
        this.coach = coach;
        this.genderId = genderId;
        this.teamCreator = teamCreator;
        this.clubId = clubId;
        this.teamName = teamName;
        this.teamId = teamID;
        this.fav = fav;
        this.favID = favID;
        this.favCoachId = favCoachId;
        this.boatSize = boatsize;
        this.configId = crewconfigurationid;
        this.teamnametitle1 = teamnametitle1;
        this.teamnametitle2 = teamnametitle2;
    }

    /**
     * Same as the thirteen-argument form but without favCoachId and the two title parts, which
     * stay null.
     */
    public Team(String coach, String genderId, String teamCreator, String clubId, String teamName, String teamID, int boatsize, int favID, boolean fav, String crewconfigurationid){
        this.coach = coach;
        this.genderId = genderId;
        this.teamCreator = teamCreator;
        this.clubId = clubId;
        this.teamName = teamName;
        this.teamId = teamID;
        this.fav = fav;
        this.favID = favID;
        this.boatSize = boatsize;
        this.configId = crewconfigurationid;
    }

    public String getClubId() {
        return clubId;
    }

    public String getTeamCreator() {
        return teamCreator;
    }

    public String getGenderId() {
        return genderId;
    }

    public String getCoach() {
        return coach;
    }

    public String getTeamnametitle1() {
        return teamnametitle1;
    }

    public String getTeamnametitle2() {
        return teamnametitle2;
    }

    public String getConfigId() {
        return configId;
    }

    public int getBoatSize() {
        return boatSize;
    }

    public String getRacedistance(){
        return racedistance;
    }

    public String getRaceagecategory(){
        return raceagecategory;
    }

    public String getRaceboatSize(){
        return raceboatSize;
    }

    public String getTeamName(){return teamName;}

    public String getTeamId(){return teamId;}

    public int getFavID() {
        return favID;
    }

    public Boolean getFav() {
        return fav;
    }

    public void setClubId(String clubId) {
        this.clubId = clubId;
    }

    public void setTeamCreator(String teamCreator) {
        this.teamCreator = teamCreator;
    }

    public void setGenderId(String genderId) {
        this.genderId = genderId;
    }

    public void setCoach(String coach) {
        this.coach = coach;
    }

    public void setTeamnametitle1(String teamnametitle1) {
        this.teamnametitle1 = teamnametitle1;
    }

    public void setTeamnametitle2(String teamnametitle2) {
        this.teamnametitle2 = teamnametitle2;
    }

    public void setFav(Boolean fav) {
        this.fav = fav;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public void setFavID(int favID) {
        this.favID = favID;
    }

    public void setBoatSize(int boatSize) {
        this.boatSize = boatSize;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public void setRacedistance(String racedistance) {
        this.racedistance = racedistance;
    }

    public void setRaceagecategory(String raceagecategory) {
        this.raceagecategory = raceagecategory;
    }

    public void setRaceboatSize(String raceboatSize) {
        this.raceboatSize = raceboatSize;
    }
}
