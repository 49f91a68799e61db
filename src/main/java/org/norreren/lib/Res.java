/*
 * Picks the app's language and Myanmar font, loads the matching string table from assets, and
 * applies the font to an activity's views. MDetect decides whether the device renders Zawgyi or
 * Unicode, and that choice fixes both the font asset and, for Burmese, which JSON file is read.
 * Choices are kept in default SharedPreferences under "lan" and "font", and results live in static
 * fields shared by all callers. getString only returns translated text after prepareDefault or
 * setDefault has run loadStrings.
 */
package org.norreren.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import me.myatminsoe.mdetect.MDetect;
import org.selmevia.mobile.thematrix.ExternalStorageManager;

public class Res {

    /**
     * Font asset name. Empty means not yet chosen, and getDefaultTypeface then falls back to the
     * saved "font" preference. getFont overwrites it on every call.
     */
    private static String d_font = "";
    public static boolean preparing = false;

    /**
     * Key-to-text table from the last loaded asset. It is null before any load and is replaced as
     * a whole by each loadStrings call.
     */
    public static HashMap<String, String> strings;

    public static void prepareDefault(LocalActivity ins) {
        prepareDefault(ins, false);
    }

    public static void setFont(String f) {
        d_font = f;
    }

    public static boolean isZawgyi(Context ctx) {
        return !MDetect.INSTANCE.isUnicode();
    }

    public static String getFont(Context ctx) {
        return getFont(ctx, "");
    }

    /**
     * The result depends only on MDetect: Zawgyi devices get "ZawgyiOne.otf" and all others get
     * "Pyidaungsu-1.5_Regular.otf". The def argument is not read.
     */
    public static String getFont(Context ctx, String def) {
        if (!MDetect.INSTANCE.isUnicode()) {
            d_font = "ZawgyiOne.otf";
        } else {
            d_font = "Pyidaungsu-1.5_Regular.otf";
        }
        return d_font;
    }

    /**
     * Returns null when the asset cannot be loaded, since TypefaceHelper.get does.
     */
    public static Typeface getDefaultTypeface(Context ctx) {
        if (d_font.equals("")) {
            d_font = PreferenceManager.getDefaultSharedPreferences(ctx).getString("font", "Pyidaungsu-1.5_Regular.otf");
        }

        return TypefaceHelper.get(ctx, d_font);
    }

    /**
     * Chooses the strings file from the saved "lan". "mm" loads the Zawgyi or Unicode Burmese file
     * to match the detected font. "en" and any unknown value load English. An empty value, meaning
     * nothing is saved yet or reset is true, is handled as a first run.
     */
    public static void prepareDefault(LocalActivity ins, boolean reset) {
        preparing = false;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ins);
        String lan = p.getString("lan", "");
        if (reset) {

            lan = "";
        }

        String defaultFont = getFont(ins);
        if (defaultFont.equals("")) {
            defaultFont = "Pyidaungsu-1.5_Regular.otf";
        }

        if (lan.equals("mm")) {
            String json = defaultFont.equals("ZawgyiOne.otf") ?  "res_strings_zg.json" : "res_strings_mm.json";
            prepareDefault(ins, defaultFont, json);
        } else if (lan.equals("en")) {

            prepareDefault(ins, defaultFont, "res_strings.json");
        } else if (lan.equals("")) {

            // A first run stores Burmese as the language. commit writes synchronously, so the
            // restarted activity reads "mm" and takes the Burmese branch instead of coming back
            // here.
            SharedPreferences.Editor editor = p.edit();
            editor.putString("lan", "mm");

            if (!MDetect.INSTANCE.isUnicode()) {
                editor.putString("font", "ZawgyiOne.otf");
                editor.commit();
                setFont("ZawgyiOne.otf");
                prepareDefault(ins, "ZawgyiOne.otf", "res_strings_zg.json");
            } else {
                final String font = getFont(ins, "Pyidaungsu-1.5_Regular.otf");
                editor.putString("font", font);
                editor.commit();

                prepareDefault(ins, font, "res_strings_mm.json");
            }

            // Relaunching with the same intent rebuilds the screen under the newly loaded strings
            // and font.
            Intent intent = ins.getIntent();
            ins.finish();
            ins.startActivity(intent);

        }  else {
            prepareDefault(ins, defaultFont, "res_strings.json");
        }

    }

    public static void setDefault(LocalActivity ins) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ins);
        // A missing language defaults to "en" here, whereas prepareDefault treats a missing value
        // as a first run.
        String lan = p.getString("lan", "en");
        setDefault(ins, lan);
    }

    /**
     * A lan other than "mm" or "en" keeps res_strings_mm.json but is still saved. A later
     * prepareDefault would then load English for it.
     */
    public static void setDefault(LocalActivity ins, String lan) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ins);

        final String font = getFont(ins, "Pyidaungsu-1.5_Regular.otf");
        String json = "res_strings_mm.json";
        switch (lan) {
            case "mm":
                json = font.equals("ZawgyiOne.otf") ?  "res_strings_zg.json" : "res_strings_mm.json";
                break;
            case "en":
                json = "res_strings.json";
                break;
        }

        SharedPreferences.Editor editor = p.edit();
        editor.putString("lan", lan);
        editor.commit();

        prepareDefault(ins, font, json);

        Intent intent = ins.getIntent();
        ins.finish();
        ins.startActivity(intent);
    }

    public static void prepareDefault(LocalActivity ins, String font, String json) {
        final Typeface typeface = TypefaceHelper.get(ins, font);


        setDefaultFont(typeface, ins);

        loadStrings(ins, json);


        preparing = false;
    }

    /**
     * Only views already in the window are changed. The action bar title is found by the platform
     * id name "action_bar_title" and is skipped when absent.
     */
    public static void setDefaultFont(Typeface typeface, Activity ins) {
        ViewGroup v = (ViewGroup) ins.getWindow().getDecorView().getRootView();
        setFont(v, typeface);

        int resId = ins.getResources().getIdentifier("action_bar_title", "id", "android");

        TextView actionBarTitleTextView = ins.findViewById(resId);
        if (actionBarTitleTextView != null) {
            actionBarTitleTextView.setTypeface(typeface);
        }
    }

    /**
     * Falls back to defValue when no table is loaded or the key is absent. For example,
     * getString("title", "Title") before any load returns "Title".
     */
    public static String getString(String key, String defValue) {
        if (strings != null) {
            String text = strings.get(key);
            if (text != null) {
                return strings.get(key);
            }
        }

        return defValue;
    }

    public static void loadStrings(Context ctx, String json) {
        // Resetting first means a missing asset leaves an empty table, not the previous language's
        // strings, and getString then serves defaults.
        strings = new HashMap<String, String>();
        try {
            InputStream stream = ctx.getAssets().open(json);

            String strRes = ExternalStorageManager.readStream(stream);
            Gson gson = new GsonBuilder().create();

            strings = gson.fromJson(strRes, new TypeToken<HashMap<String, String>>() {}.getType());
        } catch (IOException e) {
        }
    }

    /**
     * Walks the tree depth first. A child that casts to TextView, such as a Button, gets the
     * typeface. Any other child is cast to ViewGroup and searched in turn. A leaf such as an
     * ImageView throws ClassCastException, which is swallowed so the walk continues.
     */
    public static void setFont(ViewGroup v, Typeface typeface) {
        if (typeface == null || v == null) {
            return;
        }
        final int tcc = v.getChildCount();
        for (int i = 0; i < tcc; i++) {
            View child = v.getChildAt(i);
            try {
                ((TextView) child).setTypeface(typeface);
            } catch (Exception e) {
                try {
                    ((TextView) child).setTypeface(typeface);
                } catch (Exception e2) {
                    try {
                        setFont((ViewGroup) child, typeface);
                    } catch (Exception e3) {
                    }
                }
            }
        }
    }

    public static void setText(TextView tv, String text) {
        // On API 24 and later a mode is required. Legacy mode matches the one-argument form used
        // on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv.setText(Html.fromHtml(text));
        }

        tv.setTypeface(getDefaultTypeface(tv.getContext()));
    }

    /**
     * On a Unicode device the text goes through uni512zg1. On a Zawgyi device it is returned
     * unchanged.
     */
    public static String prepareZawgyi(Context context, String text) {
        if (!Res.isZawgyi(context)) {
            text = ZawgyiConverter.uni512zg1(text);
        }
        return text;
    }

    public static String prepareUni(Context context, String text) {
        if (Res.isZawgyi(context)) {
            text = ZawgyiConverter.zg12uni51(text);
        }
        return text;
    }

    /**
     * Reads the DATA column for a content URI. If the resolver returns no cursor, it falls back to
     * uri.getPath(). Any exception yields null, and finally closes the cursor.
     */
    public static String getPathForAudio(Context ctx, Uri uri) {
        String res = null;
        Cursor cursor = null;
        try {

            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = ctx.getContentResolver().query(uri, proj, null, null, null);
            if (cursor == null) {
                return uri.getPath();
            } else {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                for (int i = 0; i < 10; i++){
                    cursor.getString(column_index);
                }
                res = cursor.getString(column_index);
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;
    }
}
