/*
 * Runs the WFM web server inside an Android foreground service and connects it to the app's
 * screens. onCreate builds one ServerConfigs and one ManualAccessConfig, which are shared by
 * reference with the access manager, the auth validator, the web server and the configurators
 * handed out by onBind. onStartCommand fills those configs from the start intent, builds and
 * starts WFMWebService, and posts an ongoing notification. The server then calls back through the
 * EnvironmentInformer and Notifier methods for storage, locale and permission answers. Connection
 * approvals go to a system notification when the activity is hidden, and to the activity through
 * the Messenger when it is visible. IPs waiting for approval sit in clients and are copied to
 * shared preferences under PENDING_REQUESTS, which is cleared on start and on destroy.
 */
package com.fenrenix.app.androidservice;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.fenrenix.app.androidservice.interfaces.environment.MessengerProvider;
import com.fenrenix.app.androidservice.settings.AppSettingsConfigurator;
import com.fenrenix.app.androidservice.settings.UserAccessConfigurator;
import com.fenrenix.app.androidservice.settings.UserAccessManager;
import com.fenrenix.app.androidservice.settings.UserAuthManager;
import com.fenrenix.app.androidservice.settings.manual_approval.ManualAccessConfig;
import com.fenrenix.app.androidservice.settings.manual_approval.ManualAccessConfigReader;
import com.fenrenix.app.androidservice.settings.manual_approval.ManualAccessSettingConfigurator;
import com.fenrenix.app.androidservice.settings.server_configs.ServerConfigs;
import com.fenrenix.app.androidservice.settings.server_configs.ServerConfigsReader;
import com.fenrenix.app.androidservice.settings.server_configs.ServerSettingsConfigurator;
import com.fenrenix.app.gui.main_activity.MainActivity;
import com.fenrenix.app.gui.splash_activity.SplashActivity;
import com.fenrenix.wfm.WFMWebService;
import com.fenrenix.wfm.app.R;
import com.fenrenix.wfm.implementations.tasks.ApiTaskExecutor;
import com.fenrenix.wfm.interfaces.environment.EnvironmentInformer;
import com.fenrenix.wfm.interfaces.environment.Notifier;
import com.fenrenix.wfm.interfaces.users.validators.UserAuthValidator;

import java.io.File;
import java.io.IOException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MainService extends Service implements EnvironmentInformer, Notifier, MessengerProvider
{
    /**
     * Created once in onCreate and filled in place by onStartCommand, so every holder of this
     * reference sees the values read from the start intent.
     */
    private ServerConfigs serverConfigs;
    /**
     * Shared in the same way with UserAccessManager and with the configurator returned for the
     * configure-app action.
     */
    private ManualAccessConfig manualAccessConfig;

    private UserAccessManager userAccessManager;

    private UserAuthValidator authValidator;
    private WFMWebService service;

    /**
     * IPs that asked for approval while the activity was hidden. It is a set, so a repeat request
     * from the same IP does not notify again, and its size sets the notification title.
     */
    private Set<String> clients = new HashSet<>();
    /**
     * Set to this in onCreate and passed to WFMWebService as its environment informer.
     */
    private EnvironmentInformer informer;
    /**
     * Channel to the activity. It comes from the start intent's MESSENGER_KEY extra or from
     * LocalBinder.setMessenger, and the ask methods use it while the activity is visible.
     */
    private Messenger messenger;
    private Map<String, Boolean> pending = new HashMap<>();
    /**
     * True only after service.start succeeds, and false again in onDestroy; volatile so readers on
     * other threads see the change.
     */
    public static volatile boolean IS_RUNNING;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The configs must exist before the manager and validator, which receive them by
        // reference.
        serverConfigs = new ServerConfigs();
        manualAccessConfig = new ManualAccessConfig();
        userAccessManager = new UserAccessManager(manualAccessConfig);
        authValidator = new UserAuthManager(serverConfigs);

        informer = this;
    }

    @Override
    public File getInternalStorageDir() {
        // The primary shared storage root; the same path is passed to the WFMWebService
        // constructor.
        return Environment.getExternalStorageDirectory();
    }

    @Override
    public Locale getLocale()
    {
        // The language comes from the locale string resource, so it follows whichever resource set
        // the system picks for the device.
        String lang = getString(R.string.locale);
        Locale locale = new Locale(lang);

        return locale;
    }

    @Nullable
    @Override
    public File getExternalStorageDir() {
        // Secondary storage is taken from the SECONDARY_STORAGE environment variable; when it is
        // unset, null means there is no external directory.
        String sec_storage = System.getenv("SECONDARY_STORAGE");
        if(sec_storage == null) {
            return null;
        }
        else {
            return new File(sec_storage);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("MainService", "OnStart");


        //If service is running, do nothing
        if(isServerRunning()) {
            // A live server means this is a repeat start: only the pending client set is cleared,
            // and the new intent's configs and messenger are ignored.
            clients.clear();
            return START_NOT_STICKY;
        }

        Log.d("MainService", "Start initialized");

        //Cleanup if the Shared PREFS for any pending requests
        cleanPendingRequest();
        // One executor instance fills all three executor parameters of the web service.
        ApiTaskExecutor executor = new ApiTaskExecutor();

        //Read new configs into our configs objects
        new ServerConfigsReader(new ServerSettingsConfigurator(serverConfigs)).readConfigs(getServerConfigurationIntent(intent));
        // Both readers receive rebuilt intents that hold only the recognised extras (see
        // getServerConfigurationIntent and getManualAccessIntent).
        new ManualAccessConfigReader(new ManualAccessSettingConfigurator(manualAccessConfig)).readConfigs(getManualAccessIntent(intent));

        //Get messenger object from sender
        messenger = intent.getParcelableExtra("MESSENGER_KEY");

        // A new server is built on each real start from the shared config objects; this service
        // acts as both informer and notifier.
        service = new WFMWebService(serverConfigs, userAccessManager, authValidator, informer, this,
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                getCacheDir().getAbsolutePath(),
                null,
                executor,
                executor,
                executor);

        //Start the server
        try {
            service.start();
        } catch (IOException e) {
            e.printStackTrace();
            //No server (e.g. the port is taken): the service does not go on as running
            stopSelf();
            return START_NOT_STICKY;
        }

        //Set flags
        IS_RUNNING = true;

        // Create notification default intent.
        String channelId = "";
        // Channels exist only from Android O on; below that the builder gets an empty channel id,
        // which the compat builder ignores.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channelId = "wfm_service";
            // IMPORTANCE_MIN keeps the ongoing service notification quiet.
            createNotificationChannel(channelId, "WFM Background Service", NotificationManager.IMPORTANCE_MIN);

        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        builder.setContentTitle("WFM");
        builder.setContentText("Running....");


        builder.setSmallIcon(R.drawable.wfm_logo_splash);



        // Tapping the notification opens the splash screen with FROM_NOTIF set; SINGLE_TOP
        // together with CLEAR_TOP reuses an existing instance instead of stacking a new one.
        Intent splashIntent = new Intent(this, SplashActivity.class);
        splashIntent.putExtra("FROM_NOTIF", true);

        splashIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 1 keeps this PendingIntent separate from the code-2 one built in
        // askForConnectionApproval.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                1, splashIntent, 0);

        builder.setContentIntent(contentIntent);

        // Id 1 is the foreground notification; startForeground lets the service keep running with
        // the server while it is shown.
        startForeground(1, builder.build());
        // With START_NOT_STICKY, a killed service is not restarted by the system, so only a new
        // start intent brings the server back.
        return START_NOT_STICKY;
    }

    @TargetApi(android.os.Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName, int importance){
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, importance);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // The bind action picks the interface. The configure-app action gets a configurator over
        // both config objects, the configure-access action gets a LocalBinder around the access
        // manager, and any other action gets null.
        String action = intent.getAction();
        if("com.chefcomma.wfm_wififilemanager.CONFIGURE_APP".equals(action))
        {
            return new AppSettingsConfigurator(new ServerSettingsConfigurator(serverConfigs), new ManualAccessSettingConfigurator(manualAccessConfig));
        }
        else if("com.chefcomma.wfm_wififilemanager.CONFIGURE_ACCESS".equals(action))
        {
            return new LocalBinder(this, new UserAccessConfigurator(userAccessManager));
        }

        return null;
    }

    @Override
    public void onDestroy()
    {
        Log.d("MainService", "OnStop");
        IS_RUNNING = false;
        // Stopping and clearing the server lets a later onStartCommand find isServerRunning false
        // and build a new one.
        if(service != null) {
            service.stop();
            service = null;
        }

        cleanPendingRequest();
        super.onDestroy();
    }

    private void cleanPendingRequest()
    {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // Putting null for the key removes the stored set.
        edit.putStringSet("PENDING_REQUESTS", null);
        edit.apply();
    }

    private Intent getServerConfigurationIntent(Intent configIntent)
    {
        // -1 marks a missing port. For example, an intent with port 8080 and no password gives a
        // new intent holding only PORT_KEY=8080, so the reader sees an absent password as absent.
        int port = configIntent.getIntExtra(ServerConfigsReader.PORT_KEY, -1);
        String password = configIntent.getStringExtra(ServerConfigsReader.PASS_KEY);

        Intent intent = new Intent();

        if(port != -1)
        {
            intent.putExtra(ServerConfigsReader.PORT_KEY, port);
        }

        if(password != null)
        {
            intent.putExtra(ServerConfigsReader.PASS_KEY, password);
        }

        return intent;
    }

    private Intent getManualAccessIntent(Intent configIntent)
    {
        // Unlike the port and password, the flag is always copied: a missing extra becomes an
        // explicit false, so each start sets manual approval.
        boolean manual = configIntent.getBooleanExtra(ManualAccessConfigReader.MANUAL_KEY, false);

        Intent intent = new Intent();
        intent.putExtra(ManualAccessConfigReader.MANUAL_KEY, manual);

        return intent;
    }

    private boolean isServerRunning()
    {
        // A server that was never built and a stopped one both count as not running.
        return service != null && service.isAlive();
    }

    @Override
    public void askForConnectionApproval(String ip)
    {
        // While the activity is hidden, requests become a system notification; while it is
        // visible, they go straight to it through the messenger.
        if(!MainActivity.VISIBLE)
        {
            //Only notify for clients not already queued for access
            if(clients.add(ip))
            {
                // Keeps the stored set in step with clients.
                rememberApprovalRequest();
                String channelId = "";
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    channelId = createNotificationChannel("wfm_requests", "WFM Connection Requests", NotificationManager.IMPORTANCE_DEFAULT);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

                Intent intent = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 2,
                        intent, 0);


                // The title depends on the queue size. With 1 client it formats
                // one_wants_to_connect with the IP; with 3 it formats want_to_connect with 3 and
                // the under-five suffix; with 7 it uses the five suffix.
                int clientCount = clients.size();
                StringBuilder text = new StringBuilder(50);
                Formatter format = new Formatter(text);

                if(clientCount == 1) {
                    format.format(getResources().getString(R.string.one_wants_to_connect), ip);
                }
                else {
                    String msg = getResources().getString(R.string.want_to_connect);
                    String suff = "";
                    if (clientCount < 5) {
                        suff = getResources().getString(R.string.less_than_five_suffix);
                    } else {
                        suff = getResources().getString(R.string.five_suffix);
                    }

                    format.format(msg, clientCount, suff);
                }

                builder.setContentTitle(text.toString());
                builder.setContentIntent(pendingIntent);
                builder.setContentText(getResources().getString(R.string.tap_to_answer));
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

                builder.setAutoCancel(true);
                NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 100 makes each new request replace the previous request
                // notification, whose title already counts every queued client.
                mgr.notify(100, builder.build());
            }

        }
        else
        {
            Message msg = new Message();
            // arg1 1 marks a connection approval; the read and write permission requests use 2 and
            // 3.
            msg.arg1 = 1;

            Bundle args = new Bundle();
            args.putString("CLIENT_IP", ip);

            msg.setData(args);
            try
            {
                messenger.send(msg);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isExtStorageReadable() {
        // Readability is judged only by the runtime permission grant, not by the storage mount
        // state.
        return permissionStatus(android.Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isExtStorageWritable() {
        return permissionStatus(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isSAF(File f) {
        return true;
    }

    @Override
    public void askForReadPermission(String uri) {
        // The permission prompt needs the activity; while it is hidden the request is dropped and
        // no notification is posted.
        if(!MainActivity.VISIBLE) {
            return;
        }

        Message msg = new Message();
        msg.arg1 = 2;

        Bundle bundle = new Bundle();
        bundle.putString("REFERER_URL", uri);
        msg.setData(bundle);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void askForWritePermission(String uri) {
        if(!MainActivity.VISIBLE) {
            return;
        }

        Message msg = new Message();
        msg.arg1 = 3;

        Bundle bundle = new Bundle();
        bundle.putString("REFERER_URL", uri);
        msg.setData(bundle);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMessenger(Messenger messenger) {
        // Replaces the messenger taken from the start intent; LocalBinder forwards bound clients'
        // messengers here.
        this.messenger = messenger;
    }

    private int permissionStatus(String perm) {
        return ContextCompat.checkSelfPermission(getApplicationContext(), perm);
    }

    private void rememberApprovalRequest()
    {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // Stores the current clients set; apply writes it in the background.
        edit.putStringSet("PENDING_REQUESTS", clients);
        edit.apply();
    }

    /**
     * Binder returned for the configure-access action. It gives the bound client the access
     * configurator and lets it swap the service's messenger.
     */
    public static class LocalBinder extends Binder
    {
        private MessengerProvider messengerProvider;
        private UserAccessConfigurator accessConfigurator;

        public LocalBinder(MessengerProvider messengerProvider, UserAccessConfigurator accessConfigurator)
        {
            this.messengerProvider = messengerProvider;
            this.accessConfigurator = accessConfigurator;
        }

        public void setMessenger(Messenger messenger)
        {
            messengerProvider.setMessenger(messenger);
        }

        public UserAccessConfigurator getUserAccessConfigurator()
        {
            return accessConfigurator;
        }
    }
}
