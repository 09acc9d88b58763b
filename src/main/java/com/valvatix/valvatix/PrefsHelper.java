/*
 * Gives every caller the same private SharedPreferences store, opened under one fixed file name.
 */
package com.valvatix.valvatix;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper{
    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("com.sonoptek.wirelessusg3", Context.MODE_PRIVATE);
    }
}
