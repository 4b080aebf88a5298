/*
 * Runs ORMLite create-or-update and delete calls for one entity type away from the calling thread.
 * Each public method queues a task on one executor that every instance shares, so tasks from all
 * instances run one at a time, in the order they were submitted. A task gets the DAO through the
 * shared database helper and performs the write. It then releases the helper once, whether the
 * write succeeded or threw. Callers get no result, and a SQLException is only logged.
 */
package com.drabeza.movilelauncher.database;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.drabeza.movilelauncher.models.db.ActionWidgetShortcut;
import com.drabeza.movilelauncher.models.db.AppIcon;
import com.drabeza.movilelauncher.models.db.AppShortcut;
import com.drabeza.movilelauncher.models.db.CustomWidgetShortcut;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.drabeza.movilelauncher.models.db.RecentApp;
import com.drabeza.movilelauncher.models.db.ThemeApplied;
import com.drabeza.movilelauncher.models.db.WidgetShortcut;
import com.drabeza.movilelauncher.util.Log2;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class responsible to execute Dao operations in a background thread.
 *
 * Currently only support create (and update) and delete operations.
 *
 * @param <T> Entity class
 */
public class DaoExecutor<T> {

    /**
     * The entity type this executor writes. getDao matches it by exact class equality, so a
     * subclass of a mapped entity finds no branch.
     */
    private final Class<T> entityClass;

    /**
     * Static and single-threaded, so every DaoExecutor shares it and no two queued writes ever run
     * at the same time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public DaoExecutor(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * Maps the entity class to the helper's matching cached DAO getter. Types without a branch,
     * Theme among them, make it throw, so the queued task logs the error and writes nothing.
     */
    @SuppressWarnings("unchecked")
    private Dao<T, Integer> getDao() throws SQLException {
        Dao<T, Integer> dao;
        // getInstance raises the helper's use count through OpenHelperManager. Each task balances
        // that with exactly one releaseHelper call, on the success path or in the catch block.
        // This also happens when no branch below matches.
        DatabaseHelper helper = DatabaseHelper.getInstance();

        if (entityClass.equals(AppShortcut.class)) {
            dao = (Dao<T, Integer>) helper.getAppShortcutDao();
        } else if (entityClass.equals(FolderShortcut.class)) {
            dao = (Dao<T, Integer>) helper.getFolderShortcutDao();
        } else if (entityClass.equals(ThemeApplied.class)) {
            dao = (Dao<T, Integer>) helper.getThemeAppliedDao();
        } else if (entityClass.equals(AppIcon.class)) {
            dao = (Dao<T, Integer>) helper.getAppIconDao();
        } else if (entityClass.equals(RecentApp.class)) {
            dao = (Dao<T, Integer>) helper.getRecentAppDao();
        } else if (entityClass.equals(WidgetShortcut.class)) {
            dao = (Dao<T, Integer>) helper.getWidgetShortcutDao();
        } else if (entityClass.equals(ActionWidgetShortcut.class)) {
            dao = (Dao<T, Integer>) helper.getActionWidgetShortcutDao();
        } else if (entityClass.equals(CustomWidgetShortcut.class)) {
            dao = (Dao<T, Integer>) helper.getCustomWidgetShortcutDao();
        } else {
            throw new SQLException("Could not create Dao!");
        }

        return dao;
    }

    public void saveAll(final List<T> items) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Dao<T, Integer> dao = getDao();

                    if (dao != null) {
                        // Items are written one by one, with no transaction around them. If item
                        // three of five throws, items one and two stay saved and items four and
                        // five are skipped.
                        for (T item : items) {
                            dao.createOrUpdate(item);
                        }
                    }

                    // Close connection
                    OpenHelperManager.releaseHelper();

                } catch (SQLException e) {
                    Log2.logError("Database execution exception. " + e.getLocalizedMessage());
                    OpenHelperManager.releaseHelper();
                }
            }
        });
    }

    public void save(final T entity) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Dao<T, Integer> dao = getDao();

                    if (dao != null) {
                        // createOrUpdate inserts when no row exists for the entity's id and
                        // updates the row otherwise.
                        dao.createOrUpdate(entity);
                    }

                    // Close connection
                    OpenHelperManager.releaseHelper();

                } catch (SQLException e) {
                    Log2.logError("Database execution exception. " + e.getLocalizedMessage());
                    OpenHelperManager.releaseHelper();
                }
            }
        });
    }

    public void delete(final T entity) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Dao<T, Integer> dao = getDao();

                    if (dao != null) {
                        dao.delete(entity);
                    }

                    // Close connection
                    OpenHelperManager.releaseHelper();

                } catch (SQLException e) {
                    Log2.logError("Database execution exception. " + e.getLocalizedMessage());
                    OpenHelperManager.releaseHelper();
                }
            }
        });
    }

}
