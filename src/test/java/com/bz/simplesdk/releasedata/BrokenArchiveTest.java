/*
 * Checks that a data.save which is not a zip makes the release fail: each launch shows
 * Config.failedTips as a toast and starts no next activity, and a second launch in the same test
 * fails the same way.
 */
package com.bz.simplesdk.releasedata;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A data.save that is no zip: no byte lands. */
@RunWith(AppRunner.class)
@AppRunner.Assets("src/test/assets/broken")
public class BrokenArchiveTest {

    @Test
    public void failedReleaseShowsToastAndStopsOnEachRun() throws Exception {
        AppRunner.addExternalStorage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int run = 1; run <= 2; run++) {
            ReleaseDataActivity activity = AppRunner.launch();
            // The toast count builds up across the loop, so run 1 waits for one toast and run 2
            // for two. The lambda needs this effectively final copy of run.
            int shown = run;
            assertTrue(AppRunner.idleUntil(() -> ShadowToast.shownToastCount() == shown));
            assertEquals(Config.failedTips, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
