/*
 * Shows the About screen: it starts a refresh spinner, then a background task reads a text asset,
 * appends the feedback email and version, and holds for at least one second so the spinner is
 * seen. The result is posted back only if the view still exists and About is still the current
 * screen, tracked by the destroyed flag and Global.cSCREEN.
 */
package com.beldenix.newsfeeds.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beldenix.newsfeeds.FirebaseUtils;
import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.Utils;
import com.beldenix.newsfeeds.activities.MainActivity;
import com.google.common.io.ByteStreams;

import java.io.InputStream;

public class AboutFragment extends Fragment {
    /**
     * Reset on each view creation and set in onDestroyView; read in onPostExecute to skip views
     * that are gone.
     */
    private boolean destroyed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseUtils.getInstance(getContext()).trackCurrentScreen(getActivity(), "ABOUT");

        Global.cSCREEN = Global.SCREEN.ABOUT;
        destroyed = false;
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        TextView textView = rootView.findViewById(R.id.AboutTextView);
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.aboutSwipeRefreshLayout);
        // No listener, so the layout serves only as a loading indicator.
        swipeRefreshLayout.setOnRefreshListener(null);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        int actionBarHeight = MainActivity.actionBar.getHeight();
        MainActivity.actionBar.setHideOffset(0);
        // Places the spinner just below the action bar, ending 96 pixels lower than where it
        // starts.
        swipeRefreshLayout.setProgressViewOffset(true, actionBarHeight, actionBarHeight+96);
        // Posted so the spinner starts once the view is attached.
        swipeRefreshLayout.post(()->swipeRefreshLayout.setRefreshing(true));

        new AboutLoadTask(textView, swipeRefreshLayout).execute("data/abt.dat");

        return rootView;
    }

    @Override
    public void onDestroyView() {
        destroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class AboutLoadTask extends AsyncTask<String, Void, String> {
        TextView textView;
        SwipeRefreshLayout refreshLayout;

        public AboutLoadTask(TextView textView, SwipeRefreshLayout refreshLayout) {
            this.textView = textView;
            this.refreshLayout = refreshLayout;
        }

        /**
         * Pads the background work to one second: a read of 300 ms sleeps 700 ms, one of 1200 ms
         * does not sleep.
         */
        void ensureMinimumDuration(long startTime, long endTime) {
            long duration = endTime - startTime;
            long delta = 1000L - duration;
            if (delta > 0) {
                try {
                    Thread.sleep(delta);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String text = "";
            InputStream stream = null;

            try {
                long startTime = System.currentTimeMillis();

                String filePath = params[0];

                // A null or empty path skips the asset but still appends the email and version.
                if (filePath != null && filePath.length() != 0) {
                    // If the asset cannot be opened, the catch below returns only the text built
                    // so far, without the email and version lines.
                    stream = getActivity().getAssets().open(filePath);
                    // Decodes the bytes with the platform default charset.
                    text = new String(ByteStreams.toByteArray(stream));
                    stream.close();
                }

                text += "\n\nEmail: " + getResources().getString(R.string.feedback_email);
                text += "\n\nVersion: 3.7";

                ensureMinimumDuration(startTime, System.currentTimeMillis());

                return text;
            } catch (Exception e) {
                e.printStackTrace();
                return text;
            } finally {
                Utils.close(stream);
            }
        }

        @Override
        protected void onPostExecute(String text) {
            // The view may have been destroyed while the task ran.
            if (destroyed) return;
            // Another screen may have been opened meanwhile; its views must not be touched.
            if (Global.cSCREEN == Global.SCREEN.ABOUT) {
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        // Disabled so the finished screen cannot be pulled to refresh again.
                        refreshLayout.setEnabled(false);
                    }
                });
                textView.setText(text);
            }
        }
    }
}
