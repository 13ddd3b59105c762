/*
 * Builds the settings screen, binding each control to a value in Global.SettingsInfo, the
 * AutoNightMode singleton or the TTS settings. Each control is first set from the current value,
 * and only then given a listener. Spinner listeners write only when the choice differs from the
 * stored value. Seek bars update their label while dragging but save only when the thumb is
 * released. Plain settings go to the default SharedPreferences under a key named after the field.
 * Auto night mode controls are kept in fields so their listeners can be removed in onDestroyView,
 * and any change to them reapplies night mode at once.
 */
package com.beldenix.newsfeeds.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.beldenix.newsfeeds.FirebaseUtils;
import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.custom.TTS;
import com.beldenix.newsfeeds.custom.TypefacedCheckBox;
import com.beldenix.newsfeeds.custom.TypefacedTextView;
import com.beldenix.newsfeeds.custom.settings.AutoNightMode;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsFragment extends Fragment {

    /**
     * The two Integer lists map a spinner position to the value that is stored, for example
     * position 1 of the refresh list holds 15. The two String lists are display labels only; those
     * settings store the position itself.
     */
    ArrayList<Integer> feedSourcesRefreshIntervalOptions;
    ArrayList<Integer> maxFeedsAgeOptions;
    ArrayList<String> feedsViewTypeOptions;
    ArrayList<String> newsTabsAnimationOptions;

    /**
     * Held as fields rather than locals so onDestroyView can detach their listeners and
     * applyNightMode can update the switch.
     */
    TypefacedCheckBox autoNightModeCheckBox;
    Spinner autoNightModeFromSpinner;
    Spinner autoNightModeToSpinner;
    Switch nightModeSwitch;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseUtils.getInstance(getContext()).trackCurrentScreen(getActivity(), "SETTINGS");
        Global.cSCREEN = Global.SCREEN.SETTINGS;

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        ScrollView settingsScrollView = rootView.findViewById(R.id.settingsScrollView);
        settingsScrollView.setNestedScrollingEnabled(true);

        MainActivity.actionBar.setHideOffset(0);

        Spinner feedSourcesRefreshIntervalSpinner = rootView.findViewById(R.id.feedSourcesRefreshIntervalSpinner);
        feedSourcesRefreshIntervalOptions = new ArrayList<>();
        feedSourcesRefreshIntervalOptions.add(5);
        feedSourcesRefreshIntervalOptions.add(15);
        feedSourcesRefreshIntervalOptions.add(30);
        ArrayAdapter<Integer> feedSourcesRefreshIntervalSpinnerAdapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_current_item, feedSourcesRefreshIntervalOptions);
        feedSourcesRefreshIntervalSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        feedSourcesRefreshIntervalSpinner.setAdapter(feedSourcesRefreshIntervalSpinnerAdapter);
        // The stored interval is looked up by value, so a matching item is found only when it is
        // 5, 15 or 30.
        feedSourcesRefreshIntervalSpinner.setSelection(feedSourcesRefreshIntervalOptions.indexOf(Global.SettingsInfo.feedSourcesRefreshInterval));
        feedSourcesRefreshIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Writing only on a real change keeps the callback that Android fires after the
                // initial setSelection from rewriting the same value.
                if (Global.SettingsInfo.feedSourcesRefreshInterval != feedSourcesRefreshIntervalOptions.get(position)) {
                    Global.SettingsInfo.feedSourcesRefreshInterval = feedSourcesRefreshIntervalOptions.get(position);
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt("feedSourcesRefreshInterval", Global.SettingsInfo.feedSourcesRefreshInterval).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Spinner maxFeedsAgeSpinner = rootView.findViewById(R.id.maxFeedsAgeSpinner);
        maxFeedsAgeOptions = new ArrayList<>();
        // Ages run 1 to 30 inclusive, so position p holds p + 1; a stored age of 7 is selected at
        // position 6.
        for (int i = 1; i <= 30; i++) maxFeedsAgeOptions.add(i);
        ArrayAdapter<Integer> maxFeedsAgeSpinnerAdapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_current_item, maxFeedsAgeOptions);
        maxFeedsAgeSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        maxFeedsAgeSpinner.setAdapter(maxFeedsAgeSpinnerAdapter);
        maxFeedsAgeSpinner.setSelection(maxFeedsAgeOptions.indexOf(Global.SettingsInfo.maxFeedsAge));
        maxFeedsAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // As with the refresh interval, the list element is compared with the stored age,
                // so the initial selection callback does not trigger a write.
                if (Global.SettingsInfo.maxFeedsAge != maxFeedsAgeOptions.get(position)) {
                    Global.SettingsInfo.maxFeedsAge = maxFeedsAgeOptions.get(position);
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt("maxFeedsAge", Global.SettingsInfo.maxFeedsAge).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Spinner feedsViewTypeSpinner = rootView.findViewById(R.id.feedsViewTypeSpinner);
        // The view type is stored as a position in the feeds_view_type string array, so reordering
        // that array changes what stored values mean.
        feedsViewTypeOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.feeds_view_type)));
        ArrayAdapter<String> feedsViewTypeSpinnerAdapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_current_item, feedsViewTypeOptions);
        feedsViewTypeSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        feedsViewTypeSpinner.setAdapter(feedsViewTypeSpinnerAdapter);
        feedsViewTypeSpinner.setSelection(Global.SettingsInfo.feedsViewType);
        feedsViewTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Here the spinner position itself is the setting, so it is compared and saved
                // directly with no lookup.
                if (Global.SettingsInfo.feedsViewType != position) {
                    Global.SettingsInfo.feedsViewType = position;
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt("feedsViewType", Global.SettingsInfo.feedsViewType).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        initArticleFontSize(rootView);
        initJavaScriptEnabled(rootView);

        // One label list, from the view_animation array, serves both the news tabs and topics tabs
        // spinners.
        newsTabsAnimationOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.view_animation)));

        Spinner newsTabsAnimationSpinner = rootView.findViewById(R.id.newsTabsAnimationSpinner);
        ArrayAdapter<String> newsTabsAnimationSpinnerAdapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_current_item, newsTabsAnimationOptions);
        newsTabsAnimationSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        newsTabsAnimationSpinner.setAdapter(newsTabsAnimationSpinnerAdapter);
        newsTabsAnimationSpinner.setSelection(Global.SettingsInfo.newsTabsAnimation);
        newsTabsAnimationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The animation is saved as its position in view_animation, and only when the
                // position changes.
                if (Global.SettingsInfo.newsTabsAnimation != position) {
                    Global.SettingsInfo.newsTabsAnimation = position;
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt("newsTabsAnimation", Global.SettingsInfo.newsTabsAnimation).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Spinner topicsTabsAnimationSpinner = rootView.findViewById(R.id.topicsTabsAnimationSpinner);
        // Reuses the news tabs adapter, so both spinners list the same animations and store
        // positions in that one array.
        topicsTabsAnimationSpinner.setAdapter(newsTabsAnimationSpinnerAdapter);
        topicsTabsAnimationSpinner.setSelection(Global.SettingsInfo.topicsTabsAnimation);
        topicsTabsAnimationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (Global.SettingsInfo.topicsTabsAnimation != position) {
                    Global.SettingsInfo.topicsTabsAnimation = position;
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt("topicsTabsAnimation", Global.SettingsInfo.topicsTabsAnimation).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Must run before onDestroyView can succeed, because it assigns the fields that
        // onDestroyView dereferences.
        initAutoNightMode(rootView);

        initAppFontScale(rootView);

        initTtsSettings(rootView);

        return rootView;
    }

    /**
     * Detaches the auto night mode listeners before the view is destroyed, so the retained field
     * references no longer route callbacks into this fragment.
     */
    @Override
    public void onDestroyView() {
        autoNightModeCheckBox.setOnCheckedChangeListener(null);
        autoNightModeFromSpinner.setOnItemSelectedListener(null);
        autoNightModeToSpinner.setOnItemSelectedListener(null);

        super.onDestroyView();
    }

    /**
     * Asks AutoNightMode whether night mode applies at this moment, stores the answer in
     * Global.nightModeActive, sets the activity's local night mode to YES or NO to match, and
     * syncs the switch. Every auto night mode change (checkbox, from hour, to hour) calls this, so
     * the theme follows the new settings immediately.
     */
    void applyNightMode() {
        Global.nightModeActive = AutoNightMode.instance(getContext()).isNow();
        AppCompatDelegate delegate = ((AppCompatActivity) requireActivity()).getDelegate();
        if (Global.nightModeActive) delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        nightModeSwitch.setChecked(Global.nightModeActive);
    }

    /**
     * Seek bar progress p stands for a scale of (p + 5) / 10. A scale of 1.0 gives progress 5 and
     * the label 100%, and progress 0 gives 0.5, shown as 50%.
     */
    @SuppressLint("SetTextI18n")
    void initAppFontScale(View rootView) {
        TypefacedTextView appFontScaleText = rootView.findViewById(R.id.appFontScaleValueTextView);
        SeekBar appFontScaleSeekBar = rootView.findViewById(R.id.appFontScaleValueSeekBar);
        appFontScaleText.setText((int) (Global.SettingsInfo.appFontScale * 100f) + "%");
        // The cast truncates, so the scale is turned into a whole step before 5 is subtracted.
        appFontScaleSeekBar.setProgress((int) (Global.SettingsInfo.appFontScale * 10f - 5f));
        appFontScaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Only the label changes while dragging; nothing is saved until release.
                appFontScaleText.setText(((progress + 5) * 10) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {}

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                // On release the scale is saved, applied to the context, and the activity is
                // recreated so the screens are rebuilt under the new scale.
                Global.SettingsInfo.appFontScale = (seek.getProgress() + 5) / 10f;
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putFloat("appFontScale", Global.SettingsInfo.appFontScale).apply();
                Global.adjustFontScale(requireContext(), Global.SettingsInfo.appFontScale);
                requireActivity().recreate();
            }
        });
    }

    /**
     * Progress p stands for an article font size of p + 16 px, so progress 0 is 16px and a stored
     * size of 20 sets progress 4.
     */
    @SuppressLint("SetTextI18n")
    void initArticleFontSize(View rootView) {
        CheckBox showArticleCardCheckBox = rootView.findViewById(R.id.showArticleCardCheckBox);
        TypefacedTextView articleFontSizeText = rootView.findViewById(R.id.articleFontSizeValueTextView);
        SeekBar articleFontSizeSeekBar = rootView.findViewById(R.id.articleFontSizeValueSeekBar);
        showArticleCardCheckBox.setChecked(Global.SettingsInfo.showArticleCard);
        // The listener is attached after setChecked, so restoring the stored value does not write
        // it back.
        showArticleCardCheckBox.setOnCheckedChangeListener((button, isChecked) -> setShowArticleCard(button, isChecked));
        articleFontSizeText.setText(Global.SettingsInfo.articleFontSize + "px");
        articleFontSizeSeekBar.setProgress(Global.SettingsInfo.articleFontSize - 16);
        articleFontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // The label updates on every move while the saved size is left unchanged.
                articleFontSizeText.setText((progress + 16) + "px");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {}

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                // The size is saved only when the thumb is released, which avoids a preference
                // write for each step of a drag.
                Global.SettingsInfo.articleFontSize = seek.getProgress() + 16;
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt("articleFontSize", Global.SettingsInfo.articleFontSize).apply();
            }
        });
    }

    private void setShowArticleCard(CompoundButton buttonView, boolean isChecked) {
        Global.SettingsInfo.showArticleCard = isChecked;
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("showArticleCard", Global.SettingsInfo.showArticleCard).apply();
    }

    /**
     * Same pattern as the article card checkbox: set from the stored flag, then listen, so only
     * user changes are saved.
     */
    void initJavaScriptEnabled(View rootView) {
        CheckBox enableJavaScriptCheckBox = rootView.findViewById(R.id.enableJavaScriptCheckBox);
        enableJavaScriptCheckBox.setChecked(Global.SettingsInfo.browserWebViewJavaScriptEnabled);
        enableJavaScriptCheckBox.setOnCheckedChangeListener((button, isChecked) -> setBrowserWebViewJavaScriptEnabled(button, isChecked));
    }

    private void setBrowserWebViewJavaScriptEnabled(CompoundButton enableJavaScriptCheckBox, boolean isChecked) {
        Global.SettingsInfo.browserWebViewJavaScriptEnabled = isChecked;
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("browserWebViewJavaScriptEnabled", Global.SettingsInfo.browserWebViewJavaScriptEnabled).apply();
    }

    /**
     * Binds the auto night mode checkbox and the from and to hour spinners to the AutoNightMode
     * singleton. Spinner positions in the hours array are used directly as the hour values. Every
     * child of the from/to row is enabled only while auto mode is active, both here and whenever
     * the checkbox changes.
     */
    void initAutoNightMode(View rootView) {
        autoNightModeCheckBox = rootView.findViewById(R.id.autoNightModeCheckBox);
        LinearLayout autoNightModeFromToLinearLayout = rootView.findViewById(R.id.autoNightModeFromToLinearLayout);
        autoNightModeFromSpinner = rootView.findViewById(R.id.autoNightModeFromSpinner);
        autoNightModeToSpinner = rootView.findViewById(R.id.autoNightModeToSpinner);
        nightModeSwitch = rootView.findViewById(R.id.nightModeSwitch);
        // The switch shows the night mode state currently in effect; applyNightMode keeps it in
        // step after later changes.
        nightModeSwitch.setChecked(Global.nightModeActive);
        AutoNightMode autoNightMode = AutoNightMode.instance(getContext());
        autoNightModeCheckBox.setChecked(autoNightMode.getActive());
        autoNightModeCheckBox.setOnCheckedChangeListener((button, isChecked) -> setAutoNightModeEnabled(autoNightMode, autoNightModeFromToLinearLayout, button, isChecked));
        for (int i = 0; i < autoNightModeFromToLinearLayout.getChildCount(); i++)
            autoNightModeFromToLinearLayout.getChildAt(i).setEnabled(autoNightMode.getActive());

        // One adapter built from the hours array serves both spinners, so from and to pick from
        // the same list of positions.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.hours, R.layout.spinner_current_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        autoNightModeFromSpinner.setAdapter(adapter);
        // The false argument sets the start hour without animating the selection.
        autoNightModeFromSpinner.setSelection(autoNightMode.getFrom(), false);
        autoNightModeFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores the callback when the position already equals the stored start hour,
                // which also covers the call made for the initial selection.
                if (autoNightMode.getFrom() == position) return;
                autoNightMode.setFrom(position);
                // Changing the window can move the current time into or out of night hours, so
                // night mode is reapplied right away.
                applyNightMode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        autoNightModeToSpinner.setAdapter(adapter);
        autoNightModeToSpinner.setSelection(autoNightMode.getTo(), false);
        autoNightModeToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same guard as the start hour: only a real change to the end hour is saved and
                // reapplied.
                if (autoNightMode.getTo() == position) return;
                autoNightMode.setTo(position);
                applyNightMode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Saves the active flag, reapplies night mode, then enables or disables the from/to row to
     * match. The row is enabled from getActive after the save, not from isChecked directly.
     */
    private void setAutoNightModeEnabled(AutoNightMode autoNightMode, LinearLayout autoNightModeFromToLinearLayout, CompoundButton autoNightModeCheckBox, boolean isChecked) {
        autoNightMode.setActive(isChecked);
        applyNightMode();
        for (int i = 0; i < autoNightModeFromToLinearLayout.getChildCount(); i++)
            autoNightModeFromToLinearLayout.getChildAt(i).setEnabled(autoNightMode.getActive());
    }

    /**
     * Pitch and speech rate share one mapping: progress = value × 10, so a rate of 1.0 is progress
     * 10 and progress 15 means 1.5. Labels follow the thumb while dragging; values go to the TTS
     * settings only on release, through setters that take a Context.
     */
    void initTtsSettings(View rootView) {
        TypefacedTextView pitchValueTextView = rootView.findViewById(R.id.pitchValueTextView);
        SeekBar pitchValueSeekBar = rootView.findViewById(R.id.pitchValueSeekBar);
        TypefacedTextView speechRateValueTextView = rootView.findViewById(R.id.speechRateValueTextView);
        SeekBar speechRateValueSeekBar = rootView.findViewById(R.id.speechRateValueSeekBar);
        CheckBox skipReadArticlesCheckBox = rootView.findViewById(R.id.skipReadArticlesCheckBox);

        TTS.Settings ttsSettings = TTS.getInstance(getContext()).settings;

        skipReadArticlesCheckBox.setChecked(ttsSettings.getSkipReadArticles());
        skipReadArticlesCheckBox.setOnCheckedChangeListener((button, isChecked) -> setSkipReadArticles(ttsSettings, button, isChecked));

        pitchValueTextView.setText(String.valueOf(ttsSettings.getPitch()));
        // The cast truncates, so the seek bar snaps to a whole tenth of the stored pitch.
        pitchValueSeekBar.setProgress((int) (ttsSettings.getPitch() * 10f));
        pitchValueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                pitchValueTextView.setText(String.valueOf(progress / 10f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {}

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                // Progress is divided by 10f to get back the pitch, e.g. progress 12 saves 1.2.
                ttsSettings.setPitch(getContext(), seek.getProgress() / 10f);
            }
        });

        speechRateValueTextView.setText(String.valueOf(ttsSettings.getSpeechRate()));
        speechRateValueSeekBar.setProgress((int) (ttsSettings.getSpeechRate() * 10f));
        speechRateValueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                speechRateValueTextView.setText(String.valueOf(progress / 10f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {}

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                ttsSettings.setSpeechRate(getContext(), seek.getProgress() / 10f);
            }
        });
    }

    /**
     * Wraps the TTS setter so the checkbox lambda can pass the current context.
     */
    private void setSkipReadArticles(TTS.Settings ttsSettings, CompoundButton button, boolean isChecked) {
        ttsSettings.setSkipReadArticles(getContext(), isChecked);
    }

}
