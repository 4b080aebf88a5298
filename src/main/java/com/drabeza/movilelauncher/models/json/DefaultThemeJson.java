/*
 * Gson fills these fields from the keys named in SerializedName; the getters only read them back.
 */
package com.drabeza.movilelauncher.models.json;

import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * The bundled default theme, read from defaultTheme.json.
 * </p>
 */
public class DefaultThemeJson {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("category")
    private String category;
    /**
     * A missing "version" key leaves this at 0, the int default.
     */
    @SerializedName("version")
    private int version;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int getVersion() {
        return version;
    }
}
