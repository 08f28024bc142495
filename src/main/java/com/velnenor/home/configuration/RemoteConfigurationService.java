/*
 * Accepts home-screen configuration requests as intents, either started directly or forwarded by
 * the nested broadcast receiver, and runs each one on the main thread. The service passes itself
 * to the command tracker as the stopper, so each start id is opened when the command arrives,
 * closed by finishCommand once its work ends, and onStopCommand stops the service for that id.
 * Setting parses a JSON layout and applies it to the desktop model once the model has loaded.
 * Getting serializes the loaded model and returns it through a caller-supplied PendingIntent.
 * Restoring stores a flag on a background thread and then ends the process.
 */
package com.velnenor.home.configuration;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.desktop.DesktopConfig;
import com.velnenor.home.desktop.DesktopJsonParser;
import com.velnenor.home.desktop.DesktopJsonSerializer;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.util.ServiceCommandTracker;

import org.json.JSONException;

/**
 * Service that accept configuration requests.
 *
 * @see com.velnenor.home.configuration.RemoteConfigurationService.ConfigurationReceiver
 */
public class RemoteConfigurationService extends Service
        implements ServiceCommandTracker.ServiceStopper {

    private HomeApplication mHomeApplication;
    private ServiceCommandTracker mCommandTracker;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        mHomeApplication = (HomeApplication) getApplication();
        mCommandTracker = new ServiceCommandTracker(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCommandTracker = null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The id is opened before the work is posted, so the command counts as pending until the
        // handler that runs it calls finishCommand.
        mCommandTracker.startCommand(startId);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onHandleIntent(intent, startId);
            }
        });
        // If the process dies before this command is stopped, the system restarts the service and
        // delivers the same intent again.
        return START_REDELIVER_INTENT;
    }

    /**
     * The action string picks one of three handlers, and each one finishes startId on its own
     * path.
     */
    private void onHandleIntent(Intent intent, int startId) {
        String action = intent.getAction();
        if ("com.velnenor.home.SET_HOME_SCREEN".equals(action)) {
            String jsonConfigurationString = intent.getStringExtra("configuration");
            setHomeScreen(jsonConfigurationString, startId);
        } else if ("com.velnenor.home.GET_HOME_SCREEN".equals(action)) {
            PendingIntent intentCallback = (PendingIntent)
                    intent.getParcelableExtra("callback");
            getHomeScreen(intentCallback, startId);
        } else if ("com.velnenor.home.RESTORE_HOME_SCREEN".equals(action)) {
            restoreHomeScreen(startId);
        }
    }

    /**
     * The parser takes the model's current column and row spans, so the JSON is read against the
     * present grid size. A parse failure is logged and finishes the command at once. A successful
     * parse finishes it only after the desktop write completes.
     */
    private void setHomeScreen(String jsonConfiguration, final int startId) {
        final DesktopModel desktopModel = mHomeApplication.getDesktopModel();
        try {
            DesktopJsonParser jsonParser =
                    new DesktopJsonParser(getApplicationContext(),
                    desktopModel.getColumnSpan(), desktopModel.getRowSpan());
            final DesktopConfig desktopConfig = jsonParser.createConfigFromJson(jsonConfiguration);
            // The config is applied only once the desktop model has loaded. The runnable is queued
            // here, so this method returns before the write starts.
            desktopModel.addOnLoadedRunnable(new Runnable() {
                @Override
                public void run() {
                    desktopModel.configureDesktop(desktopConfig, new OnWriteCompletedCallback() {
                        @Override
                        public void onWriteCompleted() {
                            mCommandTracker.finishCommand(startId);
                        }
                    });
                }
            });
        } catch (IllegalArgumentException e) {
            Log.w("RemoteConfigService", "ACTION_SET_HOME_SCREEN: " + e.getMessage());
            mCommandTracker.finishCommand(startId);
        } catch (JSONException e) {
            Log.w("RemoteConfigService", "ACTION_SET_HOME_SCREEN: " + e.getMessage());
            mCommandTracker.finishCommand(startId);
        }
    }

    /**
     * Serialization waits for the model to load. The command is finished right after the callback
     * attempt, even when the send fails, because sendGetCallbackIntent only logs a cancelled
     * PendingIntent.
     */
    private void getHomeScreen(final PendingIntent callbackIntent, final int startId) {
        final DesktopModel desktopModel = mHomeApplication.getDesktopModel();
        desktopModel.addOnLoadedRunnable(new Runnable() {
            @Override
            public void run() {
                DesktopJsonSerializer jsonSerializer = new DesktopJsonSerializer();
                String jsonDesktop = jsonSerializer.createJsonFromItems(
                        desktopModel.getItems(),
                        desktopModel.getLeftPageId(),
                        desktopModel.getPageCount(),
                        desktopModel.getColumnSpan(),
                        desktopModel.getRowSpan());
                sendGetCallbackIntent(callbackIntent, jsonDesktop);
                mCommandTracker.finishCommand(startId);
            }
        });
    }

    private void sendGetCallbackIntent(PendingIntent callbackIntent, String jsonDesktop) {
        try {
            Intent dataIntent = new Intent();
            dataIntent.putExtra("configuration", jsonDesktop);
            // The caller's PendingIntent is fired with result code 1, and the JSON is filled in
            // under the "configuration" extra.
            callbackIntent.send(getApplicationContext(), 1, dataIntent);
        } catch (PendingIntent.CanceledException e) {
            Log.w("RemoteConfigService", "ACTION_GET_HOME_SCREEN: "
                    + "Failed to send callback intent: " + callbackIntent);
        }
    }

    private void restoreHomeScreen(int startId) {
        AsyncTask<Void, Void, Void> restoreTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // A synchronous commit puts the flag on disk before System.exit ends the process.
                // This path never calls finishCommand.
                mHomeApplication.getPreferences().setRestoreCustomizationSync(true);
                stopSelf();
                System.exit(0);
                return null;
            }
        };
        restoreTask.execute();
    }

    @Override
    public void onStopCommand(int startId) {
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Receives configuration actions and starts the configuration service
     */
    public static class ConfigurationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Copying the broadcast keeps its action and extras, and setClass points the copy at
            // this service.
            Intent serviceIntent = new Intent(intent);
            serviceIntent.setClass(context, RemoteConfigurationService.class);
            context.startService(serviceIntent);
        }
    }

}
