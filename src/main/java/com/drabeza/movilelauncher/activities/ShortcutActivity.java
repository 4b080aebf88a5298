/*
 * Base activity for screens that pick widgets and shortcuts. It ties itself to WidgetHostManager
 * from onCreate to onDestroy, starts and stops host listening in onResume and onPause, and keeps
 * the request codes of launched pickers mapped to their Shortcut objects. A successful result is
 * stored in onActivityResult and handed to WidgetHostManager only in the next onResume, after
 * listening has restarted; any other result sends the host back home instead. The map and the
 * action widget shortcut survive recreation through the saved instance state under fixed keys.
 * Subclasses implement three abstract callbacks: a failed bind, a bound widget and a chosen
 * shortcut.
 */
package com.drabeza.movilelauncher.activities;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.drabeza.movilelauncher.exceptions.HostNotRegisteredException;
import com.drabeza.movilelauncher.models.db.ActionWidgetShortcut;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.models.db.WidgetShortcut;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.widget.WidgetHostManager;

import java.util.HashMap;

public abstract class ShortcutActivity extends FragmentActivity {

    /**
     * Maps a request code to the Shortcut waiting for that request's result; putShortcut fills it
     * and takeShortcut drains it.
     */
    private HashMap<Integer, Shortcut> shortcuts;
    private ActionWidgetShortcut actionWidgetShortcut;
    /**
     * Holds a successful result until onResume; null means nothing is pending, and
     * pendingRequestCode goes back to -1 along with it.
     */
    private Intent pendingIntent = null;
    private int pendingRequestCode = -1;

    public abstract void onWidgetBindFailed();

    public abstract void onWidgetBound(int appWidgetId, AppWidgetProviderInfo appWidget, WidgetShortcut shortcut);

    public abstract void onShortcutSelected(Intent data, ActionWidgetShortcut shortcut);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WidgetHostManager.attach(this);

        // On recreation the map is read back from the bundle written in onSaveInstanceState, so
        // pickers started before a configuration change can still be matched to their shortcuts.
        if (savedInstanceState != null) {
            shortcuts = (HashMap<Integer, Shortcut>) savedInstanceState.getSerializable("registering_params_tag");
            actionWidgetShortcut = (ActionWidgetShortcut) savedInstanceState.getSerializable("registering_custom_widget_param_tag");
        } else {
            shortcuts = new HashMap<>();
        }
    }

    @Override
    protected void onDestroy() {
        WidgetHostManager.detach(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is deferred; any other code, including a cancelled picker, sends the host
        // home at once and leaves nothing pending.
        if (RESULT_OK == resultCode) {
            pendingRequestCode = requestCode;
            pendingIntent = data;
        } else {
            try {
                WidgetHostManager.getInstance().returnToHome();
            } catch (HostNotRegisteredException e) {
                Log2.logError(e.getMessage());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            WidgetHostManager.getInstance().startListening();

            // The result is forwarded after startListening, so the host handles it while
            // listening; the pending fields are then cleared so the same result is not replayed on
            // a later resume.
            if (this.pendingIntent != null) {
                WidgetHostManager.getInstance().onActivityResult(pendingRequestCode, pendingIntent);
                this.pendingIntent = null;
                this.pendingRequestCode = -1;
            }
        } catch (HostNotRegisteredException e) {
            Log2.logError(e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        try {
            WidgetHostManager.getInstance().stopListening();
        } catch (HostNotRegisteredException e) {
            Log2.logError(e.getMessage());
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("registering_params_tag", shortcuts);
        outState.putSerializable("registering_custom_widget_param_tag", actionWidgetShortcut);
    }

    /**
     * A second put with the same request code replaces the earlier shortcut.
     */
    public void putShortcut(Shortcut shortcut, int requestCode) {
        shortcuts.put(requestCode, shortcut);
    }

    /*
    * Removes the object from shortcuts HashMap
    * */
    public Shortcut takeShortcut(int requestCode) {
        // Returns null when no shortcut was stored for the code; a found entry is removed, so each
        // shortcut can be taken only once.
        Shortcut shortcut = shortcuts.get(requestCode);
        if (shortcut != null)
            shortcuts.remove(requestCode);
        return shortcut;
    }

    public void setActionWidgetShortcut(ActionWidgetShortcut shortcut) {
        this.actionWidgetShortcut = shortcut;
    }

    public ActionWidgetShortcut getActionWidgetShortcut() {
        return this.actionWidgetShortcut;
    }

}
