/*
 * Holds the test helpers the app's tests share. They build real JPEGs, point the app's HTTP
 * traffic at a local server through proxy properties, and feed activity results in directly. They
 * also poll the Robolectric main looper until asynchronous work has posted its results, and read
 * the dialogs and toasts the app shows.
 */
package fi.quadatro.seecloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;
import com.sun.net.httpserver.HttpServer;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import example.analysis.AnalysisServer;

// What the tests share: the app's preferences, images as a camera writes them, waiting for work
// that the app does off the main thread, and the dialogs it shows.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application application = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is private, and these are the same preferences the app reads, so a test can set state
     * before acting and check it afterwards.
     */
    SharedPreferences prefs = application.getSharedPreferences("SeeCloud", 0);

    static final int SKY = Color.rgb(70, 130, 220);
    /**
     * Started once and kept for the whole JVM. Port 0 lets the system pick a free port.
     */
    static HttpServer server;

    // the app's URL stays; the proxy settings send it to this machine
    static void proxyTo(int port) {
        // Setting these system properties makes Java's HTTP connections go through the proxy, so
        // the app's unchanged URL reaches the local port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    static void useAnalysisServer() throws IOException {
        if (server == null) server = AnalysisServer.start(0);
        proxyTo(server.getAddress().getPort());
    }

    ImageAnalyzeActivity start() {
        return Robolectric.setupActivity(ImageAnalyzeActivity.class);
    }

    void grantLocation() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // a photo of the sky: its upper half blue, its lower half grey cloud
    static File writeImage(File file, int width, int height) throws IOException {
        return writeImage(file, width, height, Color.rgb(200, 200, 205));
    }

    static File writeImage(File file, int width, int height, int lowerHalf) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // For a height of 300, rows 0 to 149 are SKY and rows 150 to 299 take the lower
                // colour.
                bitmap.setPixel(x, y, y < height / 2 ? SKY : lowerHalf);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The pixels are compressed to a JPEG at quality 95, so the app decodes a real file as
            // it would a camera photo.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    // the crop screen's result for a cropped image
    static void cropped(ImageAnalyzeActivity activity, File image) {
        // Calls onActivityResult directly with the crop request code and the output URI, so no
        // crop screen runs.
        activity.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image)));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 400 times with a 25 ms sleep, about ten seconds. Each round first runs whatever
     * work has been posted to the main looper.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    static String text(ImageAnalyzeActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_view)).getText().toString();
    }

    /**
     * Idles first, so a dialog that was posted but not yet shown is the one returned.
     */
    static AlertDialog dialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        // Idles after the click, so whatever the button starts has run before the test checks.
        idle();
    }
}
