/*
 * Static helpers read and write two values in an app-private SharedPreferences file: a boolean
 * that defaults to false and an int counter that defaults to 0. Each call opens the file again by
 * name, and each write uses commit, which saves to disk on the calling thread before it returns.
 */
package com.obralix.callrecorder.maker;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    public static final String Preference_File_Name = "ringtonemaker_preference";
    public static final String Field_Show_Guide = "Show_Guide";
    public static final String Field_Count_Show_Guide = "Count_Show_Guide";

    public static void setShowGuide(Context context, boolean show)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Preference_File_Name, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(Field_Show_Guide, show).commit();
    }

    public static boolean getShowGuide(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Preference_File_Name, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(Field_Show_Guide, false);
    }

    /**
     * Read-then-increment: the method returns the stored count and saves count + 1. The first call
     * returns 0 and stores 1, and the next returns 1 and stores 2.
     */
    public static int getCountShowGuide(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Preference_File_Name, Context.MODE_PRIVATE);
        int value = sharedPreferences.getInt(Field_Count_Show_Guide, 0);
        setCountShowGuide(context, value + 1);
        return value;
    }

    public static void setCountShowGuide(Context context, int value)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Preference_File_Name, Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(Field_Count_Show_Guide, value).commit();
    }
}
