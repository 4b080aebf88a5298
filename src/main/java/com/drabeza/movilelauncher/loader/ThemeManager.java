/*
 * Installs and tracks the launcher's visual theme. A theme zip, either a downloaded temp file or
 * the bundled theme.zip asset, is unpacked into a numbered subdirectory of the private theme
 * directory. The number is an install count kept in shared preferences and raised before each
 * unpack, so getThemeDirPath points at the latest extraction. The descriptor and icon theme JSON
 * in that directory are parsed lazily and cached until the next extraction resets them.
 * refreshIconTheme turns the icon theme into AppIcon rows, while saveTheme, setThemeStatus and
 * promoteDownloadedTheme keep the statuses of Theme rows consistent through ORMLite DAOs from
 * DatabaseHelper.
 */
package com.drabeza.movilelauncher.loader;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.drabeza.movilelauncher.database.DatabaseHelper;
import com.drabeza.movilelauncher.models.db.AppIcon;
import com.drabeza.movilelauncher.models.db.Theme;
import com.drabeza.movilelauncher.models.db.ThemeApplied;
import com.drabeza.movilelauncher.models.json.AppIconJson;
import com.drabeza.movilelauncher.models.json.DefaultAppIconsJson;
import com.drabeza.movilelauncher.models.json.DefaultAppListJson;
import com.drabeza.movilelauncher.models.json.DefaultThemeJson;
import com.drabeza.movilelauncher.models.json.IconThemeJson;
import com.drabeza.movilelauncher.models.json.ThemeDescriptorJson;
import com.drabeza.movilelauncher.prefs.ThemeDownloadPreferences;
import com.drabeza.movilelauncher.prefs.WallpaperPreferences;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.drabeza.movilelauncher.util2.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

//singleton class
public final class ThemeManager {
    private static ThemeManager instance = null;

    /**
     * Guards the lazy load and the increment of installCount. Java monitors are reentrant, so
     * incrementInstallCount can call getInstallCount while it holds this lock.
     */
    private static final Object lock = new Object();
    /**
     * Cached parse of iconTheme.json from the current theme directory; null means it has not been
     * loaded yet or was reset by extractTheme.
     */
    private IconThemeJson iconTheme;
    /**
     * Parsed defaultApps.json asset, loaded together with iconTheme and needed by
     * saveDefaultAppIcons.
     */
    private DefaultAppListJson defaultAppList;
    /**
     * In-memory copy of the preference value; null until the first read, after which the
     * preference is not read again.
     */
    private Integer installCount;

    private ThemeManager() {
    }

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }

        return instance;
    }

    /**
     * The count is raised before unzipping so that getThemeDir names a fresh directory; for
     * example, count 3 unpacks into subdirectory 4. Clearing both caches makes the next getter
     * calls parse the new files.
     */
    private void extractTheme(InputStream source, Context context) {
        if (context != null) {
            incrementInstallCount(context);
            AppUtils.unzip(source, getThemeDir(context));
            themeDescriptor = null;
            iconTheme = null;
            Log2.logInfo("Theme applied");
        }
    }

    private Integer getInstallCount(Context context) {
        synchronized (lock) {
            // A missing preference counts as 0.
            if (installCount == null) {
                installCount = context.getSharedPreferences("install_count_shared_preference",
                        Context.MODE_PRIVATE).getInt("installCountPref", 0);
            }
        }

        return installCount;
    }

    private void incrementInstallCount(Context context) {
        synchronized (lock) {
            installCount = getInstallCount(context) + 1;
            // apply() writes the preference asynchronously, but the field is already updated, so
            // reads in this process see the new value at once.
            context.getSharedPreferences("install_count_shared_preference", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("installCountPref", installCount)
                    .apply();
        }
    }

    /**
     * Creates the numbered directory if needed, and returns null when it neither exists nor can be
     * created.
     */
    private File getThemeDir(Context context) {
        File dir = context.getDir("theme", Context.MODE_PRIVATE);
        File theme = new File(dir, getInstallCount(context).toString());

        // oops we failed getting a dir
        if (!theme.exists() && (!theme.mkdir())) {
            theme = null;
        }

        return theme;
    }

    private void clearThemeDir(Context context) {
        if (context != null) {
            File dir = context.getDir("theme", Context.MODE_PRIVATE);
            deleteThemeFiles(dir);
        }
    }

    /**
     * Recurses into directories but deletes only files, so emptied directories, including older
     * numbered theme directories, stay in place.
     */
    private void deleteThemeFiles(File dir) {
        if (dir != null) {
            if (dir.isDirectory()) {
                String[] filenames = dir.list();
                for (String filename : filenames) {
                    deleteThemeFiles(new File(dir, filename));
                }
            } else {
                if (!dir.delete()) {
                    Log2.logDebug("unable to delete theme file" + dir);
                }
            }
        }
    }

    /**
     * Cached descriptor. It stays null when the file is missing or unreadable, and is then read
     * again on the next getThemeDescriptor call.
     */
    private ThemeDescriptorJson themeDescriptor;

    public ThemeDescriptorJson getThemeDescriptor(Context context) {
        if (themeDescriptor == null) {
            loadThemeDescriptor(context);
        }
        return themeDescriptor;
    }

    /**
     * Returns the path with a trailing slash so that file names can be appended directly. Returns
     * an empty string when the context is null or the directory cannot be made.
     */
    public String getThemeDirPath(Context context) {
        String themeDirPath = "";
        if (context != null) {
            File themeDir = getThemeDir(context);
            if (themeDir != null) {
                themeDirPath = themeDir.getAbsolutePath() + "/";
            }
        }
        return themeDirPath;
    }

    /**
     * Reapplies the bundled default theme when no theme is recorded as applied, or when the
     * current theme is the default one and the asset carries a newer version (for example, current
     * version 3 against asset version 4). The returned flag is the decision, so it can be true
     * even if preparing then throws an SQLException, which is only logged.
     */
    public boolean updateDefaultThemeIfNeeded(Context context, ThemeDescriptorJson currentThemeDescriptor) {
        Tracker t = new Tracker("updateDefaultThemeIfNeeded");

        boolean weShouldUpdate = false;
        try {
            ThemeApplied themeApplied = null;
            // Only the first ThemeApplied row is consulted; an empty table counts as no theme
            // applied.
            List<ThemeApplied> themeAppliedList = DatabaseHelper.getInstance().getThemeAppliedDao().queryForAll();
            if (themeAppliedList.size() > 0) {
                themeApplied = themeAppliedList.get(0);
            }
            t.track("load theme applied");
            Theme theme = loadDefaultTheme(context);
            t.track("parse default theme");

            if ((currentThemeDescriptor == null) || (themeApplied == null) || !themeApplied.isThemeApplied()) {
                //no theme at all
                weShouldUpdate = true;
            } else if ((theme != null) && currentThemeDescriptor.getId().equals(theme.getId()) &&
                    (currentThemeDescriptor.getVersion() < theme.getVersion())) {
                //same theme to update is applied
                // and a more recent version of the installed theme is available.
                weShouldUpdate = true;
            }

            // The order matters: preparing may save the default theme with STATUS_STAGE, and
            // promoting then turns STATUS_STAGE into STATUS_APPLIED.
            if (weShouldUpdate) {
                prepareThemeFromDownload(context, theme);
                promoteDownloadedTheme();
            }

        } catch (SQLException e) {
            Log2.logError("failed to extract helper", e);
        }
        // Released once after all DAO work, whether or not an SQLException occurred.
        OpenHelperManager.releaseHelper();

        t.flush();

        return weShouldUpdate;
    }

    /**
     * Both preference flags are reset first. Only the default-theme branch saves a Theme row, as
     * STATUS_STAGE. The downloaded branch unpacks the zip and deletes it, so a later call finds no
     * temp file and falls back to the default theme.
     */
    private void prepareThemeFromDownload(Context context, Theme theme) throws SQLException {
        File tmpFile = new File(context.getDir("temp", Context.MODE_PRIVATE),
                "theme_download.zip");
        ThemeDownloadPreferences.setDownloadCompleted(context, false);
        WallpaperPreferences.setFixedWallpaperSet(context, false);

        if (!tmpFile.exists()) {
            // No downloaded theme is present, so the default theme is used instead
            extractDefaultTheme(context);
            // STATUS_STAGE is the value promoteDownloadedTheme moves to STATUS_APPLIED.
            theme.setStatus(Theme.STATUS_STAGE);
            saveTheme(theme);
        } else {
            extractDownloadedTheme(context, tmpFile);
            if (!tmpFile.delete()) {
                Log2.logDebug("unable to delete theme file");
            }
        }
    }

    private void extractDownloadedTheme(Context context, File tmpFile) {
        Log2.logDebug("extractDownloadedTheme");
        // The whole theme directory is cleared before the new archive is unpacked; clearThemeDir
        // itself ignores a null context.
        clearThemeDir(context);
        if (context != null) {
            try {
                InputStream tmpStream = new FileInputStream(tmpFile);
                extractTheme(tmpStream, context);
            } catch (IOException e) {
                Log2.logError("unable to extract theme", e);
            }
        }
    }

    /**
     * Unpacks the bundled theme.zip asset in the same way, clearing the old theme files first.
     */
    public void extractDefaultTheme(Context context) {
        Log2.logDebug("extractDefaultTheme");
        clearThemeDir(context);
        if (context != null) {
            try {
                AssetManager assetManager = context.getAssets();
                InputStream source = assetManager.open("theme.zip");
                extractTheme(source, context);
            } catch (IOException e) {
                Log2.logError("unable to extract theme", e);
            }
        }
    }

    private void loadThemeDescriptor(Context context) {
        try {
            // Reads from the directory for the current install count; a missing file leaves the
            // cached descriptor as it was.
            File jsonFile = new File(getInstance().getThemeDirPath(context) + "themeDescriptor.json");
            if (jsonFile.exists()) {
                InputStream inputStream = new FileInputStream(jsonFile);
                Reader r = new InputStreamReader(inputStream);
                themeDescriptor = new Gson().fromJson(r, ThemeDescriptorJson.class);
                r.close();
            }
        } catch (IOException e) {
            // Every failure is logged and swallowed, so getThemeDescriptor returns null instead of
            // throwing.
            Log2.logError("Failed to load json", e);
        } catch (JsonSyntaxException e) {
            Log2.logError("Malformed JSON", e);
        } catch (ClassCastException e) {
            Log2.logError("problem loading descriptor", e);
        }
    }

    /**
     * Builds an unsaved Theme marked local from the defaultTheme.json asset. Returns null if the
     * asset cannot be read, in which case the version comparison in updateDefaultThemeIfNeeded is
     * skipped.
     */
    public Theme loadDefaultTheme(Context context) {
        Theme defaultTheme = null;
        Reader r;
        Gson g = new Gson();

        try {
            InputStream inputStream = context.getAssets().open("defaultTheme.json");
            r = new InputStreamReader(inputStream);
            DefaultThemeJson defaultThemeJson = g.fromJson(r, DefaultThemeJson.class);

            defaultTheme = new Theme(defaultThemeJson.getName(), defaultThemeJson.getCategory());
            defaultTheme.setId(defaultThemeJson.getId());
            defaultTheme.setLocal(true);
            defaultTheme.setVersion(defaultThemeJson.getVersion());
            r.close();
        } catch (IOException e) {
            Log2.logError("Error on reading default theme json.");
        }

        return defaultTheme;
    }

    /**
     * Returns null when loading throws an IOException, and tries again on the next call.
     */
    public IconThemeJson getIconTheme(Context context) {
        if (iconTheme == null) {
            try {
                loadIconTheme(context);
            } catch (IOException e) {
                Log2.logError("Loading icon theme failed.", e);
            }
        }

        return iconTheme;
    }

    /**
     * Reads iconTheme.json from the current theme directory and defaultApps.json from the assets;
     * saveDefaultAppIcons needs both.
     */
    private void loadIconTheme(Context context) throws IOException {
        if (iconTheme == null) {
            String themeDir = getThemeDirPath(context);
            InputStream is = new FileInputStream(themeDir + "iconTheme.json");
            Reader r = new InputStreamReader(is);
            Gson g = new Gson();
            iconTheme = g.fromJson(r, IconThemeJson.class);

            InputStream defaultAppsStream = context.getAssets().open("defaultApps.json");
            Reader defaultAppsReader = new InputStreamReader(defaultAppsStream);
            defaultAppList = g.fromJson(defaultAppsReader, DefaultAppListJson.class);
            defaultAppsReader.close();
            r.close();
        }
    }

    /**
     * Rebuilds the AppIcon table: all rows are cleared, default category icons are inserted, then
     * the icon theme's per-package icons, and the theme is marked applied last. Any exception is
     * logged and stops the sequence, so a failure after clearing leaves the table partly filled
     * and the applied flag untouched.
     */
    public void refreshIconTheme(Context context) {
        try {
            if (iconTheme == null || defaultAppList == null) {
                loadIconTheme(context);
            }

            clearAppIcons();
            saveDefaultAppIcons();
            saveIconThemeAppIcons();
            setThemeApplied(true);
        } catch (Exception e) {
            Log2.logError("Loading icon theme failed.", e);
        }
    }

    /**
     * Cleans AppIcon table.
     */
    private void clearAppIcons() throws SQLException {
        TableUtils.clearTable(DatabaseHelper.getInstance().getConnectionSource(), AppIcon.class);
        OpenHelperManager.releaseHelper();
    }

    private void saveIconThemeAppIcons() throws Exception {
        List<AppIconJson> appIconList = iconTheme.getPackageNameAppIcons();
        final List<AppIcon> appIcons = new ArrayList<>();
        StringBuilder sb = new StringBuilder();

        for (AppIconJson appIconJson : appIconList) {
            sb.append(appIconJson.getPackageName());

            // For example, package a.b with activity Main becomes the key a.b@Main; without an
            // activity it stays a.b. addAppIcon later splits the key back apart.
            if (appIconJson.getActivityName() != null && appIconJson.getActivityName().length() > 0) {
                sb.append("@").append(appIconJson.getActivityName());
            }
            addAppIcon(appIcons, sb.toString(), appIconJson.getIcon());
            // Reset so that the next entry's key does not build onto this one.
            sb.delete(0, sb.length());
        }

        saveAppIconBatch(appIcons);
    }

    /**
     * Splits a package@activity key; a key without @ stores an empty activity name.
     */
    private void addAppIcon(List<AppIcon> appIcons, String packageNameActivityName, String iconFilename) {
        String packageName;
        String activityName;

        String[] splittedPackageActName = packageNameActivityName.split("@");

        packageName = splittedPackageActName[0];

        if (splittedPackageActName.length > 1) {
            activityName = splittedPackageActName[1];
        } else {
            activityName = "";
        }

        appIcons.add(new AppIcon().setPackageName(packageName).setActivityName(activityName)
                .setIconFilename(iconFilename));
    }

    private void saveAppIconBatch(final List<AppIcon> appIcons) throws Exception {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        final Dao<AppIcon, Integer> dao = databaseHelper.getAppIconDao();
        // ORMLite's callBatchTasks runs all the inserts together as one batch task.
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (AppIcon appIcon : appIcons) {
                    dao.create(appIcon);
                }
                return null;
            }
        });
        OpenHelperManager.releaseHelper();
    }

    /**
     * Covers 15 fixed categories. For each, every package that defaultApps.json lists under it
     * gets the icon theme's icon for that category, and all rows are written in one batch.
     */
    private void saveDefaultAppIcons() throws Exception {
        DefaultAppIconsJson defaultAppIcons = iconTheme.getDefaultAppIcons();
        List<AppIcon> appIcons = new ArrayList<>();

        addAppIconsForPackages(appIcons, defaultAppList.getCalculator(), defaultAppIcons.getCalculator());
        addAppIconsForPackages(appIcons, defaultAppList.getCalendar(), defaultAppIcons.getCalendar());
        addAppIconsForPackages(appIcons, defaultAppList.getCamera(), defaultAppIcons.getCamera());
        addAppIconsForPackages(appIcons, defaultAppList.getClock(), defaultAppIcons.getClock());
        addAppIconsForPackages(appIcons, defaultAppList.getContacts(), defaultAppIcons.getContacts());
        addAppIconsForPackages(appIcons, defaultAppList.getDownloads(), defaultAppIcons.getDownloads());
        addAppIconsForPackages(appIcons, defaultAppList.getEmail(), defaultAppIcons.getEmail());
        addAppIconsForPackages(appIcons, defaultAppList.getGallery(), defaultAppIcons.getGallery());
        addAppIconsForPackages(appIcons, defaultAppList.getGames(), defaultAppIcons.getGames());
        addAppIconsForPackages(appIcons, defaultAppList.getMsg(), defaultAppIcons.getMsg());
        addAppIconsForPackages(appIcons, defaultAppList.getMusic(), defaultAppIcons.getMusic());
        addAppIconsForPackages(appIcons, defaultAppList.getPhone(), defaultAppIcons.getPhone());
        addAppIconsForPackages(appIcons, defaultAppList.getRadio(), defaultAppIcons.getRadio());
        addAppIconsForPackages(appIcons, defaultAppList.getSettings(), defaultAppIcons.getSettings());
        addAppIconsForPackages(appIcons, defaultAppList.getVideos(), defaultAppIcons.getVideos());
        saveAppIconBatch(appIcons);
    }

    private void addAppIconsForPackages(List<AppIcon> appIconList, List<String> packages, String icon) {
        // Categories whose icon is null or empty add no rows.
        if (!TextUtils.isEmpty(icon)) {
            for (String packageName : packages) {
                addAppIcon(appIconList, packageName, icon);
            }
        }
    }

    /**
     * Updates the flag on the first ThemeApplied row and returns true, or returns false and
     * changes nothing when the table is empty. Clearing the flag also empties the AppIcon table.
     */
    public boolean setThemeApplied(boolean applied) throws SQLException {
        boolean result = false;
        DatabaseHelper helper = DatabaseHelper.getInstance();
        Dao<ThemeApplied, Integer> dao = helper.getThemeAppliedDao();
        List<ThemeApplied> themeAppliedList = dao.queryForAll();
        if (themeAppliedList.size() > 0) {
            ThemeApplied themeApplied = themeAppliedList.get(0);
            themeApplied.setThemeApplied(applied);
            dao.update(themeApplied);
            if (!applied) {
                TableUtils.clearTable(helper.getAppIconDao().getConnectionSource(), AppIcon.class);
            }
            result = true;
        } else {
            OpenHelperManager.releaseHelper();
        }
        return result;
    }

    /**
     * The row with the same id is updated and keeps STATUS_APPLIED (2) if it already had it, unless
     * the incoming status is STATUS_STAGE (5), which promoteDownloadedTheme turns into 2. Every
     * other row with the incoming status is deleted. Example: saving X with status 3 over rows X(2)
     * and Y(3) leaves X at 2 and deletes Y.
     */
    public void saveTheme(Theme theme) throws SQLException {
        // Captured before the loop, so deletions compare against the incoming status even after it
        // is changed to STATUS_APPLIED.
        int status = theme.getStatus();
        DatabaseHelper helper = DatabaseHelper.getInstance();
        try {
            final Dao<Theme, Integer> dao = helper.getThemeDao();
            boolean updated = false;
            for (Theme saved : dao.queryForAll()) {
                if (saved.getId().equals(theme.getId())) {
                    // We don't want to reset the status if theme is in use
                    if (saved.getStatus() == Theme.STATUS_APPLIED && status != Theme.STATUS_STAGE) {
                        theme.setStatus(Theme.STATUS_APPLIED);
                    }
                    // The incoming object replaces the stored row, so all of its fields are
                    // written, not just the status.
                    dao.update(theme);
                    updated = true;
                } else if (saved.getStatus() == status) {
                    dao.delete(saved);
                }
            }
            // A theme whose id matched no row is inserted as new.
            if (!updated) {
                dao.create(theme);
            }
        } finally {
            // Released in finally so that it runs even when a DAO call throws.
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Gives the row with this id the new status and deletes every other row that already holds it.
     * For example, setting B to 2 over A(2) and B(3) deletes A and sets B to 2. An id with no row
     * changes nothing except those deletions.
     */
    public void setThemeStatus(String id, int status) throws SQLException {
        DatabaseHelper helper = DatabaseHelper.getInstance();
        try {
            final Dao<Theme, Integer> dao = helper.getThemeDao();
            for (Theme theme : dao.queryForAll()) {
                if (id.equals(theme.getId())) {
                    theme.setStatus(status);
                    dao.createOrUpdate(theme);
                } else if (status == theme.getStatus()) {
                    dao.delete(theme);
                }
            }
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Every STATUS_STAGE row becomes STATUS_APPLIED, and every row that already was is deleted.
     */
    public void promoteDownloadedTheme() throws SQLException {
        DatabaseHelper helper = DatabaseHelper.getInstance();
        try {
            final Dao<Theme, Integer> dao = helper.getThemeDao();
            // The rows are fetched once before any change, so a row promoted to STATUS_APPLIED in
            // this loop is not then deleted by it; for example, A(2) and B(5) end as B(2) alone.
            for (Theme theme : dao.queryForAll()) {
                if (theme.getStatus() == Theme.STATUS_STAGE) {
                    theme.setStatus(Theme.STATUS_APPLIED);
                    dao.createOrUpdate(theme);
                } else if (theme.getStatus() == Theme.STATUS_APPLIED) {
                    dao.delete(theme);
                }
            }
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns null when no row has STATUS_APPLIED or when the query fails.
     */
    public Theme getAppliedTheme() {
        DatabaseHelper helper = DatabaseHelper.getInstance();
        Theme theme = null;
        try {
            final Dao<Theme, Integer> themeDao = helper.getThemeDao();
            final QueryBuilder<Theme, Integer> themeQueryBuilder = themeDao.queryBuilder();
            final Where<Theme, Integer> themeWhere = themeQueryBuilder.where();
            // Filters on the column named mStatus; queryForFirst returns only one row even if
            // several are applied.
            themeWhere.eq("mStatus", Theme.STATUS_APPLIED);

            theme = themeQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            // a failed query yields no applied theme
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return theme;
    }
}
