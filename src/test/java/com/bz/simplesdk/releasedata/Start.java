/*
 * Runs the launch once as a command-line program and prints what it left behind. main sets the
 * archives property, calls JUnitCore, prints each failure's trace and exits with 0 or 1. The start
 * test keeps calling playDevice while idling, until the screen finishes or the failure toast
 * shows. It then lists every file under the data root, the external app folder and the obb folder,
 * and prints the next activity and the latest toast.
 */
package com.bz.simplesdk.releasedata;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: launches ReleaseDataActivity under Robolectric as Android's launcher does,
 * on the archives in the folder named on the command line, and plays the device's part: external
 * storage present, the storage permission answered Allow, all-files access granted in settings.
 */
@RunWith(AppRunner.class)
public class Start {

    /**
     * The request last answered. Comparing by reference means each request is answered once,
     * however many idle steps pass.
     */
    private ShadowActivity.PermissionsRequest answered;

    public static void main(String[] args) {
        // This must be set before JUnitCore runs, because AppRunner's constructor reads it to
        // choose the extra assets folder.
        System.setProperty("archives", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRunner.addExternalStorage();
        // MODE_DEFAULT leaves all-files access not held, so the settings path gets played too.
        AppRunner.setAllFilesAccess(AppOpsManager.MODE_DEFAULT);
        ReleaseDataActivity activity = AppRunner.launch();
        System.out.println("Launched ReleaseDataActivity");

        // The result of idleUntil is ignored: after 10 s the listing and report are printed
        // anyway.
        AppRunner.idleUntil(() -> {
            playDevice(app, activity);
            return activity.isFinishing() || Config.failedTips.equals(ShadowToast.getTextOfLatestToast());
        });
        list("Data root", new File(app.getFilesDir().getParent()));
        list("External app folder", app.getExternalCacheDir().getParentFile());
        list("Obb folder", app.getObbDir());
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started next: " + (next == null || next.getComponent() == null ? "none" : next.getComponent().getClassName()));
        System.out.println("Toast: " + (ShadowToast.getLatestToast() == null ? "none" : ShadowToast.getTextOfLatestToast()));
    }

    private void playDevice(Application app, Activity activity) {
        ShadowActivity screen = shadowOf(activity);
        if (screen.getLastRequestedPermission() != answered) {
            answered = screen.getLastRequestedPermission();
            System.out.println("Permission asked: " + Arrays.toString(answered.requestedPermissions) + ", answered Allow");
            shadowOf(app).grantPermissions(answered.requestedPermissions);
            // A new int array is all zeros, which equals PERMISSION_GRANTED, so every permission
            // is answered Allow.
            AppRunner.answerPermissions(activity, new int[answered.requestedPermissions.length]);
        }
        // Peeking leaves any other started activity in place. The settings intent is then taken
        // off the queue, so it is handled only once.
        ShadowActivity.IntentForResult started = screen.peekNextStartedActivityForResult();
        if (started != null && Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION.equals(started.intent.getAction())) {
            screen.getNextStartedActivityForResult();
            System.out.println("Settings screen opened: all-files access, granted");
            AppRunner.setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
            screen.receiveResult(started.intent, Activity.RESULT_OK, null);
        }
    }

    private static void list(String name, File dir) {
        System.out.println(name + ": " + dir);
        list(dir, dir);
    }

    private static void list(File root, File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file, which is printed with its path relative to the
        // listed root. Folders print no line of their own, and an empty folder prints nothing.
        if (children == null) {
            System.out.println("  " + root.toPath().relativize(file.toPath()) + " (" + file.length() + " bytes)");
            return;
        }
        // Sorting by path keeps the listing in a fixed order.
        Arrays.sort(children);
        for (File child : children) {
            list(root, child);
        }
    }
}
