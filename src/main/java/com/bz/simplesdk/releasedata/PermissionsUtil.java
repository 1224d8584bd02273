/*
 * Checks and requests storage access for the release activity. check and request cover the runtime
 * storage permission. jumpSettingsAction covers all-files access on API 30 and above: it opens the
 * system settings screen and reports false until access is granted, unless the app's files-dir
 * path shows it is running inside one of the listed hosts. The context must be an Activity for
 * request and jumpSettingsAction, because both cast it.
 */
package com.bz.simplesdk.releasedata;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.util.LinkedList;

public class PermissionsUtil {

    private Context ctx;
    /**
     * Package names searched for as substrings of the app's files-dir path by
     * isVirtualEnvironment.
     */
    private final LinkedList<String> virtualList = new LinkedList<>();

    /**
     * Request codes that the activity compares against in its permission and activity result
     * callbacks.
     */
    public int REQUEST_EXTERNAL_STORAGE = 10086;
    public int REQUEST_SETTINGS_ACTION = 10087;
    private final String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public PermissionsUtil(Context context) {
        this.ctx = context;

        virtualList.add("com.shanwan.virtual");
        virtualList.add("com.shanwan.zhushou");
        virtualList.add("com.upgadata.up7723");
        virtualList.add("com.upgadata.zhushou");
        virtualList.add("com.upgadata.bzvirtual");
        virtualList.add("com.sosomod.freegame");
        virtualList.add("com.sosomod.zhushou");
        virtualList.add("com.sosomod.space");
    }

    public boolean check(){
        // Only the write permission is checked here, while request asks for read and write
        // together.
        int permission = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    public void request(){
        ActivityCompat.requestPermissions((Activity)ctx, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    }

    public boolean jumpSettingsAction(){

        if(Build.VERSION.SDK_INT >= 30){

            if(isVirtualEnvironment()){
                //虚拟环境中不能跳转, 跳过授权
                return true;
            }

            if(!Environment.isExternalStorageManager()){
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                ((Activity) ctx).startActivityForResult(intent, REQUEST_SETTINGS_ACTION);
                // False tells the caller to stop for now; the settings screen's result reaches the
                // Activity's onActivityResult.
                return false;
            }
        }

        return true;
    }

    public boolean isVirtualEnvironment(){

        try{
            //虚拟空间 判断存储
            String dataDir = ctx.getApplicationContext().getFilesDir().getAbsolutePath();

            // For example, a files dir whose path contains "com.sosomod.space" matches this loop,
            // and the method returns true.
            for(String packageStr : virtualList){
                if(dataDir.contains(packageStr)){
                    return true;
                }
            }

            return false;
        }catch (Exception e){
            e.printStackTrace();
        }

        // Any exception while reading the path also counts as a virtual environment, so the
        // all-files check is skipped.
        return true;
    }

}
