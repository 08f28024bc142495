/*
 * Listens for SIM Toolkit command broadcasts and handles only set-up-menu commands that carry a
 * menu. For those it starts StkCommandService with the menu title and SIM slot index so the title
 * can be stored. onReceive filters by action and handleCommandMessage checks the command type and
 * slot, with no state kept between broadcasts.
 */
package com.velnenor.home.stk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.internal.telephony.cat.AppInterface;
import com.android.internal.telephony.cat.CatCmdMessage;
import com.android.internal.telephony.cat.Menu;

/**
 * A BroadcastReceiver that will be triggered each time the user receives a
 * command from a SIM card.
 */
public class StkCommandReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.stk.command".equals(action)) {
            handleCommandMessage(context, intent);
        }
    }

    private void handleCommandMessage(Context context, Intent intent) {
        CatCmdMessage cmdMsg = (CatCmdMessage) intent.getParcelableExtra("STK CMD");
        if (cmdMsg != null && cmdMsg.getCmdType() == AppInterface.CommandType.SET_UP_MENU) {
            Menu setupMenu = cmdMsg.getMenu();
            if (setupMenu != null) {
                int simSlotIndex = intent.getIntExtra("SLOT_ID", 0);
                // Only slots 0 and 1 are forwarded, matching the two STK launcher activities that
                // StkManager maps to slots. A missing SLOT_ID defaults to 0, and any other value
                // is dropped.
                if (simSlotIndex == 0 || simSlotIndex == 1) {
                    Intent serviceIntent = new Intent(context, StkCommandService.class);
                    serviceIntent.putExtra("set_up_menu_title", setupMenu.title);
                    serviceIntent.putExtra("SLOT_ID", simSlotIndex);
                    context.startService(serviceIntent);
                }
            }
        }
    }
}
