/*
 * Holds a grid item's drawable and label together with a preferred side and weight, plus an item
 * id and an image resource set after construction. The constructor is package-private, so only
 * classes in the model package can create a Player.
 */
package com.zalvivik.dragonking.model;

import android.graphics.drawable.Drawable;
import android.widget.GridView;

public class Player {
    Drawable ItemDrawable;
    String ItemString;
    private int m_nItemId;
    private int m_nImgRes;
    private String prefSide;
    private String weight;
    public GridView mGrid;

    Player(Drawable _ItemDrawable, String _ItemString, String pos, String weight) {
        ItemDrawable = _ItemDrawable;
        ItemString = _ItemString;
        prefSide = pos;
        this.weight = weight;
    }

    public int getImageRes() {
        return m_nImgRes;
    }

    public void setImageRes(int _nImgRes) {
        m_nImgRes = _nImgRes;
    }

    public String getName() {
        return ItemString;
    }

    public int getItemId() {
        return m_nItemId;
    }

    public void setItemId(int _nItemId) {
        m_nItemId = _nItemId;
    }
}
