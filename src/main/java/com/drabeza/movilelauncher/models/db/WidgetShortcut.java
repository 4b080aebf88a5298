/*
 * Persists one Android app widget placed on the desktop. The Shortcut base supplies the page and
 * position, and this subclass adds the widget id, the provider component, a width and height, and
 * horizontal and vertical spans. The provider ComponentName is kept as its flattened string,
 * because the column holds only text, and it is rebuilt with unflattenFromString when read.
 */
package com.drabeza.movilelauncher.models.db;

import android.content.ComponentName;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Model for widget shortcuts on desktop.
 */
public class WidgetShortcut extends Shortcut implements Serializable {

  /**
   * No constructor takes this value, so it stays 0 until setWidgetId is called.
   */
  @DatabaseField
  private int mWidgetId;

  @DatabaseField
  private String mAppWidgetComponentName;

  @DatabaseField
  private int mWidth;

  @DatabaseField
  private int mHeight;

  @DatabaseField
  private int mSpanX;

  @DatabaseField
  private int mSpanY;

  public WidgetShortcut() {
  }

  /**
   * With a null provider, the stored name stays null and getAppWidgetComponentName later returns
   * null.
   */
  public WidgetShortcut(int pageNumber, int positionX, int positionY, ComponentName provider) {
    super(pageNumber, positionX, positionY);

    // 'provider' may be null.
    if (provider != null) {
      this.mAppWidgetComponentName = provider.flattenToString();
    }

  }

  /**
   * Delegates the position and provider to the four-argument constructor and then adds the spans.
   * The width, height and widget id stay 0 until they are set.
   */
  public WidgetShortcut(int pageNumber, int positionX, int positionY, ComponentName provider,
                        int spanX, int spanY) {
    this(pageNumber, positionX, positionY, provider);

    this.mSpanX = spanX;
    this.mSpanY = spanY;
  }

  public int getWidgetId() {
    return mWidgetId;
  }

  public void setWidgetId(int widgetId) {
    this.mWidgetId = widgetId;
  }

  /**
   * Parses the stored string on each call, so every call returns a new ComponentName object.
   */
  public ComponentName getAppWidgetComponentName() {
    if (mAppWidgetComponentName == null) {
      return null;
    }
    return ComponentName.unflattenFromString(mAppWidgetComponentName);
  }

  /**
   * A null provider is ignored, which keeps the previously stored name instead of clearing it.
   */
  public void setAppWidgetComponentName(ComponentName provider) {
    if (provider != null) {
      this.mAppWidgetComponentName = provider.flattenToString();
    }
  }

  public int getWidth() {
    return mWidth;
  }

  public void setWidth(int width) {
    this.mWidth = width;
  }

  public int getHeight() {
    return mHeight;
  }

  public void setHeight(int height) {
    this.mHeight = height;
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
