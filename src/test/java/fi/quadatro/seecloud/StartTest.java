/*
 * Robolectric tests of what ImageAnalyzeActivity sets up at start: the toolbar menu, the stored
 * device and account values and the location request on a first start, and on a later start the
 * last analysed image and its description read back from prefs.
 */
package fi.quadatro.seecloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;

public class StartTest extends AppTest {
    @Test
    public void firstStartShowsMenuStoresDeviceAndAsksForLocation() {
        ImageAnalyzeActivity activity = start();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(3, menu.size());
        assertEquals("Take photo", menu.findItem(R.id.take_photo).getTitle().toString());
        assertEquals("Open photo library", menu.findItem(R.id.open_photo_library).getTitle().toString());
        assertEquals("Information", menu.findItem(R.id.information).getTitle().toString());
        // 36 characters is the length of a UUID's text form; the empty default would fail, so the
        // first start must write the value.
        assertEquals(36, prefs.getString("deviceUuid", "").length());
        assertEquals(0, prefs.getInt("accountType", -1));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
    }

    @Test
    public void laterStartShowsLastImageTurnedByExifAndItsDescription() throws Exception {
        File image = writeImage(new File(application.getCacheDir(), "last.jpg"), 800, 400);
        ExifInterface exif = new ExifInterface(image.getPath());
        // A quarter-turn orientation tag on an 800 by 400 JPEG, which the app must apply when it
        // shows the image rather than showing the raw pixel layout.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        prefs.edit().putString("lastAnalyzedImageName", image.getPath())
                .putString("lastAnalyzedImageDescription", "This is a <b>cumulus</b> cloud.").commit();

        ImageAnalyzeActivity activity = start();
        // The stored description holds HTML tags; the view shows it rendered, so its text has the
        // tags stripped.
        assertEquals("This is a cumulus cloud.", text(activity));
        // shown turned a quarter clockwise: the x axis becomes the y axis
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_view)).getDrawable()).getBitmap();
        float[] axis = {1, 0};
        // mapVectors ignores translation, so only the rotation and scale of the creating matrix
        // count; any scaling would change the vector's length and fail the check.
        shadowOf(shown).getCreatedFromMatrix().mapVectors(axis);
        assertArrayEquals(new float[] {0, 1}, axis, 1e-6f);

        // the image was removed since: the description still comes back
        assertTrue(image.delete());
        // Robolectric's BitmapFactory otherwise decodes even missing or invalid data into a
        // bitmap; with this off, the deleted file decodes to nothing, so the view is left without
        // a drawable.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        activity = start();
        assertEquals("This is a cumulus cloud.", text(activity));
        assertNull(((ImageView) activity.findViewById(R.id.image_view)).getDrawable());
    }
}
