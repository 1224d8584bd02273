/*
 * Entry screen that releases bundled data and then starts the next activity. onCreate builds the
 * helpers, shows a background from assets and calls doWork. doWork moves straight on when no
 * archive exists; otherwise it requires the storage permission and, from API 30, all-files access.
 * The permission and settings callbacks both call doWork again. Extraction runs on a worker thread
 * and reports back through handler messages 100 (continue) and 101 (show failure). The next
 * activity's class name comes from manifest meta-data.
 */
package com.bz.simplesdk.releasedata;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.gntc.io.interfac.Main;

public class ReleaseDataActivity  extends Activity {

    private PermissionsUtil permissionsUtil;
    private ReleaseCheck releaseCheck;
    private SimpleUtil simpleUtil;
    private ReleaseUtils releaseUtils;

    /**
     * Created on the thread that builds the activity, so messages from the worker thread are
     * handled there, where finish and Toast run.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    nextActivity();
                    break;
                case 101:
                    failedTips();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    };

    //当活动启动时调用
    @Override
    protected void onCreate(Bundle bundle){
        Main.ey(this);
        com.gnkp.io.interfac.Main.q(this);


        super.onCreate(bundle);

        simpleUtil = new SimpleUtil(this);
        releaseUtils = new ReleaseUtils(this);
        permissionsUtil = new PermissionsUtil(this);
        releaseCheck = new ReleaseCheck(this);

        setBackground();

        doWork();
    }

    private void setBackground(){
        try {
            //背景
            RelativeLayout backgroundLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            String picName = "releaseDataBackground.png";

            // The image is read from the assets root; if it is missing, the exception is printed
            // and the activity has no background.
            Drawable drawable = Drawable.createFromStream(getAssets().open(picName), picName);
            backgroundLayout.setBackground(drawable);
            addContentView(backgroundLayout, backgroundLayoutParams);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void nextActivity(){
        try{

            // The class name comes from the application's meta-data entry releasedatanextactivity
            // and is started within this package.
            String className = simpleUtil.getMetaData("releasedatanextactivity");
            simpleUtil.startActivity(className);
            finish();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void failedTips(){
        Toast.makeText(this, Config.failedTips, Toast.LENGTH_LONG).show();
    }

    private void doWork(){

        //无数据文件
        if(!releaseCheck.hasArchive()){
            // With no archive there is nothing to extract, so the next activity opens after a 50
            // ms delay.
            handler.sendEmptyMessageDelayed(100, 50);
            return;
        }
        //动态权限
        if(!permissionsUtil.check()){
            // The answer arrives in onRequestPermissionsResult, which calls doWork again once
            // every requested permission is granted.
            permissionsUtil.request();
            return;
        }
        // All-files access: false waits for the settings screen; onActivityResult calls doWork again.
        if(!permissionsUtil.jumpSettingsAction()){
            return;
        }

        // Extraction blocks, so it runs off the main thread; ReleaseUtils posts its own progress
        // dialog messages. dynamic also returns true when the count does not match and extraction
        // is skipped, so later launches pass straight on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(releaseUtils.dynamic()){
                    handler.sendEmptyMessageDelayed(100, 50);
                }else{
                    // On failure the activity stays open and shows the failure toast, with no
                    // automatic retry.
                    handler.sendEmptyMessageDelayed(101, 100);
                }
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionsUtil.REQUEST_EXTERNAL_STORAGE) {

            for (int i = 0; i < permissions.length; i++) {
                // A denied entry asks again while Android would still show the request; denied for
                // good (or by the system), asking again would loop, so the release fails here.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        permissionsUtil.request();
                    } else {
                        failedTips();
                    }
                    return;
                }
            }

            doWork();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not checked: doWork tests access itself and opens the settings screen
        // again if access is still missing.
        if(requestCode == permissionsUtil.REQUEST_SETTINGS_ACTION){
            doWork();
        }
    }

}
