/*
 * Extracts the bundled zip archives into the app's storage once, guarded by the stored run count.
 * doRelease increments the count and goes on only when it equals the target. It then opens each
 * archive present, sums their available() sizes as the progress maximum, and unzips each one into
 * its directory, counting written bytes in finishDataSize. Progress is posted as handler messages
 * (0 show, 1 update, -1 dismiss, 2 error toast). silence returns early when no archive exists and
 * shows no dialog; dynamic always asks for the dialog.
 */
package com.bz.simplesdk.releasedata;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts data.save under the app data root, extdata.save under the external app folder and
 * extobb.save into the OBB dir. Byte counters are per instance.
 */
public class ReleaseUtils {
    private Context ctx;
    private SharedUtil sharedUtil = null;
    private ProgressDialog progressDialog = null;

    /**
     * Bytes written so far across all archives of this instance; doRelease succeeds only if this
     * ends above zero.
     */
    private int finishDataSize = 0;
    /**
     * Sum of available() over the opened archive streams, used as the dialog maximum; written
     * bytes are counted after decompression, so the two need not match.
     */
    private int allDataSize = 0;
    /**
     * Set from doRelease's argument; copyFile2Where reads it to decide whether to post progress
     * updates.
     */
    public boolean showProgress = true;
    private ReleaseCheck releaseCheck = null;

    public ReleaseUtils(Context context){
        this.ctx = context;
        if(progressDialog == null){
            progressDialog = new ProgressDialog(ctx);
        }
        if(sharedUtil == null){
            sharedUtil = new SharedUtil(ctx);
        }
        if(releaseCheck == null){
            releaseCheck = new ReleaseCheck(ctx);
        }
    }

    /**
     * Uses the looper of the constructing thread, so when built on the main thread, the dialog and
     * toast calls run on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){

                case 0:
                    progressDialog.setMax(allDataSize);
                    progressDialog.setTitle(Config.releaseTips);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.show();
                    break;
                // Repeats the setup of case 0 before setting the progress, so an update also
                // brings up the dialog if it is not yet shown.
                case 1:
                    progressDialog.setMax(allDataSize);
                    progressDialog.setTitle(Config.releaseTips);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.show();
                    progressDialog.setProgress(finishDataSize);
                    break;

                case -1:
                    progressDialog.dismiss();
                    break;

                // Sent when listing or opening the archives fails.
                case 2:
                    //文件太大 请使用安装器安装
                    try{
                        Toast.makeText(ctx, "文件太大无法释放, 请使用安装器", Toast.LENGTH_LONG).show();
                    }catch (Exception e){}
                    break;
            }
        }

    };

    //同步执行, 会阻塞调用线程
    public static synchronized void run(Context context){
        //同步处理
        ReleaseUtils releaseUtils = new ReleaseUtils(context);

        // Runs doRelease(false) on the caller's thread and discards the result; the class lock
        // keeps two callers from extracting at once.
        releaseUtils.silence();
    }

    //不显示进度
    public boolean silence(){
        //无数据文件
        if(!releaseCheck.hasArchive()){
            // No archives means success, without touching the run count.
            return true;
        }
        return doRelease(false);
    }

    //要求继续运行 true
    public boolean dynamic(){
        // Unlike silence, there is no archive check here; with no archives, allDataSize stays 0,
        // and doRelease returns true as long as the external directories resolve.
        return doRelease(true);
    }

    //要求继续运行 true
    public boolean doRelease(boolean show){

        // Counts every call, including calls that then skip extraction; a failed release takes its
        // count back, so the next run tries again.
        sharedUtil.addCount();

        // Example with target 1: a fresh install reads 0, stores 1 and extracts; the next run
        // stores 2 and returns true at once.
        if(!releaseCheck.countEquals()){
            return true;
        }

        showProgress = show;


        InputStream isData = null;
        InputStream isExtData = null;
        InputStream isExtObb = null;

        AssetManager assetManager = ctx.getAssets();

        //获取总数据大小
        try{

            // Each archive found is opened once, and its stream stays open until its extraction
            // step.
            String [] fileList = assetManager.list("");

            for (int i = 0; i < fileList.length; i++){
                if(fileList[i].equals(Config.dataZipFileName)){
                    isData = assetManager.open(Config.dataZipFileName);
                    allDataSize += isData.available();
                }
                if(fileList[i].equals(Config.extdataZipFileName)){
                    isExtData = assetManager.open(Config.extdataZipFileName);
                    allDataSize += isExtData.available();
                }
                if(fileList[i].equals(Config.extobbZipFileName)){
                    isExtObb = assetManager.open(Config.extobbZipFileName);
                    allDataSize += isExtObb.available();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            // A failed listing or open shows the error toast, takes back the count and stops.
            handler.sendEmptyMessage(2);
            sharedUtil.subCount();
            return false;
        }

        //释放
        try{
            // Parent of the files dir, so an entry "files/a" lands in files/a. Without mounted
            // external storage the external dirs are null and the release fails.
            String dirData = ctx.getFilesDir().getParent(); //文件夹路径data/data/pkgname
            String dirExtData = ctx.getExternalCacheDir().getParent();
            // OBB entries go straight into the OBB dir itself, not its parent.
            String dirExtObb = ctx.getObbDir().getAbsolutePath();

            // The archives present reported no bytes, so there is nothing to extract; this reports
            // success and keeps the count.
            if(allDataSize <= 0){
                return true;
            }

            if(showProgress){
                handler.sendEmptyMessage(0);
            }

            if(isData != null){
                unzipFile(isData, dirData);
                isData.close();
            }
            if(isExtData != null){
                // getExternalFilesDir and getObbDir create their folders as a side effect;
                // unzipFile also calls mkdirs on its target.
                ctx.getExternalFilesDir("");//创建这个文件夹
                unzipFile(isExtData, dirExtData);
                isExtData.close();
            }
            if(isExtObb != null){
                ctx.getObbDir(); //创建这个文件夹
                unzipFile(isExtObb, dirExtObb);
                isExtObb.close();
            }

            // No extracted bytes at all, for example an archive that is no zip, counts as failure.
            if(finishDataSize <= 0){
                System.out.println("数据释放不完整!");
                sharedUtil.subCount();
                handler.sendEmptyMessage(-1);
                return false;
            }

            // Success keeps the incremented count, so later runs skip extraction.
            handler.sendEmptyMessage(-1); //finish

            return true;

        }catch (Exception e){
            e.printStackTrace();
        }

        // Reached after any exception during extraction; the count is taken back so the next
        // launch retries, and files already written stay in place.
        sharedUtil.subCount();
        handler.sendEmptyMessage(-1);
        return false;
    }

    /**
     * Each entry is written under releaseDirPath by its zip name; a failing entry is logged, closes
     * the archive and fails the whole unzip.
     */
    public void unzipFile(InputStream inputStream, String releaseDirPath) throws IOException {
        //释放文件到指定文件夹
        File dirRelease = new File(releaseDirPath);

        //创建parent文件夹
        if(!dirRelease.exists()){
            dirRelease.mkdirs();
        }

        // If the folder still cannot be created, the archive is skipped without error and adds
        // nothing to finishDataSize.
        if(!dirRelease.exists()){
            return;
        }

        // Each getNextEntry positions the stream at that entry's data, which copyFile2Where then
        // reads to its end.
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry;

        while(true){

            try{
                zipEntry = zipInputStream.getNextEntry();
                if(zipEntry == null){
                    break;
                }

                // Entry names are used as relative paths; for example, "files/a.txt" under dirData
                // becomes the app data root's files/a.txt.
                if(zipEntry.isDirectory()){
                    //文件夹
                    File dirZipEntry = new File(releaseDirPath, zipEntry.getName());

                    if(!dirZipEntry.exists()){
                        dirZipEntry.mkdirs();
                    }

                }else{
                    //文件
                    File fileReleaseFile = new File(releaseDirPath, zipEntry.getName());

                    // Parent folders are created here because a zip need not contain directory
                    // entries before its files.
                    if(!fileReleaseFile.getParentFile().exists()){
                        fileReleaseFile.getParentFile().mkdirs();
                    }

                    copyFile2Where(zipInputStream, fileReleaseFile.getAbsolutePath());
                }

            }catch (Exception e){
                e.printStackTrace();
                // Closing the zip stream also closes the wrapped asset stream before the exception
                // reaches doRelease.
                zipInputStream.close();
                throw e;
            }

        }

        try{

            // Closing here also closes the underlying asset stream, which doRelease then closes
            // again.
            zipInputStream.closeEntry();
            zipInputStream.close();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Copies the current zip entry's data to the given path and adds each chunk to finishDataSize;
     * the stream is left open for the next entry.
     */
    private void copyFile2Where(InputStream inputStream, String releaseFilePath) throws IOException {

        FileOutputStream fileOutputStream = null;
        try {
            System.out.println(releaseFilePath);

            byte[] buff;
            int length;

            int KB = 1024;

            fileOutputStream = new FileOutputStream(releaseFilePath);
            // 1 MiB buffer (1024 × 1024 bytes).
            buff = new byte[KB * 1024];

            long beginTime = System.currentTimeMillis();

            // read reports the end of the current entry rather than of the whole archive, so the
            // loop ends once per entry.
            while ((length = inputStream.read(buff)) > 0) {

                fileOutputStream.write(buff, 0, length);
                fileOutputStream.flush();

                finishDataSize += length; //总数据大小

                long endTime = System.currentTimeMillis();

                // Progress messages go out at most once per 50 ms of writing; for example, a file
                // that takes 300 ms sends about six.
                if ((endTime - beginTime) > 50) {
                    beginTime = endTime;
                    if (showProgress) {
                        handler.sendEmptyMessage(1);
                    }
                }
            }

            fileOutputStream.close(); //输出完成后关闭流

        } catch (Exception e) {
            e.printStackTrace();
            // The entry failed: close its file and fail the release.
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            throw e;
        }

    }


}
