/*
 * Keeps the run counter in private SharedPreferences; apply writes to disk asynchronously but
 * updates the in-memory value at once, so getCount right after addCount sees the new number.
 */
package com.bz.simplesdk.releasedata;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedUtil {
    private final SharedPreferences sp;

    public SharedUtil(Context context){
        sp = context.getSharedPreferences(Config.fileSharedName, Context.MODE_PRIVATE);
    }

    public int getCount(){
        return sp.getInt(Config.keyRunCount, 0);
    }

    public void addCount(){
        sp.edit().putInt(Config.keyRunCount, getCount() + 1).apply();
    }

    /** Takes back the count of a run whose release failed. */
    public void subCount(){
        sp.edit().putInt(Config.keyRunCount, getCount() - 1).apply();
    }
}
