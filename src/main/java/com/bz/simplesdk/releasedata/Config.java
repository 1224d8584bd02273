/*
 * Constants for the release code: the preferences file and run-count key, the count at which
 * extraction happens, the three asset archive names, and the two messages shown to the user.
 */
package com.bz.simplesdk.releasedata;

public class Config {

    public static final String fileSharedName = "com.bz.simplesdk.releasedata";

    public static final String keyRunCount = "run_count";
    /**
     * doRelease extracts only when the stored count, after its own increment, equals this value;
     * with 1, that is the first counted run.
     */
    public static final int targetCount = 1;

    public static final String dataZipFileName = "data.save";       //  apk进程数据  /data/[包名]/
    public static final String extdataZipFileName = "extdata.save"; // apk进程扩展数据 Android/data/[包名]/
    public static final String extobbZipFileName = "extobb.save";   //  apk对应的Android/obb下面的数据

    public static final String releaseTips = "释放数据中, 请稍候...";//提示
    public static final String failedTips = "数据释放失败";//提示
}
