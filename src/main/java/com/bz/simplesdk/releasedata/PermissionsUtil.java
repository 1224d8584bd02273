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

/**
 * Storage permission helper. request and jumpSettingsAction cast ctx to Activity, so ctx must be
 * one.
 */
public class PermissionsUtil {

    private Context ctx;
    private final LinkedList<String> virtualList = new LinkedList<>();

    public int REQUEST_EXTERNAL_STORAGE = 10086;
    public int REQUEST_SETTINGS_ACTION = 10087;
    private final String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public PermissionsUtil(Context context) {
        this.ctx = context;

        String sw_hz = "com.shanwan.virtual";
        String sw_zs = "com.shanwan.zhushou";
        String hz_hz = "com.upgadata.up7723";
        String hz_zs = "com.upgadata.zhushou";
        String yyb_hz = "com.upgadata.bzvirtual";
        String ssm_hz = "com.sosomod.freegame";
        String ssm_zs = "com.sosomod.zhushou";
        String ssm_zs2 = "com.sosomod.space";

        virtualList.add(sw_hz);
        virtualList.add(sw_zs);
        virtualList.add(hz_hz);
        virtualList.add(hz_zs);
        virtualList.add(yyb_hz);
        virtualList.add(ssm_hz);
        virtualList.add(ssm_zs);
        virtualList.add(ssm_zs2);
    }

    public boolean check(){
        int permission = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    public void request(){
        ActivityCompat.requestPermissions((Activity)ctx, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    }

    public boolean jumpSettingsAction(){

        // API 30 and up also needs all-files access; that result returns through onActivityResult
        // with REQUEST_SETTINGS_ACTION.
        if(Build.VERSION.SDK_INT >= 30){

            if(isVirtualEnvironment()){
                //虚拟环境中不能跳转, 跳过授权
                return true;
            }

            if(!Environment.isExternalStorageManager()){
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                ((Activity) ctx).startActivityForResult(intent, REQUEST_SETTINGS_ACTION);
                // false means the caller must wait for the settings screen to come back.
                return false;
            }
        }

        return true;
    }

    public boolean isVirtualEnvironment(){

        try{
            //虚拟空间 判断存储
            String dataDir = ctx.getApplicationContext().getFilesDir().getAbsolutePath();

            // A match is any listed package name appearing anywhere in the files dir path.
            for(String packageStr : virtualList){
                if(dataDir.contains(packageStr)){
                    return true;
                }
            }

            return false;
        }catch (Exception e){
            e.printStackTrace();
        }

        // Reached only when the path lookup throws, so a failure counts as virtual and the
        // settings jump is skipped.
        return true;
    }

}
