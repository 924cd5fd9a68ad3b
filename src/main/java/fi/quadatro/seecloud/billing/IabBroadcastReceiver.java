/*
 * Forwards each broadcast it receives to its single listener, without looking at the intent, so
 * the filter it is registered with decides what triggers it.
 */
package fi.quadatro.seecloud.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives Play's com.android.vending.billing.PURCHASES_UPDATED broadcast and tells its listener.
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void onPurchasesUpdated();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onPurchasesUpdated();
    }
}
