/*
 * Describes a downloadable launcher theme, persisted through ORMLite with its string id as the
 * primary key. A theme is built either through the constructors and setters or by createFromCDA.
 * createFromCDA reads a Contentful CDAEntry for the text fields, the first linked category, up to
 * MAX_SCREENSHOTS screenshot links and a flag that decides the status. mStatus holds either one of
 * the STATUS_ constants or 0, and the screenshot links are stored together as one serialized
 * array.
 */
package com.drabeza.movilelauncher.models.db;

import com.contentful.java.cda.CDAEntry;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Theme {

  /**
   * These are the values kept in mStatus. createFromCDA only ever assigns STATUS_NEW or 0, so the
   * other values can only arrive through setStatus or a stored row.
   */
  public static final int STATUS_NEW = 1;
  public static final int STATUS_APPLIED = 2;
  public static final int STATUS_SELECTED = 3;
  public static final int STATUS_DOWNLOADING = 4;
  public static final int STATUS_STAGE = 5;
  /**
   * This is not a status value: it caps how many numbered screenshot fields createFromCDA tries to
   * read.
   */
  public static final int MAX_SCREENSHOTS = 6;

  /**
   * The primary key is not generated by the database, so it must be set through setId or the
   * themeId field before the row is stored.
   */
  @DatabaseField(canBeNull = false, id = true)
  private String mId;

  @DatabaseField
  private String mName;

  @DatabaseField
  private String mAuthor;

  @DatabaseField
  private int mDownloads;

  @DatabaseField
  private int mVersion;

  @DatabaseField
  private int mStatus;

  @DatabaseField
  private String mCategory;

  @DatabaseField
  private boolean mIsLocal;

  @DatabaseField
  private String mFileUrl;

  @DatabaseField
  private String mShowcaseBackground;

  @DatabaseField
  private String mShowcase;

  /**
   * The whole array is written into a single column as one serialized value rather than one column
   * per link.
   */
  @DatabaseField(dataType = DataType.SERIALIZABLE)
  private String[] mScreenshotsUrl;

  public Theme(String name, String category) {
    this(name);
    mCategory = category;
  }

  public Theme(String name) {
    mName = name;
  }

  public Theme() {
  }

  public int getVersion() {
    return mVersion;
  }

  public void setVersion(int version) {
    mVersion = version;
  }

  public String getId() {
    return mId;
  }

  public void setId(String id) {
    mId = id;
  }

  public int getStatus() {
    return mStatus;
  }

  public void setStatus(int status) {
    mStatus = status;
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getCategory() {
    return mCategory;
  }

  public void setCategory(String category) {
    mCategory = category;
  }


  public String getAuthor() {
    return mAuthor;
  }

  public void setAuthor(String author) {
    mAuthor = author;
  }

  public int getDownloads() {
    return mDownloads;
  }

  public void setDownloads(int downloads) {
    mDownloads = downloads;
  }

  public boolean isLocal() {
    return mIsLocal;
  }

  public void setLocal(boolean local) {
    mIsLocal = local;
  }

  public String[] getScreenshotsUrl() {
    return mScreenshotsUrl;
  }

  /**
   * Stores a copy, so later changes to the caller's array do not alter this theme. A null argument
   * throws NullPointerException at screenshots.length.
   */
  public void setScreenshotsUrl(String[] screenshots) {
    this.mScreenshotsUrl = Arrays.copyOf(screenshots, screenshots.length);
  }

  public String getFileUrl() {
    return mFileUrl;
  }

  public void setFileUrl(String fileUrl) {
    this.mFileUrl = fileUrl;
  }

  public String getShowcaseBackground() {
    return mShowcaseBackground;
  }

  public void setShowcaseBackground(String showcaseBackground) {
    this.mShowcaseBackground = showcaseBackground;
  }

  public String getShowcase() {
    return mShowcase;
  }

  public void setShowcase(String showcase) {
    this.mShowcase = showcase;
  }

  /**
   * The text fields are copied exactly as getField returns them, with no null checks, so an absent
   * field leaves the matching member null.
   */
  public static Theme createFromCDA(CDAEntry entry) {
    Theme theme = new Theme();
    theme.mName = entry.getField("themeName");
    theme.mId = entry.getField("themeId");
    theme.mAuthor = entry.getField("themeAutor");
    theme.mFileUrl = entry.getField("themeFile");
    theme.mShowcaseBackground = entry.getField("themeShowcaseImageBg");
    theme.mShowcase = entry.getField("themeShowcaseImage");

    // Only the first linked category entry is used, and a null or empty list leaves mCategory
    // unset.
    ArrayList<CDAEntry> cat = entry.getField("themeCategory");
    if (cat != null && cat.size() > 0) {
      CDAEntry categoryEntry = cat.get(0);
      theme.mCategory = categoryEntry.getField("themeCategoryName");
    }

    List<String> screenshotsUrl = new ArrayList<>();
    String screenshotUrl;
    // Reads themeScreenshot1 through themeScreenshot6 (MAX_SCREENSHOTS). Missing ones are skipped,
    // so the array holds only those found, with no gaps.
    for (int i = 1; i <= Theme.MAX_SCREENSHOTS; ++i) {
      screenshotUrl = entry.getField("themeScreenshot" + i);

      if (screenshotUrl != null) {
        screenshotsUrl.add(screenshotUrl);
      }
    }

    // Sizing the array to the list first lets toArray fill it in place. When no screenshot is
    // found, the result is an empty array rather than null.
    theme.mScreenshotsUrl = new String[screenshotsUrl.size()];
    screenshotsUrl.toArray(theme.mScreenshotsUrl);

    // A true flag maps to STATUS_NEW, while false and a missing field both give 0, which matches
    // no STATUS_ constant.
    Boolean hasBeenUpdated = entry.getField("new");
    if (hasBeenUpdated != null) {
      theme.mStatus = hasBeenUpdated ? Theme.STATUS_NEW : 0;
    } else {
      theme.mStatus = 0;
    }

    return theme;
  }
}
