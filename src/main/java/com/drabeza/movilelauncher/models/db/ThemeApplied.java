/*
 * Persists a row with a generated id and a single flag saying whether a theme is currently
 * applied.
 */
package com.drabeza.movilelauncher.models.db;

import com.j256.ormlite.field.DatabaseField;

public class ThemeApplied {

  @DatabaseField(generatedId = true)
  private int mId;

  @DatabaseField
  boolean mIsThemeApplied;

  public boolean isThemeApplied() {
    return mIsThemeApplied;
  }

  public void setThemeApplied(boolean themeApplied) {
    this.mIsThemeApplied = themeApplied;
  }
}
