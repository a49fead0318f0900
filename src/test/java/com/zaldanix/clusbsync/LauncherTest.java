package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program starts as the host starts it, and its first screen is the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @After
    public void tearDown() {
        Started.end();
    }

    @Test
    public void launcherShowsTheDashboard() {
        Activity activity = Start.launch();
        assertEquals(DejaLink.class, activity.getClass());
        List<String> texts = Start.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(texts.toString(), texts.containsAll(List.of("Today", "Calendar", "Tasks", "Contacts", "Memos")));
    }
}
