/*
 * Keeps a named list of apps and a filtered view of it. filter fills a second list with the apps
 * whose lowercased label contains the text, and getApps returns whichever list is current until
 * clearFilter switches back.
 */
package com.drabeza.movilelauncher.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Représente un group d'application
 */
public class AppGroup {
    private String mName;
    private final List<App> mApps;
    private List<App> mCurrentAppList;
    private final List<App> mFilteredApps;

    public AppGroup(String name) {
        this(name, new ArrayList<App>());
    }

    /**
     * The given list is stored as is, so later changes the caller makes to it show up in the
     * group.
     */
    public AppGroup(String name, List<App> applications) {
        mName = name;
        mApps = applications;
        mCurrentAppList = mApps;
        mFilteredApps = new ArrayList<>();
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public List<App> getApps() {
        return mCurrentAppList;
    }

    public void addApp(App app) {
        mApps.add(app);
    }

    /**
     * Only the label is lowercased, so a filter containing capitals matches nothing. Every app
     * needs a non-null label. Apps added after this call stay out of the view until filter runs
     * again.
     */
    public void filter(String filter) {
        mFilteredApps.clear();
        for (App app : mApps) {
            if(app.getLabel().toLowerCase().contains(filter)) {
                mFilteredApps.add(app);
            }
        }

        mCurrentAppList = mFilteredApps;
    }

    public void clearFilter() {
        mCurrentAppList = mApps;
        mFilteredApps.clear();
    }

    public boolean isEmpty() {
        return mCurrentAppList.isEmpty();
    }
}
