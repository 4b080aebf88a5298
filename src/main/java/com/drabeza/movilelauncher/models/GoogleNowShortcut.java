/*
 * Maps rows of a launcher favorites cursor to plain shortcut objects. queryAllFromCursor reads
 * each row's id, title, intent, item type, screen, cell position and container into one object.
 * The type and container integers are compared against the constants declared here.
 */
package com.drabeza.movilelauncher.models;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Now icon.
 */
public class GoogleNowShortcut {

    /**
     * These are values of the itemType column, read into mType. Other values are kept as they are,
     * since no check is made.
     */
    public static final int APP_SHORTCUT_TYPE = 0;

    public static final int FOLDER_TYPE = 2;

    /**
     * The icon is located in the workspace.
     */
    public static final int CONTAINER_DESKTOP = -100;

    /**
     * The icon is located in the hotseat.
     */
    public static final int CONTAINER_DOCK = -101;

    private int mId;
    private String mTitle;
    /**
     * The intent as the cursor's intent column stores it, kept as a string and not parsed.
     */
    private String mIntent;
    private int mType;
    /**
     * Taken from the screen column.
     */
    private int mPageNumber;
    private int mCellX;
    private int mCellY;
    private int mContainer;

    /**
     * Reads from the cursor's current position onward using moveToNext, so a fresh cursor yields
     * every row and an already advanced one skips the rows before. An empty cursor gives an empty
     * list. Rows keep cursor order, and the cursor is left open for the caller.
     */
    public static List<GoogleNowShortcut> queryAllFromCursor(Cursor cursor) {
        List<GoogleNowShortcut> shortcutList = new ArrayList<>();
        GoogleNowShortcut shortcut;

        while (cursor.moveToNext()) {
            shortcut = new GoogleNowShortcut();
            shortcut.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            shortcut.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            shortcut.setIntent(cursor.getString(cursor.getColumnIndex("intent")));
            shortcut.setType(cursor.getInt(cursor.getColumnIndex("itemType")));
            shortcut.setPageNumber(cursor.getInt(cursor.getColumnIndex("screen")));
            shortcut.setCellX(cursor.getInt(cursor.getColumnIndex("cellX")));
            shortcut.setCellY(cursor.getInt(cursor.getColumnIndex("cellY")));
            shortcut.setContainer(cursor.getInt(cursor.getColumnIndex("container")));
            shortcutList.add(shortcut);
        }

        return shortcutList;
    }

    public int getCellX() {
        return mCellX;
    }

    public void setCellX(int cellX) {
        mCellX = cellX;
    }

    public int getCellY() {
        return mCellY;
    }

    public void setCellY(int cellY) {
        mCellY = cellY;
    }

    public int getContainer() {
        return mContainer;
    }

    public void setContainer(int container) {
        mContainer = container;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.mPageNumber = pageNumber;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getIntent() {
        return mIntent;
    }

    public void setIntent(String intentData) {
        this.mIntent = intentData;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

}
