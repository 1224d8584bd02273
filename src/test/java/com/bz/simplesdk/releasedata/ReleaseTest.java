/*
 * Drives the release of the three archives from the archives folder, both through the screen's
 * permission paths and directly through ReleaseUtils. Each test gets fresh external storage in
 * setUp. grantStorage, AppRunner.answerPermissions and setAllFilesAccess play the device's
 * answers, and idleUntil lets the release thread run until the screen finishes. assertReleased
 * checks the file each archive leaves: data.txt in the files folder, extdata.txt under the
 * external app folder and main.obb in the obb folder.
 */
package com.bz.simplesdk.releasedata;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** data.save, extdata.save and extobb.save in assets. */
@RunWith(AppRunner.class)
@AppRunner.Assets("src/test/assets/archives")
public class ReleaseTest {

    /**
     * The order matters: it is compared with the request by assertArrayEquals, and the results
     * passed to answerPermissions follow it.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Robolectric has no external storage until a folder is added, and the new folder name
        // each time keeps one test's files apart from another's.
        AppRunner.addExternalStorage();
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(STORAGE);
    }

    private String read(File file) throws Exception {
        // Returns null for a missing file, so assertEquals reports the absence rather than
        // throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
    }

    private void assertReleased() throws Exception {
        assertEquals("data", read(new File(app.getFilesDir(), "data.txt")));
        // The external files folder is taken as the files folder beside the external cache folder.
        assertEquals("extdata", read(new File(app.getExternalCacheDir().getParent(), "files/extdata.txt")));
        assertEquals("extobb", read(new File(app.getObbDir(), "main.obb")));
    }

    @Test
    public void storagePermissionIsAskedUntilGranted() throws Exception {
        ReleaseDataActivity activity = AppRunner.launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);

        // With a rationale allowed for WRITE and that permission denied, the screen asks again:
        // the last request is a new object and the activity stays open.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        AppRunner.answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());

        // Granting in the shadow application before answering both as GRANTED lets the release
        // start.
        grantStorage();
        AppRunner.answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertTrue(AppRunner.idleUntil(activity::isFinishing));
        assertReleased();
    }

    @Test
    public void storagePermissionDeniedForGoodFails() {
        ReleaseDataActivity activity = AppRunner.launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();

        AppRunner.answerPermissions(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        // With no rationale for the denied permissions the screen asks no more, so the last
        // request is the same object and the failure toast shows.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Config.failedTips, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allFilesAccessOpensSettingsThenResumes() throws Exception {
        grantStorage();
        // MODE_ERRORED leaves all-files access missing even with storage granted, so the launch
        // opens the settings screen for a result.
        AppRunner.setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        ReleaseDataActivity activity = AppRunner.launch();

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        // The 300 ms pause gives a release thread time to run if one had started, and data.txt
        // must still be absent.
        Thread.sleep(300);
        assertFalse(new File(app.getFilesDir(), "data.txt").exists());

        AppRunner.setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // Access turns allowed before the result comes back, as when the user grants it in
        // settings.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(AppRunner.idleUntil(activity::isFinishing));
        assertReleased();
    }

    @Test
    public void virtualEnvironmentSkipsAllFilesAccess() {
        AppRunner.setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        // A context that is its own application context and reports a files folder under another
        // app's virtual path. The test expects jumpSettingsAction to return true for it, although
        // all-files access is errored.
        Context virtual = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public File getFilesDir() {
                return new File("/data/data/com.sosomod.space/virtual/files");
            }
        };
        assertTrue(new PermissionsUtil(virtual).jumpSettingsAction());
    }

    @Test
    public void firstRunReleasesWithProgressThenStartsNextActivity() throws Exception {
        grantStorage();
        ReleaseDataActivity activity = AppRunner.launch();

        assertTrue(AppRunner.idleUntil(activity::isFinishing));
        assertReleased();
        // The release showed a ProgressDialog and dismissed it before the screen finished.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("com.example.host.MainActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterRunReleasesNothing() throws Exception {
        // One addCount marks the app as already run, so the launch finishes without releasing:
        // there is no data.txt and no dialog.
        new SharedUtil(app).addCount();
        grantStorage();
        ReleaseDataActivity activity = AppRunner.launch();

        assertTrue(AppRunner.idleUntil(activity::isFinishing));
        assertFalse(new File(app.getFilesDir(), "data.txt").exists());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void entryThatCannotBeWrittenFailsTheRelease() {
        // A folder at data.txt's path keeps that entry from being written, so silence must return
        // false.
        new File(app.getFilesDir(), "data.txt").mkdirs();
        assertFalse(new ReleaseUtils(app).silence());
    }

    @Test
    public void runReleasesSilently() throws Exception {
        // The files are checked straight after run returns, with no idling, and no dialog may
        // appear.
        ReleaseUtils.run(app);

        assertReleased();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
