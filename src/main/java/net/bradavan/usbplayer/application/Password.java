/*
 * Stores three settings in the private "MainSetting" preferences: a confirmed flag, a user string
 * and a user counter, each with a setter and a getter.
 */
package net.bradavan.usbplayer.application;

import android.content.Context;
import android.content.SharedPreferences;

public class Password
{
    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background,
     * so isConfirmed sees the change immediately.
     */
    public static void setUnconfirmed(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("confirmed", false);
        editor.apply();
    }

    public static void setConfirmed(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("confirmed", true);
        editor.apply();
    }

    public static boolean isConfirmed(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
        return preferences.getBoolean("confirmed", false);
    }

    /**
     * Overwrites any earlier value stored under the same key.
     */
    public static void save(Context context, String user)
    {
        SharedPreferences preferences = context.getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user", user);
        editor.apply();
    }

    /**
     * Returns an empty string when nothing was saved.
     */
    public static String getSaved(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
        return preferences.getString("user", "");
    }

    public static void setCounter(Context context, int count)
    {
        SharedPreferences preferences = context.getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_counter", count);
        editor.apply();
    }

    /**
     * Defaults to 0 when no counter was stored, just as isConfirmed defaults to false.
     */
    public static int getCounter(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("MainSetting", Context.MODE_PRIVATE);
        return preferences.getInt("user_counter", 0);
    }
}
