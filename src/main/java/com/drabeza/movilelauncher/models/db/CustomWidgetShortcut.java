/*
 * Persists one custom widget placed on the desktop. The Shortcut base supplies the page and
 * position, and this subclass adds a package name, a type number and horizontal and vertical
 * spans. The full constructor sets all of them, while the no-argument one leaves them at null and
 * 0 for ORMLite to fill from a row.
 */
package com.drabeza.movilelauncher.models.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class CustomWidgetShortcut extends Shortcut implements Serializable {

  @DatabaseField
  private String mPackageName;

  @DatabaseField
  private int mType;

  @DatabaseField
  private int mSpanX;

  @DatabaseField
  private int mSpanY;

  public CustomWidgetShortcut() {
  }

  public CustomWidgetShortcut(int pageNumber, int positionX, int positionY,
                          String packageName, int type, int spanX, int spanY) {
    super(pageNumber, positionX, positionY);
    mPackageName = packageName;
    mType = type;
    mSpanX = spanX;
    mSpanY = spanY;
  }

  public String getPackageName() {
    return mPackageName;
  }

  public void setPackageName(String packageName) {
    this.mPackageName = packageName;
  }

  public int getType() {
    return mType;
  }

  public void setType(int type) {
    this.mType = type;
  }

  public int getSpanX() {
    return mSpanX;
  }

  public void setSpanX(int spanX) {
    mSpanX = spanX;
  }

  public int getSpanY() {
    return mSpanY;
  }

  public void setSpanY(int spanY) {
    mSpanY = spanY;
  }
}
