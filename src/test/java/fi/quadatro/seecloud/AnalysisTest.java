/*
 * Drives a full analysis. A generated photo is fed in as the crop screen's result, the app posts
 * it to the local analysis server through the proxy, and the tests wait until the result text
 * appears. They then check the shown image, the text, the hidden progress indicator and the
 * preferences the app saves.
 */
package fi.quadatro.seecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import example.analysis.AnalysisServer;

public class AnalysisTest extends AppTest {
    /**
     * Waits for non-empty text, because the request runs off the main thread and its result
     * reaches the view only after the main looper runs.
     */
    ImageAnalyzeActivity analyse(File image) throws Exception {
        useAnalysisServer();
        ImageAnalyzeActivity activity = start();
        cropped(activity, image);
        waitFor(() -> !text(activity).isEmpty());
        return activity;
    }

    @Test
    public void croppedImageIsShownAnalysedAndCounted() throws Exception {
        File image = writeImage(new File(application.getCacheDir(), "crop.jpg"), 300, 300);
        ImageAnalyzeActivity activity = analyse(image);
        assertNotNull(((ImageView) activity.findViewById(R.id.image_view)).getDrawable());
        assertTrue(text(activity), text(activity).matches("(?s)This is a cumulus cloud\\.\\s+Cumulus are detached, puffy white clouds.*"));
        assertEquals(View.GONE, activity.findViewById(R.id.activity_indicator).getVisibility());
        // A successful analysis records the image path, raises the count from 0 to 1, and stores
        // the backend version and the description with its HTML markup.
        assertEquals(image.getPath(), prefs.getString("lastAnalyzedImageName", ""));
        assertEquals(1, prefs.getInt("analyzedImages", 0));
        assertEquals("stand-in 1", prefs.getString("backendVersion", ""));
        assertTrue(prefs.getString("lastAnalyzedImageDescription", "").startsWith("This is a <b>cumulus</b> cloud."));
        // The time is stored in whole seconds as an int, and the check allows a minute of slack.
        assertTrue(System.currentTimeMillis() / 1000 - prefs.getInt("lastAnalyzedImageTime", 0) < 60);
    }

    @Test
    public void premiumAccountGetsConfidenceSecondFamilyAndExtendedDescription() throws Exception {
        // Account type 1 is premium, which adds a confidence percentage, a second cloud family and
        // height details.
        prefs.edit().putInt("accountType", 1).commit();
        String text = text(analyse(writeImage(new File(application.getCacheDir(), "crop.jpg"), 300, 300)));
        assertTrue(text, text.matches("(?s)This is a cumulus cloud with \\d\\d% confidence\\. It also contains elements from altocumulus cloud family \\(\\d+%\\)\\..*Height: base 0\\.5 to 2 km.*"));
    }

    @Test
    public void clearSkyHasItsOwnText() throws Exception {
        // Passing SKY as the lower half gives an all-blue image.
        File image = writeImage(new File(application.getCacheDir(), "sky.jpg"), 300, 300, SKY);
        assertTrue(text(analyse(image)).startsWith("Clear sky, no clouds detected."));
    }

    @Test
    public void noAnswerHidesProgressAndSaysConnectionFailed() throws Exception {
        // The server is started and stopped at once to get a port with nothing listening, so the
        // app's connection fails.
        HttpServer stopped = AnalysisServer.start(0);
        stopped.stop(0);
        proxyTo(stopped.getAddress().getPort());
        ImageAnalyzeActivity activity = start();
        cropped(activity, writeImage(new File(application.getCacheDir(), "crop.jpg"), 300, 300));
        waitFor(() -> activity.findViewById(R.id.activity_indicator).getVisibility() == View.GONE);
        assertEquals("Connection to server failed. Please try again later.", ShadowToast.getTextOfLatestToast());
        // A failed request leaves the analyzed-image count at 0.
        assertEquals(0, prefs.getInt("analyzedImages", 0));
    }
}
