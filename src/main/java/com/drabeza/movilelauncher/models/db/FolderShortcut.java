package com.drabeza.movilelauncher.models.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Model for folder shortcuts on desktop.
 */
public class FolderShortcut extends Shortcut implements Serializable {

  @DatabaseField
  private String mName;

  /**
   * Not a database field, so rows loaded by ORMLite read 0. Java serialization still carries it
   * because it isn't transient.
   */
  private int mTempId;

  public FolderShortcut() {
  }

  /**
   * @param name The shortcut name.
   */
  public FolderShortcut(int pageNumber, int positionX, int positionY, String name) {
    super(pageNumber, positionX, positionY);
    mName = name;
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    this.mName = name;
  }

  public int getTempId() {
    return mTempId;
  }

  /**
   * Temporary id; not stored in the database.
   */
  public void setTempId(int tempId) {
    mTempId = tempId;
  }
}
