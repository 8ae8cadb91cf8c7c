/*
 * Holds one team member's icon, name, id and status, plus a position and a selection flag. Icon,
 * name and id are fixed at construction, while status, position and selection can change through
 * setters; the flag is read with isSelected and changed with setIsSelected.
 */
package com.zalvivik.dragonking.model;

public class TeamMember{
    public final String icon;
    public final String name;
    public final String id;
    public String status;
    private boolean isSelected;
    private String memberPosition;

    public TeamMember(String icon, String name, String id, String status, String memberPosition, boolean isSelected) {
        this.icon = icon;
        this.name = name;
        this.id = id;
        this.status = status;
        this.memberPosition = memberPosition;
        this.isSelected = isSelected;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMemberPosition() {
        return memberPosition;
    }

    public void setMemberPosition(String memberPosition) {
        this.memberPosition = memberPosition;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
