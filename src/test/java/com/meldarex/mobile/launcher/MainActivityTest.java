package com.meldarex.mobile.launcher;

import static org.junit.Assert.assertTrue;

import com.meldarex.mobile.R;
import com.meldarex.mobile.launcher.fragments.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnHomeWithSettingsFile() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof HomeFragment);
        assertTrue(new File(activity.getExternalFilesDir(null), "SAMP/settings.ini").isFile());
    }
}
