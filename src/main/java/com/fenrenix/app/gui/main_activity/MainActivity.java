/*
 * Starts MainService with the launch intent's extras and a Messenger over this activity's
 * MessageHandler, then binds to the same service. When the binding connects, the binder gets the
 * messenger and the handler gets the binder's user access configurator as its granter. A
 * disconnect sets the granter back to null. On each resume, requests saved while the activity was
 * hidden are read from the default shared preferences, replayed through RequestIterator, and then
 * removed.
 */
package com.fenrenix.app.gui.main_activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.fenrenix.app.androidservice.MainService;
import com.fenrenix.app.gui.RequestIterator;
import com.fenrenix.app.gui.dialogs.AboutDialog;
import com.fenrenix.app.utils.MessageHandler;

import java.util.Set;

public class MainActivity extends Activity {

    /**
     * Volatile, so a thread other than the UI thread reads the value last written by onResume or
     * onPause.
     */
    public static volatile boolean VISIBLE;

    private static final int MENU_ABOUT = 1;

    private MessageHandler handler;
    private Messenger messenger;

    /**
     * Callbacks for the binding made in onCreate; they run after onCreate has returned, so handler
     * and messenger are already set.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MainService.LocalBinder binder = (MainService.LocalBinder) service;
            binder.setMessenger(messenger);
            handler.setGranter(binder.getUserAccessConfigurator());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handler.setGranter(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new MessageHandler(this, null);
        messenger = new Messenger(handler);

        // Server settings come as the launch intent's extras
        Intent start = new Intent(this, MainService.class);
        start.putExtras(getIntent());
        // The messenger reaches the service twice: here with the start intent, and again through
        // the binder once connected.
        start.putExtra("MESSENGER_KEY", messenger);
        startService(start);

        Intent bind = new Intent(this, MainService.class);
        bind.setAction("com.chefcomma.wfm_wififilemanager.CONFIGURE_ACCESS");
        bindService(bind, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VISIBLE = true;

        // Ask again for the approvals requested while the GUI was hidden
        Set<String> pending = PreferenceManager.getDefaultSharedPreferences(this)
                .getStringSet("PENDING_REQUESTS", null);
        if (pending != null) {
            new RequestIterator(pending, handler).run();
            // asked now: MainService saves the set again when a new client asks
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("PENDING_REQUESTS").apply();
        }
    }

    @Override
    protected void onPause() {
        VISIBLE = false;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, "About");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ABOUT) {
            new AboutDialog(this).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate; the service was also started, so unbinding alone
        // does not stop it.
        unbindService(connection);
        super.onDestroy();
    }
}
