/*
 * Runs on a background thread through OnceLoader; the applied theme's directory path from
 * ThemeManager is joined directly with the file name, and Gson maps the file onto WallpaperJson.
 */
package com.drabeza.movilelauncher.loaders;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.drabeza.movilelauncher.loader.ThemeManager;
import com.drabeza.movilelauncher.models.json.WallpaperJson;
import com.drabeza.movilelauncher.util.Log2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the applied theme's wallpaper description, the "wallpaper.json" file beside its
 * "themeDescriptor.json". Null when the file is missing or malformed.
 */
public class WallpaperLoader extends OnceLoader<WallpaperJson> {

    public WallpaperLoader(Context context) {
        super(context);
    }

    @Override
    public WallpaperJson loadInBackground() {
        WallpaperJson result = null;
        try {
            Reader r = new InputStreamReader(new FileInputStream(
                    ThemeManager.getInstance().getThemeDirPath(getContext()) + "wallpaper.json"));
            // Gson gives null for an empty file, which is then delivered just like a failure.
            result = new Gson().fromJson(r, WallpaperJson.class);
            r.close();
        } catch (IOException e) {
            Log2.logError("Failed to load wallpaper json", e);
        } catch (JsonParseException e) {
            Log2.logError("Malformed wallpaper JSON", e);
        }
        // Null from any failure is delivered as the result, so callers must check it.
        return result;
    }
}
