/*
 * Wraps the bound billing service. startSetup binds and checks support, and it must succeed before
 * any other call, since every operation uses the service it stores. Queries and consumes run on a
 * worker thread and then report through a main-thread handler. A purchase is handed to Play's own
 * screen, and its result comes back through handleActivityResult. The asyncOperation field is
 * shared by all of them and lets only one operation be in flight at a time. dispose unbinds the
 * service and clears the shared state.
 */
package fi.quadatro.seecloud.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// Talks to the Google Play in-app billing service (version 3): setup, inventory, purchase and consume.
// Operations other than setup run one at a time; their listeners are called on the main thread.
public class IabHelper {
    /**
     * Play's response codes that the helper itself tests for. Any other code Play returns is
     * passed through unchanged in an IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // the helper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Sent with every service call. Items are always requested as the inapp type, never as
     * subscriptions.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Not final, because dispose sets it to null, and methods that read it need a live helper.
     */
    private Context context;
    private final String base64PublicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection serviceConnection;
    private IInAppBillingService service;
    /**
     * Becomes true only when Play answers isBillingSupported with OK. It is reset by dispose.
     */
    private boolean setupDone = false;
    /**
     * Holds the name of the running operation, or null when none is running. It is read and
     * written only through the synchronized startAsync and endAsync.
     */
    private String asyncOperation = null;
    /**
     * Set only while a purchase screen is open. handleActivityResult uses them to recognise the
     * matching result and to find who to tell.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * The outcome arrives later, when the system calls onServiceConnected, except when binding
     * fails at once. In that case the listener is called before this method returns.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A null context means dispose already ran before the connection came up, so the
                // listener is not called.
                if (context == null) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
                    return;
                }
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    // Any code other than OK leaves setup undone, and that code is passed on as
                    // the result's response.
                    setupDone = response == BILLING_RESPONSE_RESULT_OK;
                    listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful" : "In-app billing not supported"));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed during setup"));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to the Play store package means only that app's service can answer
        // the bind.
        intent.setPackage("com.android.vending");
        // A false return means no connection callback will ever arrive, so failure has to be
        // reported here.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Unbinds only if a connection was made. Clearing context also stops a connection that arrives
     * late from reporting.
     */
    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        context = null;
        setupDone = false;
        purchaseListener = null;
    }

    /**
     * Rejects a second operation while one is running. For example, calling consume during an
     * inventory query throws "Can't start consume because queryInventory is in progress."
     */
    private synchronized void startAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private synchronized void endAsync() {
        asyncOperation = null;
    }

    // runs work off the main thread, then ends the operation and runs report on the main thread
    private void runAsync(final Runnable work, final Runnable report) {
        // endAsync runs before report, so a listener may start the next operation from inside its
        // own callback.
        new Thread(new Runnable() {
            public void run() {
                work.run();
                mainHandler.post(new Runnable() {
                    public void run() {
                        endAsync();
                        report.run();
                    }
                });
            }
        }).start();
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("queryInventory");
        // The service and package name are read on the calling thread. The worker therefore does
        // not touch the helper's fields, which dispose may clear meanwhile.
        final IInAppBillingService billing = service;
        final String packageName = context.getPackageName();
        final Inventory inventory = new Inventory();
        // A one-element array lets the worker's runnable hand its result to the report runnable.
        final IabResult[] result = new IabResult[1];
        runAsync(new Runnable() {
            public void run() {
                result[0] = queryPurchases(billing, packageName, inventory);
            }
        }, new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(result[0], inventory);
            }
        });
    }

    private IabResult queryPurchases(IInAppBillingService billing, String packageName, Inventory inventory) {
        try {
            // Reads one bundle of owned items and passes no continuation token.
            Bundle owned = billing.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory");
            }
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are parallel by index. A purchase whose signature does
            // not verify is left out without any error, so it is simply absent from the inventory.
            for (int i = 0; i < purchaseData.size(); i++) {
                if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(purchaseData.get(i)));
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed while refreshing inventory");
        } catch (JSONException e) {
            // Malformed JSON in any entry fails the whole query, although purchases added before
            // it remain in the inventory object.
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data while refreshing inventory");
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("consume");
        final IInAppBillingService billing = service;
        final String packageName = context.getPackageName();
        final IabResult[] result = new IabResult[1];
        runAsync(new Runnable() {
            public void run() {
                try {
                    // The purchase's token, not its sku, identifies what Play consumes. The sku
                    // appears only in the messages.
                    int response = billing.consumePurchase(API_VERSION, packageName, purchase.getToken());
                    result[0] = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
                } catch (RemoteException e) {
                    result[0] = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed while consuming " + purchase.getSku());
                }
            }
        }, new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, result[0]);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // Play answers with a bundle holding a response code. Only OK comes with a BUY_INTENT
            // to launch.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Both are stored before the screen starts, so handleActivityResult can match the
                // result. The operation stays in progress until that result arrives.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                // The purchase flow's outcome comes back to the activity's onActivityResult with
                // this request code, and the activity must pass it to handleActivityResult.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed while starting the purchase");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent");
        }
        // On failure the operation is ended at once and the listener runs synchronously on the
        // calling thread. For example, response 7 from getBuyIntent reaches it as "Unable to buy
        // item (response: 7)".
        purchaseListener = null;
        endAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    // takes the result of the purchase flow's request only
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for any other request code, and when no purchase is pending, so the caller
        // handles those results itself.
        if (purchaseListener == null || requestCode != purchaseRequestCode) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // State is cleared before the listener runs, so the listener can start another operation.
        endAsync();

        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra counts as OK, while missing data counts as a bad response.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // The checks run in a fixed order: result code, then response, then signature, then
        // parsing. A cancelled result with null data is therefore reported as user cancelled, not
        // as a bad response.
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item");
        } else if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
        } else {
            try {
                purchase = new Purchase(purchaseData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // true only when Play's signature of the purchase data verifies against the app's public key
    private boolean verifyPurchase(String purchaseData, String signature) {
        if (purchaseData == null || signature == null) return false;
        try {
            // The key is decoded and rebuilt on every call. Bad base64 in the key or the signature
            // throws IllegalArgumentException, which counts as not verified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the purchase data's exact UTF-8 bytes, so the string must reach
            // this method unchanged.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
