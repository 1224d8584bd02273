/*
 * Answers two questions for the release flow: whether any of the three archives sits at the assets
 * root, and whether the stored run count equals the target that allows extraction.
 */
package com.bz.simplesdk.releasedata;

import android.content.Context;
import android.util.Log;

public class ReleaseCheck {

    private final Context ctx;

    public ReleaseCheck(Context context){
        this.ctx = context;
    }

    public boolean hasArchive(){
        //是否存在资源包
        try {

            // Only the assets root is listed, so archives in subfolders are not found; a listing
            // error is rethrown as an unchecked RuntimeException that carries the stack trace
            // text.
            String[] fileList = ctx.getAssets().list("");

            for (String fileName : fileList) {
                if (fileName.equals(Config.dataZipFileName)) {
                    return true;
                }
                if (fileName.equals(Config.extdataZipFileName)) {
                    return true;
                }
                if (fileName.equals(Config.extobbZipFileName)) {
                    return true;
                }
            }

            return false;
        }catch (Exception e){
            throw new RuntimeException(Log.getStackTraceString(e));
        }
    }

    public boolean countEquals(){
        int curCount = new SharedUtil(ctx).getCount();

        System.out.println("cur: " + curCount);
        System.out.println("target: " + Config.targetCount);

        // The test is exact equality, so once the count passes the target, later runs no longer
        // extract.
        return curCount == Config.targetCount;
    }

}
