/*
 * Three callbacks, one per speech setting, each carrying that setting's new value.
 */
package com.beldenix.newsfeeds.custom;

/**
 * Told by TTS.Settings when a speech setting changes.
 */
public interface TtsSettingsListener {
    void onPitchChange(float pitch);

    void onSkipReadArticlesChange(boolean skipReadArticles);

    void onSpeechRateChange(float speechRate);
}
