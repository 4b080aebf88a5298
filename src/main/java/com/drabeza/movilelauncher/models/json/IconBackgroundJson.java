package com.drabeza.movilelauncher.models.json;

/**
 * <p>
 * Defines the background image resource of the icons and the inset
 * size of the icon drawn on top of it.
 * </p>
 */
public final class IconBackgroundJson {
    /**
     * Stays 0 until set. No range is enforced here.
     */
    private float insetIconSize;
    private String imageResource;

    public String getImageResource() {
        return imageResource;
    }

    public void setImageResource(String imageResource) {
        this.imageResource = imageResource;
    }

    public float getInsetIconSize() {
        return insetIconSize;
    }

    public void setInsetIconSize(float insetIconSize) {
        this.insetIconSize = insetIconSize;
    }
}
