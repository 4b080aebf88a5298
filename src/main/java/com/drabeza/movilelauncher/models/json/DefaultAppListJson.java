/*
 * Holds, for each of sixteen categories, a list that Gson fills from the matching json key; the
 * getters hand out those same lists.
 */
package com.drabeza.movilelauncher.models.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The default apps of each category, read from defaultApps.json. Each entry is "package" or
 * "package@activity", in order of preference.
 * </p>
 */
public class DefaultAppListJson {
    /**
     * A category missing from the json stays an empty list.
     */
    @SerializedName("phone")
    private List<String> phone = new ArrayList<>();
    /**
     * The SerializedName keys fix the json names, so a field can be renamed without changing the
     * file.
     */
    @SerializedName("msg")
    private List<String> msg = new ArrayList<>();
    /**
     * Gson keeps these initial lists only when a key is absent; a key given as json null sets the
     * field to null, and its getter then returns null.
     */
    @SerializedName("internet")
    private List<String> internet = new ArrayList<>();
    @SerializedName("camera")
    private List<String> camera = new ArrayList<>();
    @SerializedName("calculator")
    private List<String> calculator = new ArrayList<>();
    @SerializedName("calendar")
    private List<String> calendar = new ArrayList<>();
    @SerializedName("clock")
    private List<String> clock = new ArrayList<>();
    @SerializedName("contacts")
    private List<String> contacts = new ArrayList<>();
    @SerializedName("downloads")
    private List<String> downloads = new ArrayList<>();
    @SerializedName("email")
    private List<String> email = new ArrayList<>();
    @SerializedName("gallery")
    private List<String> gallery = new ArrayList<>();
    @SerializedName("games")
    private List<String> games = new ArrayList<>();
    @SerializedName("music")
    private List<String> music = new ArrayList<>();
    @SerializedName("radio")
    private List<String> radio = new ArrayList<>();
    @SerializedName("settings")
    private List<String> settings = new ArrayList<>();
    /**
     * Entries are kept exactly as read, in file order, which is the order of preference, and
     * duplicates are not removed.
     */
    @SerializedName("videos")
    private List<String> videos = new ArrayList<>();

    /**
     * Returns the held list itself, not a copy, so a caller's changes alter this object.
     */
    public List<String> getPhone() {
        return phone;
    }

    public List<String> getMsg() {
        return msg;
    }

    public List<String> getInternet() {
        return internet;
    }

    public List<String> getCamera() {
        return camera;
    }

    public List<String> getCalculator() {
        return calculator;
    }

    public List<String> getCalendar() {
        return calendar;
    }

    public List<String> getClock() {
        return clock;
    }

    public List<String> getContacts() {
        return contacts;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public List<String> getEmail() {
        return email;
    }

    public List<String> getGallery() {
        return gallery;
    }

    public List<String> getGames() {
        return games;
    }

    public List<String> getMusic() {
        return music;
    }

    public List<String> getRadio() {
        return radio;
    }

    public List<String> getSettings() {
        return settings;
    }

    public List<String> getVideos() {
        return videos;
    }
}
