/*
 * Covers the launch path when only the main assets are packed. The screen shows a background, then
 * starts com.example.host.MainActivity as a new launcher task and finishes. With the application's
 * meta-data removed, it starts nothing but still finishes.
 */
package com.bz.simplesdk.releasedata;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main assets alone: no archive to release. */
@RunWith(AppRunner.class)
public class NoArchiveTest {

    @Test
    public void launchShowsBackgroundThenStartsNextActivity() {
        ReleaseDataActivity activity = AppRunner.launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertNotNull(content.getChildAt(0).getBackground());

        // The next activity is checked only after the main looper advances 50 ms, so that work
        // queued or briefly delayed during launch has run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.host.MainActivity", next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
        // assertEquals on getFlags requires exactly FLAG_ACTIVITY_NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingMetaDataStillFinishes() {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        // Clears the application's meta-data in the package manager before the launch, so the
        // screen runs without any of it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(name).applicationInfo.metaData = null;
        ReleaseDataActivity activity = AppRunner.launch();

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        // With no meta-data nothing is started, yet the activity must still be finishing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
