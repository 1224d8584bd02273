/*
 * Helpers over an Activity context. getMetaData reads a string from the application's manifest
 * meta-data. startActivity launches an activity of this package by class name as a launcher-style
 * main intent in a new task, then finishes the caller. Failures are printed and swallowed, so
 * getMetaData returns null in that case.
 */
package com.bz.simplesdk.releasedata;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class SimpleUtil {
    private Context ctx;

    public SimpleUtil(Context context){
        this.ctx = context;
    }

    public String getMetaData(String metaName){
        try{
            PackageManager packageManager = ctx.getPackageManager();
            // GET_META_DATA fills info.metaData; when the app declares no meta-data it is null,
            // and the resulting exception leads to the null return.
            @SuppressLint("WrongConstant") ApplicationInfo info = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);

            Bundle metaData = info.metaData;
            return metaData.getString(metaName);

        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public void startActivity(String name){
        try{

            // The context must be an Activity; otherwise the cast fails, the exception is printed
            // and nothing starts.
            Activity activity = (Activity) ctx;

            Intent intent = new Intent();
            intent.setClassName(activity.getPackageName(), name);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // setFlags replaces any other flags on the intent with FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            activity.startActivity(intent);
            activity.finish(); //finish when start

        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
