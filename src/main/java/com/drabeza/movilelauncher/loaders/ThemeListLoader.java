package com.drabeza.movilelauncher.loaders;

import android.content.Context;

import com.contentful.java.cda.CDAArray;
import com.contentful.java.cda.CDAClient;
import com.contentful.java.cda.CDAEntry;
import com.drabeza.movilelauncher.loader.ThemeManager;
import com.drabeza.movilelauncher.models.db.Theme;
import com.drabeza.movilelauncher.util.Log2;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Loads the store's themes from Contentful, newest first. The bundled default theme is not part of
 * the result; the caller appends it. A failed request gives an empty list.
 */
public class ThemeListLoader extends OnceLoader<List<Theme>> {

    /**
     * The delivery API's address, read from the "contentful.endpoint" system property.
     */
    public static final String ENDPOINT = System.getProperty("contentful.endpoint", "http://127.0.0.1:8088/");

    public ThemeListLoader(Context context) {
        super(context);
    }

    @Override
    public List<Theme> loadInBackground() {
        final List<Theme> result = new ArrayList<>();
        try {
            CDAClient client = CDAClient.builder()
                    .setSpace("YOUR_CONTENTFUL_SPACE_ID")
                    .setToken("YOUR_CONTENTFUL_ACCESS_TOKEN")
                    .setEndpoint(ENDPOINT)
                    .build();
            CDAArray array = client.fetch(CDAEntry.class)
                    .where("content_type", "43qpLXEaeQoGqauOCK6eSu")
                    .where("fields.themespace%5Bin%5D", "lamppy")
                    .where("fields.appVersion%5Blte%5D", Integer.toString(23))
                    .where("order", "-sys.updatedAt")
                    .all();
            if (array != null) {
                // The applied theme keeps STATUS_APPLIED, so the store shows it as applied.
                final Theme appliedTheme = ThemeManager.getInstance().getAppliedTheme();
                for (Object item : array.items()) {
                    Theme theme = Theme.createFromCDA((CDAEntry) item);
                    if (appliedTheme != null && appliedTheme.getId().equals(theme.getId())) {
                        theme.setStatus(Theme.STATUS_APPLIED);
                    }
                    result.add(theme);
                }
            }
        } catch (RetrofitError e) {
            Log2.logError("unable to get theme list", e, false);
        }
        return result;
    }
}
