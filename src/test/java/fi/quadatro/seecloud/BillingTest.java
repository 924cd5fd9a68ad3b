/*
 * Tests the app's billing gate for opening the photo library. Analysis counts and times are
 * written straight into the preferences, and the Information menu item's gallery request is
 * checked for whether it starts. The billing service is supplied through Robolectric's
 * bindService. Purchase results and broadcasts are fed back in, and the toasts, dialogs and saved
 * account type are checked.
 */
package fi.quadatro.seecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends AppTest {
    /**
     * Purchase JSON for the premium sku. It has a token and an empty payload.
     */
    static final String PREMIUM = "{\"productId\":\"seecloud_premium_account\",\"purchaseToken\":\"t1\",\"developerPayload\":\"\"}";
    /**
     * Used as a signature that the tests expect not to verify against the app's key.
     */
    static final String UNSIGNED = "bm90IHNpZ25lZA==";
    BillingServiceStandIn play = new BillingServiceStandIn();

    // the host hands the Play billing service to bindService
    ImageAnalyzeActivity startWithPlay() {
        grantLocation();
        // Without this, binding fails and billing setup reports the service as unavailable, which
        // is the case the first test relies on.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), play);
        return start();
    }

    void analysed(int images, long secondsAgo) {
        // The time is written in seconds, secondsAgo before now. For example, analysed(1, 3600)
        // means one image, analysed an hour ago.
        prefs.edit().putInt("analyzedImages", images).putInt("lastAnalyzedImageTime", (int) (System.currentTimeMillis() / 1000 - secondsAgo)).commit();
    }

    // Open photo library from the menu: true when the gallery is started
    static boolean openLibraryGoesOn(ImageAnalyzeActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.open_photo_library);
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 2 with ACTION_PICK is the gallery request. Any dialog or refusal leaves no
        // such intent.
        return started != null && started.requestCode == 2 && Intent.ACTION_PICK.equals(started.intent.getAction());
    }

    @Test
    public void withoutBillingFourImagesGoOnAndFiveAreRefused() {
        grantLocation();
        ImageAnalyzeActivity activity = start();
        analysed(4, 60);
        assertTrue(openLibraryGoesOn(activity));
        analysed(5, 3600);
        assertFalse(openLibraryGoesOn(activity));
        assertEquals("Error connecting to Play store. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void regularAccountIsGatedByImageCountAndPremiumIsNot() {
        ImageAnalyzeActivity activity = startWithPlay();
        analysed(0, 0);
        assertTrue(openLibraryGoesOn(activity));
        // After one image an upgrade dialog appears. Its negative button still opens the gallery
        // with request code 2.
        analysed(1, 3600);
        assertFalse(openLibraryGoesOn(activity));
        assertTrue(dialogMessage().startsWith("Would you like to know more about the clouds in the sky?"));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().requestCode == 2);
        analysed(3, 3600);
        assertTrue(openLibraryGoesOn(activity));
        // The gate is shown again at 5 and 10 images, and its message names the count.
        for (int images : new int[] {5, 10}) {
            analysed(images, 3600);
            assertFalse(openLibraryGoesOn(activity));
            assertTrue(dialogMessage().startsWith("You have analyzed " + images + " images."));
            click(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(shadowOf(activity).getNextStartedActivityForResult().requestCode == 2);
        }
        // Account type 1, which is premium, skips the gate.
        prefs.edit().putInt("accountType", 1).commit();
        assertTrue(openLibraryGoesOn(activity));
    }

    @Test
    public void withinFifteenMinutesTheWaitDialogDoesNotGoOn() {
        ImageAnalyzeActivity activity = startWithPlay();
        // An image analysed 30 seconds ago falls within the fifteen-minute window. That dialog's
        // only way out does not open the gallery.
        analysed(3, 30);
        assertFalse(openLibraryGoesOn(activity));
        assertTrue(dialogMessage().startsWith("Please wait 15 minutes before sending a new request"));
        assertEquals("I'll wait", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void upgradeIsAnsweredUnpaidUnlessPlaySaysItIsOwned() {
        ImageAnalyzeActivity activity = startWithPlay();
        analysed(1, 3600);
        openLibraryGoesOn(activity);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing: "));
        assertEquals(0, prefs.getInt("accountType", -1));

        // Play answers the buy request with response 7 and no intent. The app is expected to treat
        // that as already owned and restore premium.
        play.answerBuyWith(7, null);
        openLibraryGoesOn(activity);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Premium account restored.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("accountType", -1));
    }

    @Test
    public void cancelledPurchaseSaysNothingAndAnUnverifiedOneIsRefused() {
        play.answerBuyWith(0, PendingIntent.getActivity(application, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
        ImageAnalyzeActivity activity = startWithPlay();
        analysed(1, 3600);
        openLibraryGoesOn(activity);
        click(DialogInterface.BUTTON_POSITIVE);
        // The app launches the purchase with request code 10001. That is the code later results
        // must carry to reach handleActivityResult.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A cancelled result with no data becomes a user-cancelled result, and the test expects no
        // toast for it.
        activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertEquals(0, ShadowToast.shownToastCount());

        openLibraryGoesOn(activity);
        click(DialogInterface.BUTTON_POSITIVE);
        activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", PREMIUM).putExtra("INAPP_DATA_SIGNATURE", UNSIGNED));
        // The failure toast shows the result message with its -1003 verification code.
        assertEquals("Error purchasing: Signature verification failed (response: -1003)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getInt("accountType", -1));
    }

    @Test
    public void purchaseWithoutValidSignatureIsRefusedAtStartAndOnBroadcast() throws Exception {
        // The owned premium purchase carries a signature that does not verify, so the inventory
        // query leaves it out.
        play.own(PREMIUM, UNSIGNED);
        prefs.edit().putInt("accountType", 2).commit();
        startWithPlay();
        waitFor(() -> "Purchase is null!".equals(ShadowToast.getTextOfLatestToast()));
        int shown = ShadowToast.shownToastCount();

        application.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // The broadcast causes one toast announcing the query and one for the requery's result,
        // hence two more toasts. The account type stays 2.
        waitFor(() -> ShadowToast.shownToastCount() == shown + 2);
        assertTrue(ShadowToast.showedToast("Received broadcast notification. Querying inventory."));
        assertEquals("Purchase is null!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs.getInt("accountType", -1));
    }
}
