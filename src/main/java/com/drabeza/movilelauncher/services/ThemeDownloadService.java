/*
 * Downloads a theme zip into the app's private temp directory and hands it to the theme manager,
 * one download at a time. Static fields record whether a download runs, its URL and a single
 * pending request, so a request made during a download cancels the current one and starts once
 * onHandleIntent unwinds. When only a theme id is given, the URL is first looked up in Contentful.
 * Progress reaches a notification and a shared tracker through a main-thread handler, and the
 * outcome goes out as a local ACTION_DOWNLOAD_RESULT broadcast.
 */
package com.drabeza.movilelauncher.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.contentful.java.cda.CDAArray;
import com.contentful.java.cda.CDAClient;
import com.contentful.java.cda.CDAEntry;
import com.contentful.java.cda.CDAResource;
import com.contentful.java.cda.FetchQuery;
import com.drabeza.movilelauncher.drag.ThemeDownloadProgress;
import com.drabeza.movilelauncher.loader.ThemeManager;
import com.drabeza.movilelauncher.loaders.ThemeListLoader;
import com.drabeza.movilelauncher.models.db.Theme;
import com.drabeza.movilelauncher.prefs.ThemeDownloadPreferences;
import com.drabeza.movilelauncher.util.Analytics;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.themeboxapp.launcher.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.sql.SQLException;

import retrofit.RetrofitError;

public class ThemeDownloadService extends IntentService {

    private static final String TAG = ThemeDownloadService.class.getSimpleName();

    public static final String ACTION_DOWNLOAD = "com.drabeza.action.DOWNLOAD";

    public static final String ACTION_DOWNLOAD_RESULT = "com.drabeza.action.DOWNLOAD_RESULT";

    public static final String EXTRA_THEME_ID = "com.drabeza.extra.THEME_ID";

    public static final String EXTRA_THEME_NAME = "com.drabeza.extra.THEME_NAME";

    public static final String EXTRA_URL = "com.drabeza.extra.URL";

    public static final String EXTRA_RESULT = "com.drabeza.extra.RESULT";

    /**
     * Set by both start methods before the service starts and cleared at the end of
     * onHandleIntent; startDownload reads it to choose between queuing and starting.
     */
    private static boolean downloading;

    /**
     * Volatile because stopService sets it on the caller's thread while the worker's copy loop and
     * the main-thread progress updates read it.
     */
    private static volatile boolean cancelled;

    private static String downloadUrl;

    /**
     * Together with pendingThemeId and pendingThemeName, a single queued request; a later
     * startDownload during the same download overwrites it, so only the newest one runs.
     */
    private static String pendingUrl;

    private static String pendingThemeId;

    private static String pendingThemeName;

    /**
     * Rewritten from each handled intent; themeName is echoed back in the result broadcast.
     */
    private static String themeId;

    private static String themeName;

    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * totalBytes and downloadedBytes are written by the worker and read by updateProgress on the
     * main thread; OkHttp reports -1 for a body of unknown length.
     */
    private long totalBytes;

    private int downloadedBytes;

    private Handler handler;

    private UpdateProgressRunnable progressRunnable;

    private ThemeDownloadProgress progressTracker;

    public ThemeDownloadService() {
        super("ThemeDownloadService");
    }

    /**
     * While a download runs, the request is parked and the current run cancelled; e.g.
     * startDownload(B) during A makes A's copy loop stop, and A's onHandleIntent then starts B
     * after its cleanup.
     */
    public static void startDownload(Context ctx, String url, String themeId, String themeName) {
        if (downloading) {
            pendingUrl = url;
            pendingThemeId = themeId;
            pendingThemeName = themeName;
            stopService(ctx);
        } else {
            startDownloadWithUrl(ctx, url, themeId, themeName);
        }
    }

    /**
     * Sends only the id, so onHandleIntent must fetch the URL; unlike startDownload it does not
     * queue behind a running download.
     */
    public static void startDownloadById(Context ctx, String themeId) {
        Log2.logDebug(TAG, "Starting ThemeDownloadService for: " + themeId);
        downloading = true;
        Intent intent = new Intent(ctx, ThemeDownloadService.class)
                .setAction(ACTION_DOWNLOAD)
                .putExtra(EXTRA_THEME_ID, themeId);
        ctx.startService(intent);
    }

    private static void startDownloadWithUrl(Context ctx, String url, String themeId, String themeName) {
        Log2.logDebug(TAG, "Starting ThemeDownloadService for: " + url);
        downloading = true;
        Intent intent = new Intent(ctx, ThemeDownloadService.class)
                .setAction(ACTION_DOWNLOAD)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_THEME_ID, themeId)
                .putExtra(EXTRA_THEME_NAME, themeName);
        ctx.startService(intent);
    }

    private static void stopService(Context ctx) {
        Log2.logDebug(TAG, "Stopping ThemeDownloadService");
        // This flag is what makes the running copy loop exit and suppresses the failure
        // notification and result broadcast.
        cancelled = true;
        Intent intent = new Intent(ctx, ThemeDownloadService.class);
        ctx.stopService(intent);
    }

    public static synchronized boolean isDownloading() {
        return downloading;
    }

    public static synchronized String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        OkHttpClient client = new OkHttpClient();
        boolean success = false;
        // Bound to the main looper so progress updates and the Glide preload run on the main
        // thread, not on this worker thread.
        handler = new Handler(getMainLooper());
        progressRunnable = new UpdateProgressRunnable(this);
        progressTracker = ThemeDownloadProgress.getInstance();

        // Built before the intent check, so a null intent still ends with the failed notification
        // and a false result broadcast.
        buildNotification();

        if (intent != null) {
            // handle theme download
            downloadUrl = intent.getStringExtra(EXTRA_URL);
            themeId = intent.getStringExtra(EXTRA_THEME_ID);
            themeName = intent.getStringExtra(EXTRA_THEME_NAME);

            try {
                // An id-only intent gets its URL and screenshot from the fetched theme; an unknown
                // id raises IllegalArgumentException, caught below as a failed download.
                if (downloadUrl == null && themeId != null) {
                    // get the theme download URL from Contentful
                    Theme selectedTheme = fetchTheme();
                    if (selectedTheme != null) {
                        downloadUrl = AppUtils.fillPlaceholder(selectedTheme.getFileUrl(), AppUtils.getDesignVersion());
                        ThemeDownloadPreferences.setDownloadThemeName(this, selectedTheme.getName());

                        String[] screenShotUrls = selectedTheme.getScreenshotsUrl();
                        if (screenShotUrls != null) {
                            // Only the first screenshot is preloaded, at two thirds of 310x550 in
                            // integer math: 206x366 pixels.
                            final String downloadedThemeScreenshotUrl = AppUtils.fillPlaceholder(screenShotUrls[0], AppUtils.getDesignVersion());
                            // Glide starts requests on the main thread only.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Glide.with(ThemeDownloadService.this)
                                            .load(downloadedThemeScreenshotUrl)
                                            .preload(310 * 2 / 3, 550 * 2 / 3);
                                }
                            });
                            ThemeDownloadPreferences.setDownloadThemeScreenshotUrl(this, downloadedThemeScreenshotUrl);
                        }
                    } else {
                        throw new IllegalArgumentException("Specific theme not found. " + themeId);
                    }
                }

                Request request = new Request.Builder()
                        .url(downloadUrl)
                        .tag(downloadUrl)
                        .build();

                Call call = client.newCall(request);

                final Response response = call.execute();

                // Any status other than 200 becomes an IOException and is reported as a failed
                // download.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseBody responseBody = response.body();

                    File tempDir = getDir("temp", Context.MODE_PRIVATE);
                    File file;

                    // Fixed name, so each download overwrites the previous file; the debug
                    // receiver writes to the same path.
                    file = new File(tempDir, "theme_download.zip");

                    InputStream input = responseBody.byteStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
                    FileOutputStream outputStream = new FileOutputStream(file);

                    byte[] buffer = new byte[1024];
                    int curr;
                    downloadedBytes = 0;
                    totalBytes = responseBody.contentLength();

                    Log2.logDebug("Starting theme download");

                    // schedule the periodic progress updates
                    handler.postDelayed(progressRunnable, 1000L);
                    // cancelled is checked before each 1 KB read, so a cancel stops the copy
                    // within one read; the partial file is deleted below.
                    while ((!cancelled) && (curr = bufferedInputStream.read(buffer)) != -1) {
                        downloadedBytes += curr;
                        outputStream.write(buffer, 0, curr);
                    }

                    outputStream.flush();
                    outputStream.close();

                    if (cancelled) {
                        // Resets the byte count and posts one last update so the notification and
                        // tracker show zero; updateProgress won't reschedule because cancelled is
                        // set.
                        client.cancel(downloadUrl);

                        if (file.exists()) {
                            if (file.delete()) {
                                Log2.logDebug("Cancelled theme download, removing them file");
                            }
                        }

                        downloadedBytes = 0;
                        handler.post(progressRunnable);
                    } else {
                        // The theme is marked as staged first; success reflects only
                        // setThemeApplied's return value.
                        ThemeManager.getInstance().setThemeStatus(themeId, Theme.STATUS_STAGE);
                        success = ThemeManager.getInstance().setThemeApplied(false);
                        ThemeDownloadPreferences.setDownloadCompleted(getApplicationContext(), true);
                    }

                    bufferedInputStream.close();
                    responseBody.close();

                    Log2.logDebug("Total: " + totalBytes);
                } else {
                    throw new IOException("Unexpected code " + response.toString());
                }
            } catch (IOException e) {
                Log2.logError("Download theme failed.", e, false);
                success = false;
            } catch (SQLException e) {
                Log2.logError("Unable to clear theme.", e);
                success = false;
            } catch (IllegalArgumentException e) {
                Log2.logError("Illegal URL.", e, false);
                success = false;
            }
        }

        // Drops any pending progress post so it can't overwrite the final success or failure state
        // of notification 1.
        handler.removeCallbacks(progressRunnable);

        if (success) {
            notificationManager.cancel(1);
            Analytics.logEvent("Theme install success");
        } else if (!cancelled) {
            notificationBuilder
                    .setProgress(0, 0, false)
                    .setContentText(getString(R.string.theme_download_failed))
                    .setOngoing(false);
            notificationManager.notify(1, notificationBuilder.build());
            Analytics.logEvent("Theme install failed");
        }

        if (!cancelled) {
            // download is completed, send a broadcast
            Log2.logDebug(TAG, "Sending theme download result broadcast");

            Intent i = new Intent(ACTION_DOWNLOAD_RESULT)
                    .putExtra(EXTRA_THEME_NAME, themeName)
                    .putExtra(EXTRA_RESULT, success);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }

        // cancelled must be false before the pending request starts, or that run's copy loop would
        // stop at once; startDownloadWithUrl sets downloading again.
        downloadUrl = null;
        downloading = false;
        cancelled = false;

        if (!TextUtils.isEmpty(pendingUrl)) {
            Log2.logDebug(TAG, "Has pending them download. Starting ThemeDownloadService again");
            startDownloadWithUrl(this, pendingUrl, pendingThemeId, pendingThemeName);
            pendingUrl = null;
            pendingThemeId = null;
            pendingThemeName = null;
        }
    }

    /**
     * Queries Contentful for entries of the theme content type, filtered by theme space, the
     * requested id and an app version ceiling, newest first; returns the first whose parsed id
     * equals themeId, else null, including after a RetrofitError.
     */
    private Theme fetchTheme() {
        Theme theme = null;
        try {
            CDAClient client = CDAClient.builder()
                    .setSpace("YOUR_CONTENTFUL_SPACE_ID")
                    .setToken("YOUR_CONTENTFUL_ACCESS_TOKEN")
                    .setEndpoint(ThemeListLoader.ENDPOINT)
                    .build();
            FetchQuery<CDAEntry> themeQuery = client.fetch(CDAEntry.class)
                    .where("content_type", "43qpLXEaeQoGqauOCK6eSu")
                    .where("fields.themespace%5Bin%5D", "lamppy")
                    .where("fields.themeId%5Bin%5D", themeId)
                    .where("fields.appVersion%5Blte%5D", Integer.toString(23))
                    .where("order", "-sys.updatedAt");
            CDAArray array = themeQuery.all();
            if (array != null) {
                // only an entry with the id is returned; with none, null
                for (CDAResource item : array.items()) {
                    theme = Theme.createFromCDA((CDAEntry) item);
                    if (themeId.equals(theme.getId())) {
                        return theme;
                    }
                }
            }
        } catch (RetrofitError e) {
            Log2.logError("unable to get theme info", e, false);
        }

        return null;
    }

    /**
     * Runs on the main thread through UpdateProgressRunnable and reposts itself every second while
     * a download is active; e.g. 500,000 of 2,000,000 bytes shows a quarter-full bar.
     */
    private synchronized void updateProgress() {
        notificationBuilder.setProgress((int) totalBytes, downloadedBytes, false);
        notificationManager.notify(1, notificationBuilder.build());
        progressTracker.updateProgress((int) totalBytes, downloadedBytes);
        if (downloading && !cancelled) {
            handler.postDelayed(progressRunnable, 1000L);
        }
    }

    private void buildNotification() {
        // Ongoing while downloading; the failure path turns that off so the user can dismiss it.
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.ic_notification_clear_all)
                .setContentTitle(getString(R.string.title_download_theme))
                .setContentText(getString(R.string.notification_content))
                .setTicker(getString(R.string.starting_theme_download))
                .setOngoing(true);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Holds the service weakly so a runnable still queued on the main handler doesn't keep a
     * destroyed service in memory; once it is collected, run does nothing.
     */
    private static class UpdateProgressRunnable implements Runnable {
        private final WeakReference<ThemeDownloadService> serviceRef;

        public UpdateProgressRunnable(ThemeDownloadService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void run() {
            ThemeDownloadService service = serviceRef.get();
            if (service != null) {
                service.updateProgress();
            }
        }
    }
}
