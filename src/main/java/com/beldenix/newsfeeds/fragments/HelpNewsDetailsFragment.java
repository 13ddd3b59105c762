/*
 * Help overlay for the article details screen, drawn in a handwritten asset font. The first touch
 * hides it and stores the version in preferences under helpNewsDetails, apparently so the overlay
 * is not shown again for that version.
 */
package com.beldenix.newsfeeds.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.beldenix.newsfeeds.R;

public class HelpNewsDetailsFragment extends Fragment implements View.OnTouchListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help_news_details, container, false);
        rootView.setOnTouchListener(this);
        TextView swipeDownTextView = rootView.findViewById(R.id.swipeDownTextView);
        TextView swipeRightTextView = rootView.findViewById(R.id.swipeRightTextView);

        // Each call loads the font from assets anew.
        swipeDownTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/RockSalt.ttf"));
        swipeRightTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/RockSalt.ttf"));

        return rootView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch event, including the first press, hides the overlay.
        v.setVisibility(View.GONE);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        float helpNewsDetails = mPrefs.getFloat("helpNewsDetails", 0f);
        // Parsed from the same literal as the stored value, so the exact float comparison matches
        // on later touches.
        float cVersion = Float.parseFloat("3.7");

        // On first use the default 0 differs, so the version is written; apply stores it in the
        // background.
        if (helpNewsDetails != cVersion) {
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putFloat("helpNewsDetails", cVersion);
            ed.apply();
        }
        // The touch is not consumed, so it can still reach other handlers.
        return false;
    }
}
