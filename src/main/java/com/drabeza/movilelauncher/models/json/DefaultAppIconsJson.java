/*
 * Holds fifteen independent string fields, one per default application role such as phone, camera
 * or msg, each with a plain getter and setter and no logic in between. Nothing is derived or
 * validated, and a field stays null until its setter runs or a mapper fills it. No field carries a
 * SerializedName, so a reflective JSON mapper such as Gson matches each key to the field name
 * exactly, and renaming a field changes the key it expects.
 */
package com.drabeza.movilelauncher.models.json;

/**
 * <p>
 * Defines the mapping of icon drawables to default application icons.
 * </p>
 */
public final class DefaultAppIconsJson {
    /**
     * Setting one role never affects another, and a role that is never set reads back as null, so
     * each caller has to handle a missing entry for that role on its own.
     */
    private String phone;
    private String music;
    private String settings;
    private String games;
    private String calendar;
    private String calculator;
    private String contacts;
    private String clock;
    private String downloads;
    private String email;
    private String gallery;
    private String videos;
    private String camera;
    private String radio;
    private String msg;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMusic() {
        return music;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public String getGames() {
        return games;
    }

    public void setGames(String games) {
        this.games = games;
    }

    public String getCalendar() {
        return calendar;
    }

    public void setCalendar(String calendar) {
        this.calendar = calendar;
    }

    public String getCalculator() {
        return calculator;
    }

    public void setCalculator(String calculator) {
        this.calculator = calculator;
    }

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public String getClock() {
        return clock;
    }

    public void setClock(String clock) {
        this.clock = clock;
    }

    public String getDownloads() {
        return downloads;
    }

    public void setDownloads(String downloads) {
        this.downloads = downloads;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGallery() {
        return gallery;
    }

    public void setGallery(String gallery) {
        this.gallery = gallery;
    }

    public String getVideos() {
        return videos;
    }

    public void setVideos(String videos) {
        this.videos = videos;
    }

    public String getCamera() {
        return camera;
    }

    public void setCamera(String camera) {
        this.camera = camera;
    }

    public String getRadio() {
        return radio;
    }

    public void setRadio(String radio) {
        this.radio = radio;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
