/*
 * Robolectric tests that drive ImageAnalyzeActivity through taking a photo, picking one from the
 * gallery, tapping the shown image to crop it again, and sending the GPS fix with an analysis
 * request. Each test clicks a menu item or view, takes the screen the app started with
 * nextStarted, and answers it with receiveResult as if that screen had returned. Gallery serves as
 * the MediaStore provider, and its static path carries a file path to and from the app. Most flows
 * end in the shared cropsAndAnalyses check.
 */
package fi.quadatro.seecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.soundcloud.android.crop.CropImageActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import proto.CloudProtocol;

public class PhotoTest extends AppTest {
    // the host's media provider: it scans a file for a content Uri, and its query answers the file
    public static class Gallery extends ContentProvider {
        /**
         * Static, so it outlives each test: call overwrites it with the app's path and query
         * answers it, so a test sets it first when the app only queries.
         */
        static String path;

        public boolean onCreate() {
            return true;
        }

        public Bundle call(String method, String arg, Bundle extras) {
            path = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * The row holds only path, so the projection must name exactly one column: MatrixCursor
         * rejects a row whose length differs from its column count.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static ShadowActivity.IntentForResult nextStarted(ImageAnalyzeActivity activity, int requestCode) {
        // Removes the intent it returns, so repeated calls walk through the started screens; with
        // none started it gives null and the requestCode read throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    // the crop screen is started for the image, and its result is analysed
    static void cropsAndAnalyses(ImageAnalyzeActivity activity, Uri image) throws Exception {
        ShadowActivity.IntentForResult crop = nextStarted(activity, 6709);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(image, crop.intent.getData());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Nothing runs the crop screen here, so the test writes the 300 by 300 result itself at
        // the output path the app chose.
        writeImage(new File(cropped.getPath()), 300, 300);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        // The text depends on the analysis answer, so every caller sets up useAnalysisServer
        // before this delivers the crop result.
        waitFor(() -> text(activity).startsWith("This is a cumulus cloud."));
    }

    @Test
    public void takePhotoCropsAndAnalysesThePhoto() throws Exception {
        useAnalysisServer();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        PackageManager packageManager = application.getPackageManager();
        // The camera feature plus an activity taking ACTION_IMAGE_CAPTURE in the default category,
        // which implicit starts require, lets take_photo start a capture instead of showing the
        // toast checked in withoutCameraTakePhotoSaysSo.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packageManager).addActivityIfNotPresent(camera);
        shadowOf(packageManager).addIntentFilterForActivity(camera, capture);
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        grantLocation();
        ImageAnalyzeActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.take_photo);
        ShadowActivity.IntentForResult photo = nextStarted(activity, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        // Gallery.path was set by the app's call to the provider before the camera started, so it
        // names the file the photo goes to.
        File file = new File(Gallery.path);
        assertEquals(new File(Environment.getExternalStorageDirectory(), ".seecloud"), file.getParentFile());
        assertTrue(file.getName().endsWith(".jpg"));
        // The result carries no data Intent, so the app must crop the file it chose itself, which
        // is why the test writes the 640 by 480 photo there.
        writeImage(file, 640, 480);
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, null);
        cropsAndAnalyses(activity, Uri.fromFile(file));
    }

    @Test
    public void withoutCameraTakePhotoSaysSo() {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        grantLocation();
        ImageAnalyzeActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.take_photo);
        assertEquals("Device has no camera!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pickedPictureIsResizedToFit600AndCropped() throws Exception {
        // query answers this 1200 by 900 image for the picked content Uri.
        Gallery.path = writeImage(new File(application.getCacheDir(), "picked.jpg"), 1200, 900).getPath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImageAnalyzeActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.open_photo_library);
        Intent pick = nextStarted(activity, 2).intent;

        // A result without data counts as no pick and starts nothing, so the next result still
        // finds the pick flow waiting.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("No image selected", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // Peeked, not popped, so cropsAndAnalyses can still take this crop intent and check its
        // code; its data is the resized copy.
        Uri resized = shadowOf(activity).peekNextStartedActivityForResult().intent.getData();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resized.getPath(), bounds);
        // Fit to 600: the longer side 1200 halves to 600, so 900 becomes 450 and the 4:3 ratio
        // holds.
        assertEquals(600, bounds.outWidth);
        assertEquals(450, bounds.outHeight);
        useAnalysisServer();
        cropsAndAnalyses(activity, resized);
    }

    @Test
    public void withoutReadPermissionAsksThenSaysRefusedOrCropsOnceGranted() throws Exception {
        Gallery.path = writeImage(new File(application.getCacheDir(), "picked.jpg"), 1200, 900).getPath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        grantLocation();
        ImageAnalyzeActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.open_photo_library);
        shadowOf(activity).receiveResult(nextStarted(activity, 2).intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // Without read permission, the pick asks for it with request code 4 instead of cropping.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Nothing answers the request under Robolectric, so the test delivers the system's answer
        // itself.
        activity.onRequestPermissionsResult(4, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Unable to read images from gallery", ShadowToast.getTextOfLatestToast());

        // Granted in the shadow too, so the app's own permission check agrees with the grant
        // delivered next.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(4, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The kept pick then goes on to cropping, with a file Uri as for the resized copy in the
        // test above.
        assertEquals("file", nextStarted(activity, 6709).intent.getData().getScheme());
    }

    @Test
    public void tapOnShownImageCropsItAgain() throws Exception {
        grantLocation();
        ImageAnalyzeActivity activity = start();
        activity.findViewById(R.id.image_view).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        File last = writeImage(new File(application.getCacheDir(), "last.jpg"), 300, 300);
        // A fresh activity is started because the last image is read from these keys at start.
        prefs.edit().putString("lastAnalyzedImageName", last.getPath()).putString("lastAnalyzedImageDescription", "This is a <b>cumulus</b> cloud.").commit();
        activity = start();
        activity.findViewById(R.id.image_view).performClick();
        useAnalysisServer();
        cropsAndAnalyses(activity, Uri.fromFile(last));
    }

    @Test
    public void grantedLocationStartsGpsUpdatesAndTheFixGoesIntoTheRequest() throws Exception {
        // Built through a controller rather than start() so the screen can be destroyed at the
        // end.
        ActivityController<ImageAnalyzeActivity> controller = Robolectric.buildActivity(ImageAnalyzeActivity.class).setup();
        ImageAnalyzeActivity activity = controller.get();
        grantLocation();
        // Request code 6 carries the location grant, which must start exactly one GPS listener.
        activity.onRequestPermissionsResult(6, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        shadowOf(locationManager).simulateLocation(fix);
        idle();

        // a server that keeps the request
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // Port 0 takes any free port; the handler copies the whole body before answering, so by
        // the time the app's failure toast appears the request is complete.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/analyze", exchange -> {
            exchange.getRequestBody().transferTo(request);
            // 500 with length -1 sends no body; the app shows a toast for it, which is what the
            // wait below watches for.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        proxyTo(server.getAddress().getPort());
        cropped(activity, writeImage(new File(application.getCacheDir(), "crop.jpg"), 300, 300));
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        server.stop(0);
        CloudProtocol.Location location = CloudProtocol.Request.parseFrom(request.toByteArray()).getInfo().getLocation();
        // Checked to 1e-9, so the fix must reach the request unrounded.
        assertEquals(60.17, location.getLatitude(), 1e-9);
        assertEquals(24.94, location.getLongitude(), 1e-9);

        // updates end with the screen
        controller.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
