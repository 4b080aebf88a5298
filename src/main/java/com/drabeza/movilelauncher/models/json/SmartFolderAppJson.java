/*
 * Identifies one smart-folder app by its package name and activity name. equals and hashCode are
 * both built on these two fields, so duplicate entries collapse in a HashSet.
 */
package com.drabeza.movilelauncher.models.json;

import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * Represents an application entry of a smart folder.
 * </p>
 */
public class SmartFolderAppJson {
    @SerializedName("packageName")
    private String packageName;
    @SerializedName("activityName")
    private String activityName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // The getClass check means an instance never equals an instance of a subclass.
        if (object == null || getClass() != object.getClass()) return false;

        SmartFolderAppJson that = (SmartFolderAppJson) object;

        // A field matches when both values are null or both are equal, so two entries with the
        // same package name and a null activity name are equal.
        return !(packageName != null ? !packageName.equals(that.packageName) : that.packageName != null)
                && !(activityName != null ? !activityName.equals(that.activityName) : that.activityName != null);
    }

    @Override
    public int hashCode() {
        // Uses the 31 multiplier with null counted as 0, so objects that are equal also share a
        // hash code.
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + (activityName != null ? activityName.hashCode() : 0);
        return result;
    }
}
