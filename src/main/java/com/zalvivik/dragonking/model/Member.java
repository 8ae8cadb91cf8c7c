/*
 * Represents a person in a member list: display fields plus boat position, preferred side, weight,
 * role and membership data. It is a Parcelable, so it can travel between Android components. Each
 * constructor fills a different subset of fields and leaves the others null, except where noted.
 * Equality and hashing use only id, and sort orders a list by title, ignoring case.
 */
package com.zalvivik.dragonking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Member implements Parcelable {
    public final String icon;
    public final String title;
    public final String id;
    public String status;
    /**
     * Written by both setPos and setBoatItemPos; getPos returns prefSide, not this field.
     */
    private String boatItemPos;
    private String prefSide;
    private String weight;
    private String memberId;
    private String roleName;
    private String roleId;
    private String membershipId;
    /**
     * Starts as false; it is parcelled with writeValue, so a null value is carried across as well.
     */
    private Boolean added = false;


    /**
     * Android uses this to rebuild Member objects from a Parcel, through the Parcel constructor.
     */
    public static final Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() {
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    /**
     * The read order must match writeToParcel exactly.
     */
    public Member(Parcel parcel) {
        this.icon = parcel.readString();
        this.title = parcel.readString();
        this.id = parcel.readString();
        this.status = parcel.readString();
        this.prefSide = parcel.readString();
        this.weight = parcel.readString();
        this.memberId = parcel.readString();
        this.boatItemPos = parcel.readString();
        this.membershipId = parcel.readString();
        this.roleName = parcel.readString();
        this.roleId = parcel.readString();
        // readValue here matches the writeValue at the end of writeToParcel, so true, false and
        // null all round-trip.
        this.added = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
    }

    public Member(String icon, String title, String id, String status) {
        this.icon = icon;
        this.title = title;
        this.id = id;
        this.status = status;
    }

    public Member(String icon, String title, String id, String status, String boat) {
        this.icon = icon;
        this.title = title;
        this.id = id;
        this.status = status;
        this.boatItemPos = boat;
    }

    public Member(String icon, String title, String id, String status, String boat, String membershipId) {
        this.icon = icon;
        this.title = title;
        this.id = id;
        this.status = status;
        this.boatItemPos = boat;
        this.membershipId = membershipId;
    }

    /**
     * Sets boatItemPos to "" instead of null; membershipId, roleName and roleId stay null.
     */
    public Member(String icon, String title, String id, String status, String prefSide, String weight, String memberId) {
        this.icon = icon;
        this.title = title;
        this.id = id;
        this.status = status;
        this.prefSide = prefSide;
        this.weight = weight;
        this.memberId = memberId;
        this.boatItemPos = "";
    }

    public Member(String icon, String title, String id, String status, String boat, String membershipId, String roleName, String roleId) {
        this.icon = icon;
        this.title = title;
        this.id = id;
        this.status = status;
        this.boatItemPos = boat;
        this.membershipId = membershipId;
        this.roleId = roleId;
        this.roleName = roleName;
    }

    public Object getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String DrummerSweep(){
        return "";
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getPos() {
        return prefSide;
    }

    public String getWeight() {
        return weight;
    }

    /**
     * Float.parseFloat throws NullPointerException for a null weight and NumberFormatException for
     * non-numeric text.
     */
    public Float getWeightFloat() {
        return Float.parseFloat(weight);
    }

    public String getMemberId() {
        return memberId;
    }

    /**
     * Both the literal text "null" and "" display as "No Id". The field must be non-null, since
     * equals is called on it.
     */
    public String getMembershipId() {
        if(membershipId.equals("null") || membershipId.equals(""))
            return "No Id";
        else
            return membershipId;
    }

    public String getId() {
        return id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAdded(Boolean add){this.added = add;}

    public Boolean getAdded(){return this.added;}

    /**
     * Writes the fields in exactly the order the Parcel constructor reads them; a new field has to
     * go in at the same position in both.
     */
    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeString(title);
        dest.writeString(id);
        dest.writeString(status);
        dest.writeString(prefSide);
        dest.writeString(weight);
        dest.writeString(memberId);
        dest.writeString(boatItemPos);
        dest.writeString(membershipId);
        dest.writeString(roleName);
        dest.writeString(roleId);
        dest.writeValue(added);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setPos(String pos) {
        this.boatItemPos = pos;
    }

    public String getBoatPos() {
        return this.boatItemPos;
    }

    public void setPrefSide(String prefSide) {
        this.prefSide = prefSide;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }


    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setBoatItemPos(String boatItemPos) {
        this.boatItemPos = boatItemPos;
    }

    public String getPrefSide(){
        return prefSide;
    }

    public String getBoatItemPos(){
        return boatItemPos;
    }

    public static Creator<Member> getCREATOR() {
        return CREATOR;
    }

    /**
     * Members are equal when their id strings match, whatever their other fields hold; the other
     * member's id is dereferenced, so it must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof Member)){
            return false;
        }
        Member temp = ((Member)obj);
        return temp.id.equals(this.id);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Sorts the list in place by title, ignoring case; for example "bob" sorts before "Carl". The
     * left title must be non-null, because compareToIgnoreCase is called on it.
     */
    public static void sort(List<Member> memberList) {
        Collections.sort(memberList, new Comparator<Member>() {
            @Override
            public int compare(Member lhs, Member rhs) {
                String t1 = new String();
                String t2 = new String();
                try {
                    t1 = lhs.getTitle();
                    t2 = rhs.getTitle();
                }
                catch (Exception e){
                }
                return t1.compareToIgnoreCase(t2);
            }
        });
    }
}
