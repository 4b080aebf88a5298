package com.drabeza.movilelauncher.models.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Model for app shortcuts on desktop.
 */
public class AppShortcut extends Shortcut implements Serializable {

  /**
   * Equals the int default, so a shortcut built without a folder id counts as being outside any
   * folder.
   */
  public static final int NO_FOLDER = 0;

  @DatabaseField
  private String mPackageName;

  @DatabaseField
  private String mActivityName;

  @DatabaseField
  private int mFolderId;

  public AppShortcut() {
  }

  /**
   * @param packageName The package name in the Android OS.
   * @param activityName The class name in the Android OS.
   */
  public AppShortcut(int pageNumber, int positionX, int positionY,
                     String packageName, String activityName, int folderId) {
    super(pageNumber, positionX, positionY);
    mPackageName = packageName;
    mActivityName = activityName;
    mFolderId = folderId;
  }

  public void setPackageName(String packageName) {
    mPackageName = packageName;
  }

  public String getPackageName() {
    return mPackageName;
  }

  public String getActivityName() {
    return mActivityName;
  }

  public int getFolderId() {
    return mFolderId;
  }

  public void setFolderId(int folderId) {
    mFolderId = folderId;
  }
}
