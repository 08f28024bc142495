package com.velnenor.home.shortcut;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.velnenor.home.storage.StorageManager;

/**
 * Service for the short-cut, run when a short-cut intent is broadcasted. Begins relevant actions on
 * short-cut information received.
 */
public class ShortcutService extends IntentService {

    /**
     * Constructor for default behavior.
     */
    public ShortcutService() {
        this(ShortcutService.class.getName());
    }

    /**
     * Constructor with a service name.
     *
     * @param name The service name.
     */
    public ShortcutService(String name) {
        super(name);
        // If the process dies while a request is being handled, the intent is delivered again, so
        // an install or remove request is not lost.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests are dropped unless this app, or the system chooser, resolves as the home
        // activity. This keeps shortcuts from being stored while another launcher is in use.
        if (isDefaultHomeScreen(this)) {
            ShortcutManager sManager =
                    StorageManager.getShortcutManager(getApplication());
            sManager.onReceive(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        throw new UnsupportedOperationException();
    }

    /**
     * Receiver for installing a shortcut. This will invoke ShortcutService
     * to handle the intent to install the shortcut.
     */
    public static class InstallShortcutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent msg = new Intent(context, ShortcutService.class);
            // An explicit intent with a private action is sent. That action is what
            // ShortcutManager.onReceive matches, and the broadcast's extras are carried over
            // unchanged.
            msg.setAction("ShortcutService.INSTALL_SHORTCUT");
            msg.putExtras(intent);
            context.startService(msg);
        }
    }

    /**
     * Receiver for removing shortcut. This will invoke ShortcutService to handle the intent to
     * remove the shortcut.
     */
    public static class UninstallShortcutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent msg = new Intent(context, ShortcutService.class);
            msg.setAction("ShortcutService.UNINSTALL_SHORTCUT");
            msg.putExtras(intent);
            context.startService(msg);
        }
    }

    /**
     * Check if the home application is the default home screen.
     * @param context The current context.
     * @return true if the home application is set as default home screen,
     * else false.
     */
    private static boolean isDefaultHomeScreen(Context context) {

        // The resolved home activity belongs to this app, or to the system chooser
        // when no default is set.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo result = context.getPackageManager().resolveActivity(intent, 0);

        String pkgNameThisApp = context.getPackageName();

        return (result.activityInfo != null && (pkgNameThisApp.equals(result.activityInfo.packageName)
                        || "android".equals(result.activityInfo.packageName)));
    }
}
