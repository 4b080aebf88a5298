package com.drabeza.movilelauncher.models.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Base model class for shortcuts on desktop.
 */
public abstract class Shortcut implements Serializable {

  /**
   * Assigned by the database on insert; reads 0 on a shortcut not yet stored.
   */
  @DatabaseField(generatedId = true)
  private int mId;

  /**
   * Indexed, so lookups by page need not scan the whole table.
   */
  @DatabaseField(index = true)
  private int mPageNumber;

  @DatabaseField
  private int mPositionX;

  @DatabaseField
  private int mPositionY;

  public Shortcut() {
  }

  /**
   * Subclasses pass page and position here; the id is left for the database to assign.
   */
  public Shortcut(int pageNumber, int positionX, int positionY) {
    mPageNumber = pageNumber;
    mPositionX = positionX;
    mPositionY = positionY;
  }

  public void setPageNumber(int pageNumber) {
    this.mPageNumber = pageNumber;
  }

  public void setPositionX(int positionX) {
    this.mPositionX = positionX;
  }

  public void setPositionY(int positionY) {
    this.mPositionY = positionY;
  }

  /**
   * The page number where this shortcut is at.
   *
   * @return The page number.
   */
  public int getPageNumber() {
    return mPageNumber;
  }

  /**
   * The horizontal position on the desktop.
   *
   * @return The horizontal position on the desktop.
   */
  public int getPositionX() {
    return mPositionX;
  }

  /**
   * The vertical position on the desktop.
   *
   * @return The vertical position on the desktop.
   */
  public int getPositionY() {
    return mPositionY;
  }

  /**
   * The auto generated data base id.
   *
   * @return The auto generated data base id.
   */
  public int getId() {
    return mId;
  }
}
