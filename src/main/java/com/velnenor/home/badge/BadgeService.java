package com.velnenor.home.badge;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velnenor.home.storage.StorageManager;

/**
 * A service that receives information about the badges that should be displayed.
 *
 * This service will handle the badges as an IntentService.
 */
public class BadgeService extends IntentService {

    /**
     * The receiver receives an updated status for the a badge to be added, updated, or removed
     * from an app. The information is extracted from Intent's extras.
     *
     * It will forward the information to BadgeService to handle it.
     */
    public static class BadgeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All extras are forwarded as they are, so parsing and storage writes run on the
            // service's worker thread rather than in the receiver.
            Intent i = new Intent(context, BadgeService.class);
            i.putExtras(intent);
            context.startService(i);
        }
    }

    /**
     * Creates the service, naming the worker thread after this class.
     */
    public BadgeService() {
        // The system creates the service through this no-argument constructor.
        this(BadgeService.class.getName());
    }

    /**
     * Creates the service.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public BadgeService(String name) {
        // With redelivery on, an intent whose handling was cut short by the process dying is
        // delivered again.
        super(name);
        // Must do this if we want to deliver any intents
        // that get interrupted for some reason.
        setIntentRedelivery(true);
    }

    /**
     * This method will pass the Intent that contains the new
     * information to the BadgeManager.
     *
     * @param intent The intent to parse information from.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. The return value is not
        // used.
        BadgeManager badgeManager = StorageManager.getBadgeManager(getApplication());
        badgeManager.onReceive(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound.
        throw new UnsupportedOperationException();
    }
}
