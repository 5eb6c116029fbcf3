package com.fenrenix.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrenix.app.androidservice.MainService;
import com.fenrenix.app.androidservice.settings.AppSettingsConfigurator;
import com.fenrenix.app.androidservice.settings.manual_approval.ManualAccessConfigReader;
import com.fenrenix.app.androidservice.settings.server_configs.ServerConfigsReader;
import com.fenrenix.app.gui.dialogs.AboutDialog;
import com.fenrenix.app.gui.main_activity.MainActivity;
import com.fenrenix.app.gui.splash_activity.SplashActivity;
import com.fenrenix.app.utils.MessageHandler;
import com.fenrenix.wfm.Http;
import com.fenrenix.wfm.app.R;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application ctx = RuntimeEnvironment.getApplication();
    private AppLauncher app;
    private Http http;

    private void start(String password, boolean manual) throws IOException {
        int port = Http.freePort();
        app = new AppLauncher().start(port, password, manual);
        http = new Http(port);
    }

    @After
    public void stop() {
        if (app != null) {
            app.activity.pause().stop().destroy();
            if (MainService.IS_RUNNING) {
                app.service.destroy();
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String page(String name) throws IOException {
        try (InputStream in = AppTest.class.getClassLoader().getResourceAsStream("web/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String basic(String password) {
        return "Basic " + Base64.getEncoder().encodeToString(("127.0.0.1:" + password).getBytes(StandardCharsets.UTF_8));
    }

    private int accessStatus() throws IOException {
        return http.get("/wfm/api/v1/access_status").status;
    }

    private static boolean answers(Http http) {
        try {
            http.get("/wfm/api/v1/access_status");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Set<String> pendingRequests() {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getStringSet("PENDING_REQUESTS", null);
    }

    /** Idles the looper and answers the approval dialog it shows for the client. */
    private void answer(String ip, int button) {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ctx.getString(R.string.one_wants_to_connect, ip), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    private static Message approvalMessage(String ip) {
        Message msg = new Message();
        msg.arg1 = 1;
        Bundle data = new Bundle();
        data.putString("CLIENT_IP", ip);
        msg.setData(data);
        return msg;
    }

    // A1 + A9: the server listens, a foreground notification leads to SplashActivity, which goes on to MainActivity
    @Test
    public void startServesOnPortKeepsServerOnSecondStartAndNotificationOpensSplash() throws IOException {
        start(null, false);
        assertEquals(200, accessStatus());

        Notification foreground = shadowOf(app.service.get()).getLastForegroundNotification();
        assertNotNull(foreground);
        assertEquals(1, shadowOf(app.service.get()).getLastForegroundNotificationId());

        // a second start (other settings) keeps the running server instead of binding a new one
        int other = Http.freePort();
        app.service.withIntent(new Intent(ctx, MainService.class).putExtra(ServerConfigsReader.PORT_KEY, other))
                .startCommand(0, 2);
        assertEquals(200, accessStatus());
        assertFalse(answers(new Http(other)));

        Intent content = shadowOf(foreground.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), content.getComponent().getClassName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, content).create();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        splash.destroy();
    }

    // A1 on a taken port: no server, so no running service nor notification; a later start serves
    @Test
    public void startOnATakenPortStopsTheServiceUntilALaterStartServes() throws IOException {
        int port = Http.freePort();
        try (ServerSocket taken = new ServerSocket(port)) {
            app = new AppLauncher().start(port, null, false);
        }
        assertFalse(MainService.IS_RUNNING);
        assertNull(shadowOf(app.service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(app.service.get()).isStoppedBySelf());

        http = new Http(port);
        app.service.withIntent(new Intent(ctx, MainService.class).putExtra(ServerConfigsReader.PORT_KEY, port))
                .startCommand(0, 2);
        assertEquals(200, accessStatus());
    }

    // A2: AppSettingsConfigurator changes the password and manual approval of the running server
    @Test
    public void settingsChangedThroughConfigureAppBindingTakeEffectAtOnce() throws IOException {
        start("old", false);
        AppSettingsConfigurator settings = (AppSettingsConfigurator) app.service.get()
                .onBind(new Intent().setAction("com.chefcomma.wfm_wififilemanager.CONFIGURE_APP"));
        assertEquals(200, http.get("/wfm/api/v1/auth", "Authorization", basic("old")).status);

        settings.changePassword("new");
        assertEquals(406, http.get("/wfm/api/v1/auth", "Authorization", basic("old")).status);
        assertEquals(200, http.get("/wfm/api/v1/auth", "Authorization", basic("new")).status);
        assertEquals(page("login.html"), http.get("/").text());

        settings.setManualApproval(true);
        assertEquals(page("loading.html"), http.get("/").text());
        assertEquals(403, accessStatus());
    }

    // A3: the dialog's Allow / Deny reach the server; answers given before the granter came are applied in order
    @Test
    public void approvalDialogAllowsOrDeniesAndDelayedAnswersApplyOnSetGranter() throws IOException {
        start(null, true);
        assertEquals(page("loading.html"), http.get("/").text());
        answer("127.0.0.1", DialogInterface.BUTTON_NEGATIVE);
        Http.Reply denied = http.get("/wfm/api/v1/access_status");
        assertEquals(403, denied.status);
        assertTrue(JsonParser.parseString(denied.text()).getAsJsonObject().has("error")); // blocked, not just waiting

        app.service.get().askForConnectionApproval("127.0.0.1");
        answer("127.0.0.1", DialogInterface.BUTTON_POSITIVE);
        assertEquals(200, accessStatus());

        // no granter yet: Allow, then Deny are kept until setGranter, and the last answer wins
        MessageHandler handler = new MessageHandler(app.activity.get(), null);
        handler.handleMessage(approvalMessage("127.0.0.1"));
        answer("127.0.0.1", DialogInterface.BUTTON_POSITIVE);
        handler.handleMessage(approvalMessage("127.0.0.1"));
        answer("127.0.0.1", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(200, accessStatus());
        MainService.LocalBinder binder = (MainService.LocalBinder) app.service.get()
                .onBind(new Intent().setAction("com.chefcomma.wfm_wififilemanager.CONFIGURE_ACCESS"));
        handler.setGranter(binder.getUserAccessConfigurator());
        assertEquals(403, accessStatus());
    }

    // A4 + A5: with the GUI hidden, requests are notified and saved; coming to front shows a dialog for each, once
    @Test
    public void hiddenGuiNotifiesAndSavesRequestsThenReplaysThemOnResume() throws IOException {
        start(null, true);
        app.activity.pause();
        assertEquals(page("loading.html"), http.get("/").text());
        idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification one = shadowOf(nm).getNotification(100);
        assertTrue(nm.getNotificationChannel(one.getChannelId()).getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);
        assertEquals(ctx.getString(R.string.one_wants_to_connect, "127.0.0.1"),
                one.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Set.of("127.0.0.1"), pendingRequests());

        app.service.get().askForConnectionApproval("10.0.0.2");
        Notification several = shadowOf(nm).getNotification(100);
        assertEquals(ctx.getString(R.string.want_to_connect, 2, ctx.getString(R.string.less_than_five_suffix)),
                several.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Set.of("127.0.0.1", "10.0.0.2"), pendingRequests());

        app.activity.resume();
        idle();
        Set<String> titles = new HashSet<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog.isShowing());
            titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
        }
        assertEquals(Set.of(ctx.getString(R.string.one_wants_to_connect, "127.0.0.1"),
                ctx.getString(R.string.one_wants_to_connect, "10.0.0.2")), titles);

        // once answered, a client is not asked again when the user comes back
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
        assertEquals(200, accessStatus());
        int shown = ShadowDialog.getShownDialogs().size();
        app.activity.pause().resume();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    // A6: without storage permission the GUI asks for it, with the rationale dialog when needed
    @Test
    public void missingStoragePermissionIsAskedForByTheGui() throws IOException {
        start(null, false);
        shadowOf(ctx).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = app.activity.get();
        ShadowActivity shadow = shadowOf(activity);
        String outside = tmp.getRoot().getAbsolutePath();

        assertEquals("Grant read permission", http.get(outside).text());
        idle();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(1997, shadow.getLastRequestedPermission().requestCode);

        // rationale for read: the dialog names the file and asks to read
        shadowOf(ctx.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        shadowOf(ctx.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        http.get(outside);
        idle();
        AlertDialog read = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.file_in_ext, outside) + ". " + activity.getString(R.string.read_permission_request_msg),
                shadowOf(read).getMessage().toString());
        read.dismiss();

        // read granted, API call from an outside page: the write message; Allow requests the write permission
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("Grant write permission", http.on(outside).get("/wfm/api/v1/vacant_dir_name").text());
        idle();
        AlertDialog write = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(read, write);
        assertEquals(activity.getString(R.string.write_permission_request_msg), shadowOf(write).getMessage().toString());
        write.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadow.getLastRequestedPermission().requestedPermissions);
    }

    // A7: the About menu item shows AboutDialog with the logo and the texts of res/raw
    @Test
    public void aboutMenuShowsLogoAndRawTexts() throws IOException {
        start(null, false);
        RoboMenu menu = new RoboMenu(ctx);
        app.activity.get().onCreateOptionsMenu(menu);
        assertEquals("About", menu.getItem(0).getTitle().toString());
        assertTrue(shadowOf(app.activity.get()).clickMenuItem(menu.getItem(0).getItemId()));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AboutDialog);
        assertTrue(dialog.isShowing());
        BitmapDrawable logo = (BitmapDrawable) ((ImageView) dialog.findViewById(R.id.img_logo)).getDrawable();
        assertTrue(logo.getBitmap().getWidth() > 0);
        assertEquals(rawText(R.raw.about), ((TextView) dialog.findViewById(R.id.txt_license)).getText().toString().trim());
        assertEquals(rawText(R.raw.contact), ((TextView) dialog.findViewById(R.id.txt_contact)).getText().toString().trim());
    }

    private String rawText(int id) throws IOException {
        try (InputStream in = ctx.getResources().openRawResource(id)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]+>", "").trim();
        }
    }

    // A8: destroying the service stops the server and forgets the pending requests
    @Test
    public void destroyingServiceStopsServerAndClearsPendingRequests() throws Exception {
        start(null, true);
        app.activity.pause();
        http.get("/");
        assertEquals(Set.of("127.0.0.1"), pendingRequests());

        app.service.destroy();
        assertNull(pendingRequests());
        for (int i = 0; i < 200 && answers(http); i++) {
            Thread.sleep(50);
        }
        assertFalse(answers(http));
        app.activity.resume();

        // bound for its settings only, never started: destroyed all the same
        ServiceController<MainService> bound = Robolectric.buildService(MainService.class).create();
        bound.get().onBind(new Intent().setAction("com.chefcomma.wfm_wififilemanager.CONFIGURE_APP"));
        bound.destroy();
    }
}
