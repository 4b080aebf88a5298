/*
 * Maps one row of the AppIcon table, linking a required package name and an activity name to an
 * icon file name. The setters return the same object, so a row can be built with chained calls
 * before it is saved.
 */
package com.drabeza.movilelauncher.models.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AppIcon")
public class AppIcon {
  @DatabaseField(generatedId = true) private int mId;

  @DatabaseField(
      canBeNull = false,
      columnName = "packageName") private String mPackageName;

  @DatabaseField(columnName = "activityName", defaultValue = "") private String mActivityName;

  @DatabaseField(columnName = "iconFileName") private String mIconFilename;

  public String getPackageName() {
    return mPackageName;
  }

  public AppIcon setPackageName(String packageName) {
    mPackageName = packageName;
    return this;
  }

  public String getActivityName() {
    return mActivityName;
  }

  public AppIcon setActivityName(String activityName) {
    mActivityName = activityName;
    return this;
  }

  /**
   * Returns an empty string instead of null when no file name has been set, so callers need no
   * null check before using the result.
   */
  public String getIconFilename() {
    return mIconFilename == null ? "" : mIconFilename;
  }

  public AppIcon setIconFilename(String filename) {
    mIconFilename = filename;
    return this;
  }
}
