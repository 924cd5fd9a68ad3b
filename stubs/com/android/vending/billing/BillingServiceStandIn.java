// Stand-in for the Google Play billing service: a Binder that answers as Play would for a user who
// has paid nothing. Billing is supported, no purchase is owned, a buy is refused as unpaid (Play's
// ERROR, 6) and there is nothing to consume. Only a test's own call (own, answerBuyWith) changes that.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int ERROR = 6;
    private static final int ITEM_NOT_OWNED = 8;

    private final ArrayList<String> purchaseData = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();
    private int buyResponse = ERROR;
    private PendingIntent buyIntent = null;

    // a purchase that the user owns: Play's JSON data and its signature
    public synchronized void own(String data, String signature) {
        purchaseData.add(data);
        signatures.add(signature);
    }

    // Play's answer to a buy: a response code and, with OK, the intent of its purchase screen
    public synchronized void answerBuyWith(int response, PendingIntent intent) {
        buyResponse = response;
        buyIntent = intent;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", buyResponse);
        bundle.putParcelable("BUY_INTENT", buyIntent);
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < purchaseData.size(); i++) {
            try {
                if (new JSONObject(purchaseData.get(i)).getString("purchaseToken").equals(purchaseToken)) {
                    purchaseData.remove(i);
                    signatures.remove(i);
                    return OK;
                }
            } catch (JSONException e) {
                // not a purchase that can be consumed
            }
        }
        return ITEM_NOT_OWNED;
    }
}
