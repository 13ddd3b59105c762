/*
 * Shows a tutorial page full screen in a WebView. onCreateView hides the action bar, enables
 * JavaScript with a bridge named "Android", and starts a task that reads the tutorial HTML from
 * assets. When the read succeeds and the view and tutorial screen still exist, the page is loaded
 * with the assets folder as its base. The page signals its end through the bridge, which swaps the
 * WebView for the start button. onDestroyView sets the destroyed flag, which stops late results,
 * and restores the action bar and the normal window.
 */
package com.beldenix.newsfeeds.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.beldenix.newsfeeds.FirebaseUtils;
import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.Utils;
import com.beldenix.newsfeeds.activities.MainActivity;
import com.google.common.io.ByteStreams;

import java.io.InputStream;

public class TutorialFragment extends Fragment {

    WebView webView;
    Button startButton;
    /**
     * Reset in onCreateView and set in onDestroyView; the load task and the hide runnable check
     * it.
     */
    private boolean destroyed;

    private class TutorialJsInterface {

        /**
         * Runs on the UI thread; it does nothing once another screen is current.
         */
        private void hideTutorial() {
            if (Global.cSCREEN != Global.SCREEN.TUTORIAL) return;
            webView.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.VISIBLE);
        }

        @JavascriptInterface
        public void TutorialFinished() {
            webView.post(this::hideTutorial);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FirebaseUtils.getInstance(getContext()).trackCurrentScreen(getActivity(), "TUTORIAL");
        Global.cSCREEN = Global.SCREEN.TUTORIAL;
        // Cleared on every view creation, since the flag from a previous view would block this
        // load.
        destroyed = false;

        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
        webView = rootView.findViewById(R.id.tutorialWebView);
        startButton = rootView.findViewById(R.id.startReadingButton);

        TutorialJsInterface tutorialJsInterface = new TutorialJsInterface();
        // The page reaches this object as window.Android and calls Android.TutorialFinished().
        webView.addJavascriptInterface(tutorialJsInterface, "Android");
        webView.getSettings().setJavaScriptEnabled(true);

        hideActionBar(getActivity());

        if (Global.nightModeActive)
            webView.setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));
        else
            webView.setBackgroundColor(getResources().getColor(R.color.backgroundSecondary));

        new TutorialLoadTask(webView).execute();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        destroyed = true;
        showActionBar(getActivity());
        super.onDestroyView();
    }

    private class TutorialLoadTask extends AsyncTask<Void, Void, Void> {
        String html;
        WebView webView;

        public TutorialLoadTask(WebView webView) {
            this.webView = webView;
        }

        @Override
        protected Void doInBackground(final Void... ignored) {
            // The screen changed before the task ran, so the file is not read.
            if (Global.cSCREEN != Global.SCREEN.TUTORIAL)
                return null;
            InputStream inputStream = null;
            try {
                // The file name under assets/www comes from a string resource.
                inputStream = getActivity().getAssets().open("www/" + getResources().getString(R.string.tutorial_file));
                html = new String(ByteStreams.toByteArray(inputStream));
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A second close in finally also covers a throw before the close above.
                Utils.close(inputStream);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The read can finish after the view is gone, or fail and leave no page.
            if (destroyed || html == null) return;

            if (Global.cSCREEN == Global.SCREEN.TUTORIAL) {
                if (Global.nightModeActive) {
                    // The assets base URL lets relative links in the page load from assets/www;
                    // night mode adds a class only to an exact "<body>" tag, so a body tag with
                    // attributes is left as is.
                    webView.loadDataWithBaseURL("file:///android_asset/www/", html.replace("<body>" , "<body class='night'>"), "text/html", "utf-8",null);
                    webView.setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));
                } else
                    webView.loadDataWithBaseURL("file:///android_asset/www/", html, "text/html", "utf-8",null);
            }
        }
    }

    /**
     * A new thread is used only to post the change to the UI thread.
     */
    private void hideActionBar(Activity activity) {
        try {
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        activity.runOnUiThread(() -> {
                            // Skipped once the view is gone, so a late hide cannot follow the show.
                            if (destroyed) return;
                            if (MainActivity.actionBar.isShowing())
                                MainActivity.actionBar.hide();
                            // The fullscreen flag also hides the status bar.
                            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        });
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showActionBar(Activity activity) {
        try {
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        activity.runOnUiThread(() -> {
                            // Reverses hideActionBar: shows the bar if hidden and clears the
                            // fullscreen flag.
                            if (!MainActivity.actionBar.isShowing())
                                MainActivity.actionBar.show();
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        });
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
