/*
 * Maps one row of the RecentApps table, holding a generated id, a required package name and an
 * activity name. The setters return this so calls can be chained.
 */
package com.drabeza.movilelauncher.models.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drabeza.movilelauncher.models.App;

@DatabaseTable(tableName = "RecentApps")
public class RecentApp {
  @DatabaseField(generatedId = true) private int mId;

  @DatabaseField(
      canBeNull = false,
      columnName = "packageName") private String mPackageName;

  @DatabaseField(columnName = "activityName", defaultValue = "") private String mActivityName;

  public RecentApp() {
    // ORMLite needs a no-arg constructor
  }

  /**
   * Copies both names out of app once, so later changes to app are not reflected in this row.
   */
  public RecentApp(App app) {
    mPackageName = app.getPackageName();
    mActivityName = app.getActivityName();
  }

  public String getPackageName() {
    return mPackageName;
  }

  public RecentApp setPackageName(String packageName) {
    mPackageName = packageName;
    return this;
  }

  public String getActivityName() {
    return mActivityName;
  }

  public RecentApp setActivityName(String activityName) {
    mActivityName = activityName;
    return this;
  }
}
