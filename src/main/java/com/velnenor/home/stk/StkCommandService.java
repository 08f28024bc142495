package com.velnenor.home.stk;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.velnenor.home.HomeApplication;

/**
 * An {@link IntentService} subclass for storing STK set up menu title. The {@code Activity} names
 * for STK could be either "com.android.stk.StkLauncherActivity" or
 * "com.android.stk.StkLauncherActivity2".
 */
public class StkCommandService extends IntentService {

    /**
     * Constructor.
     */
    public StkCommandService() {
        // The class name is used as the worker thread name.
        this(StkCommandService.class.getName());
    }

    /**
     * Constructor.
     * @param name A name for worker thread.
     */
    public StkCommandService(String name) {
        super(name);
        // Redeliver the intent if the process is killed before it has been handled.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Assumes the application object is a HomeApplication; any other type makes this cast
            // throw.
            StkManager stkManager = ((HomeApplication) getApplication()).getStkManager();
            String setupMenuTitle = intent.getStringExtra("set_up_menu_title");
            // A missing slot extra falls back to slot 0.
            int simSlotIndex = intent.getIntExtra("SLOT_ID", 0);
            stkManager.storeSetUpMenuTitle(setupMenuTitle, simSlotIndex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started with intents.
        throw new UnsupportedOperationException();
    }
}
