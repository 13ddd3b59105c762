/*
 * A startup screen that fills Global's shared state before MainActivity opens. On the UI thread
 * onCreate loads the typefaces, the tab height, the display metrics and any link shared into the
 * app. PreloadTask then builds the topic lists and reads the saved settings off that thread. It
 * pads the wait so the screen lasts at least two seconds, starts MainActivity with "view" set to
 * 0, and finishes this activity. Back presses are ignored, so startup can't be cut short.
 */
package com.beldenix.newsfeeds.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.custom.TTS;
import com.beldenix.newsfeeds.topics.Topics;
import com.beldenix.newsfeeds.xmltopics.XmlTopics;

import java.util.Locale;

public class SplashScreenActivity extends AppCompatActivity {

    void initDisplayMetrics() {

        // Fills Global.displayMetrics from the default display of this window.
        Global.displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(Global.displayMetrics);
    }

    String getSharedUrl() {
        String output = "";
        String newURL;
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        try {
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    newURL = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (newURL != null) {
                        // A plain prefix test, so "https" links pass too.
                        if (newURL.startsWith("http")) {
                            output = newURL;
                        } else
                            Toast.makeText(getApplicationContext(), R.string.url_invalid, Toast.LENGTH_LONG).show();
                    } else
                        output = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    void loadTypefaces()
    {
        AssetManager am = getAssets();
        Global.appNameTypeface = Typeface.createFromAsset(am,String.format(Locale.US,"fonts/%s","PoiretOne-Regular.ttf"));
        Global.appTitleTypeface = Typeface.createFromAsset(am,String.format(Locale.US,"fonts/%s","RobotoCondensed-Regular.ttf"));
        Global.tabsTypeface = Typeface.createFromAsset(am,String.format(Locale.US,"fonts/%s","RobotoCondensed-Bold.ttf"));
        Global.newsTitleTypeface = Typeface.createFromAsset(am,String.format(Locale.US,"fonts/%s","RobotoCondensed-Light.ttf"));
        Global.newsContentTypeface = Typeface.createFromAsset(am,String.format(Locale.US,"fonts/%s","RobotoCondensed-Light.ttf"));
        Global.appControlsTypeface = Typeface.createFromAsset(am,String.format(Locale.US,"fonts/%s","RobotoCondensed-Regular.ttf"));
    }
    
    void loadSettings()
    {
        Resources res = getResources();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Each value falls back to the default shown when its key has never been saved.
        Global.SettingsInfo.feedSourcesRefreshInterval = pref.getInt("feedSourcesRefreshInterval", 15);
        Global.SettingsInfo.maxFeedsAge = pref.getInt("maxFeedsAge", 4);
        Global.SettingsInfo.feedsViewType = pref.getInt("feedsViewType", Global.FEEDS_DISPLAY_MODE.COMPACT.getInt());
        Global.SettingsInfo.showArticleCard = pref.getBoolean("showArticleCard", false);
        Global.SettingsInfo.newsTabsAnimation = pref.getInt("newsTabsAnimation", Global.TABS_ANIMATIONS.ZOOM_OUT.getInt());
        Global.SettingsInfo.topicsTabsAnimation = pref.getInt("topicsTabsAnimation", Global.TABS_ANIMATIONS.ZOOM_OUT.getInt());
        Global.SettingsInfo.appFontScale = pref.getFloat("appFontScale", 1.0f);
        Global.SettingsInfo.browserWebViewJavaScriptEnabled = pref.getBoolean("browserWebViewJavaScriptEnabled", false);
        Global.SettingsInfo.articleFontSize = pref.getInt("articleFontSize", 18);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Called only for its side effect; the returned instance is not kept.
        TTS.getInstance(getApplicationContext());

        TextView appNameTextView = findViewById(R.id.AppNameTextView);

        loadTypefaces();
        appNameTextView.setTypeface(Global.appNameTypeface);

        float height = getResources().getDimension(R.dimen.tabHeight);
        float density = getResources().getDisplayMetrics().density;
        // Converts pixels to dp: 144 px at density 3.0 gives 48.
        Global.tabHeight = (int) (height / density);

        initDisplayMetrics();

        // Stored even when it is null or "", the values getSharedUrl returns when nothing usable
        // was shared.
        Global.SharedUri.setLink(getSharedUrl());

        new PreloadTask(this).execute();
    }

    @Override
    public void onBackPressed() {
    }

    private class PreloadTask extends AsyncTask<Void, Void, Void> {
        AppCompatActivity activity;

        public PreloadTask(AppCompatActivity activity)
        {
            super();
            this.activity = activity;
        }

        // Keeps the splash screen visible for at least two seconds
        void ensureMinimumDuration(long startTime, long currentTime)
        {
            // Sleeps for whatever is left of 2000 ms: 700 ms elapsed sleeps 1300, while 2500 ms
            // elapsed gives -500 and no sleep.
            long diff = 2000L - currentTime + startTime;
            if (diff > 0)
            {
                try {
                    Thread.sleep(diff);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            long startTime = System.currentTimeMillis();
            // One try covers all three steps, so a failure in XmlTopics skips Topics and
            // loadSettings, leaving those Global fields as they were; startup still continues.
            try {
                Global.xmlTopics = new XmlTopics(activity);
                Global.topics = new Topics();
                loadSettings();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ensureMinimumDuration(startTime, System.currentTimeMillis());

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            // Runs on the UI thread after the background work and delay.
            Intent newActivity = new Intent(activity, MainActivity.class);
            newActivity.putExtra("view", 0);
            activity.startActivity(newActivity);
            activity.finish();
        }

        @Override
        protected void onProgressUpdate(Void... result) {
        }
    }

}
