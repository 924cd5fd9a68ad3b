package fi.quadatro.seecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsMenuAndStoresDevice() {
        ImageAnalyzeActivity activity = Robolectric.setupActivity(ImageAnalyzeActivity.class);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(3, menu.size());
        assertEquals("Take photo", menu.findItem(R.id.take_photo).getTitle().toString());
        assertEquals("Open photo library", menu.findItem(R.id.open_photo_library).getTitle().toString());
        assertEquals("Information", menu.findItem(R.id.information).getTitle().toString());
        SharedPreferences prefs = activity.getSharedPreferences("SeeCloud", 0);
        assertEquals(36, prefs.getString("deviceUuid", "").length());
        assertEquals(0, prefs.getInt("accountType", -1));
    }
}
