package com.fenrenix.app;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fenrenix.app.androidservice.MainService;
import com.fenrenix.app.androidservice.settings.manual_approval.ManualAccessConfigReader;
import com.fenrenix.app.androidservice.settings.server_configs.ServerConfigsReader;
import com.fenrenix.app.gui.main_activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: runs it in Robolectric, its host, until stopped (see README).
 * Only the host's part is done here: the app itself starts the service and its server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public ServiceController<MainService> service;
    public ActivityController<MainActivity> activity;

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        int port = Integer.getInteger("wfm.port", 8080);
        start(port, System.getProperty("wfm.password"), Boolean.getBoolean("wfm.manual"));
        if (!MainService.IS_RUNNING) {
            throw new IllegalStateException("WFM could not start its server on port " + port);
        }
        System.out.println("WFM is running at http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Launches MainActivity with the settings, hands its bindService the service's own binder,
     * and runs the start command the activity asked for (Robolectric only records it).
     */
    public AppLauncher start(int port, String password, boolean manual) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(MainService.class).create();
        Intent bindIntent = new Intent(app, MainService.class).setAction("com.chefcomma.wfm_wififilemanager.CONFIGURE_ACCESS");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, MainService.class), service.get().onBind(bindIntent));

        Intent launch = new Intent(app, MainActivity.class)
                .putExtra(ServerConfigsReader.PORT_KEY, port)
                .putExtra(ManualAccessConfigReader.MANUAL_KEY, manual);
        if (password != null) {
            launch.putExtra(ServerConfigsReader.PASS_KEY, password);
        }
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        return this;
    }
}
