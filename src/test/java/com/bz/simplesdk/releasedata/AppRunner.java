package com.bz.simplesdk.releasedata;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a class under Robolectric as this app: Debian's aapt packs the manifest, the main assets and
 * the folder that the class's {@link Assets} names (else the start's folder) into the resource apk.
 */
public class AppRunner extends RobolectricTestRunner {

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Assets {
        String value();
    }

    private final Properties properties = new Properties();

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        Assets assets = testClass.getAnnotation(Assets.class);
        String folder = assets != null ? assets.value() : System.getProperty("archives", "");
        String manifest = new File("src/main/AndroidManifest.xml").getAbsolutePath();
        File apk = new File("target/apk/" + testClass.getSimpleName() + ".apk").getAbsoluteFile();
        apk.getParentFile().mkdirs();
        List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f",
                "-M", manifest, "-A", "src/main/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()));
        if (!folder.isEmpty()) {
            aapt.addAll(Arrays.asList("-A", folder));
        }
        try {
            if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) {
                throw new InitializationError("aapt failed: " + aapt);
            }
        } catch (Exception e) {
            throw new InitializationError(e);
        }
        properties.setProperty("android_merged_manifest", manifest);
        properties.setProperty("android_resource_apk", apk.getPath());
        properties.setProperty("android_custom_package", "com.bz.simplesdk.releasedata");
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        return properties;
    }

    /** The device's external storage, which Robolectric lacks until a folder is added; one a run. */
    public static void addExternalStorage() {
        ShadowEnvironment.addExternalDir("sdcard-" + System.nanoTime());
    }

    /** Sets whether the app holds all-files access (MODE_ALLOWED) or not (MODE_DEFAULT, MODE_ERRORED). */
    public static void setAllFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** Answers the storage request as Android's permission screen does, one result a permission. */
    public static void answerPermissions(Activity activity, int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, data);
    }

    /** Launches the screen the way Android's launcher does. */
    public static ReleaseDataActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(ReleaseDataActivity.class, intent).setup().get();
    }

    /** Runs the main looper, letting the release thread work, until done holds or 10 s pass. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return done.getAsBoolean();
    }
}
