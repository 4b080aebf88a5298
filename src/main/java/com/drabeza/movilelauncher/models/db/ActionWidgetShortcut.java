/*
 * Persists one action-widget item on the desktop through ORMLite. The Shortcut base class supplies
 * the generated id, page number and X/Y position. This subclass adds the launch intent kept as a
 * String, a display name, optional custom image bytes, a preview image number and a package name.
 * The full constructor fills the position, intent, name and image, while the package name and
 * preview image stay null and 0 until their setters run.
 */
package com.drabeza.movilelauncher.models.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Model for Action Widge shortcuts on desktop.
 */
public class ActionWidgetShortcut extends Shortcut implements Serializable {

  @DatabaseField
  private String mLauncherIntent;

  @DatabaseField
  private String mName;

  /**
   * Stored as one raw byte-array column, and the getter returns the same array the setter received
   * rather than a copy.
   */
  @DatabaseField(dataType = DataType.BYTE_ARRAY)
  private byte[] mCustomImageBytes;

  @DatabaseField
  private int mPreviewImage;

  @DatabaseField
  private String mPackageName;

  /**
   * ORMLite builds instances with this no-argument constructor when it reads rows, then fills the
   * fields itself.
   */
  public ActionWidgetShortcut() {
  }

  /**
   * @param intent The intent that will run when this shortcut is clicked.
   * @param name   The shortcut name.
   */
  public ActionWidgetShortcut(int pageNumber, int positionX, int positionY, String
      intent, String name, byte[] customImage) {
    super(pageNumber, positionX, positionY);
    mLauncherIntent = intent;
    mName = name;
    mCustomImageBytes = customImage;
  }

  public String getLauncherIntent() {
    return mLauncherIntent;
  }

  public void setLauncherIntent(String launcherIntent) {
    this.mLauncherIntent = launcherIntent;
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    this.mName = name;
  }

  public byte[] getCustomImageBytes() {
    return mCustomImageBytes;
  }

  public void setCustomImageBytes(byte[] customImageBytes) {
    this.mCustomImageBytes = customImageBytes;
  }

  public String getPackageName() {
    return mPackageName;
  }

  public void setPackageName(String packageName) {
    this.mPackageName = packageName;
  }

  public int getPreviewImage() {
    return mPreviewImage;
  }

  public void setPreviewImage(int previewImage) {
    this.mPreviewImage = previewImage;
  }

}
