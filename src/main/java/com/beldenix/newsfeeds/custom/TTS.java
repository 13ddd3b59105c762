/*
 * Reads news articles aloud with the platform text-to-speech engine through one shared instance.
 * read() sets the reading flag and hands a feed to playFeed, which starts a thread that fetches
 * the article page with Jsoup, picks the language, and queues the title and the text in chunks.
 * Only the last queued utterance carries the feed index, so the engine's onDone callback moves to
 * the next feed once an article is fully spoken; stop() ends the chain. Settings keeps pitch, rate
 * and skipping in the default shared preferences and reports each change back to this class.
 */
package com.beldenix.newsfeeds.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.preference.PreferenceManager;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.articleextractor.ArticleExtractor;
import com.beldenix.newsfeeds.articleextractor.Metadata;
import com.beldenix.newsfeeds.topics.BaseFeed;
import com.beldenix.newsfeeds.topics.BaseFeeds;
import com.beldenix.newsfeeds.topics.BaseTopic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class TTS implements TtsSettingsListener {
    public interface TtsEventsListener {
        void onTtsError();
        void onTtsFinished();
    }

    /**
     * Holds the speech preferences. Values load once at construction; each setter updates its
     * field, writes it back asynchronously with apply(), then notifies the listener.
     */
    public class Settings {
        private boolean skipReadArticles;
        private float pitch;
        private float speechRate;
        TtsSettingsListener listener;

        public Settings(Context context, TtsSettingsListener listener) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            pitch = prefs.getFloat("TTS.settings.pitch", 1f);
            speechRate = prefs.getFloat("TTS.settings.speechRate", 1f);
            skipReadArticles = prefs.getBoolean("TTS.settings.skipReadArticles", false);
            this.listener = listener;
        }

        public float getPitch() {
            return pitch;
        }

        public boolean getSkipReadArticles() {
            return skipReadArticles;
        }

        public float getSpeechRate() {
            return speechRate;
        }

        public void setPitch(Context context, float pitch) {
            this.pitch = pitch;

            // The value is clamped to 0..2 before saving, so setPitch(3) stores and reports 2, and
            // setPitch(-1) stores 0.
            if (pitch < 0)
                this.pitch = 0;
            else if (pitch > 2)
                this.pitch = 2;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putFloat("TTS.settings.pitch", this.pitch).apply();

            if (listener != null)
                listener.onPitchChange(this.pitch);
        }

        public void setSkipReadArticles(Context context, boolean skipReadArticles) {
            this.skipReadArticles = skipReadArticles;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean("TTS.settings.skipReadArticles", this.skipReadArticles).apply();

            if (listener != null)
                listener.onSkipReadArticlesChange(skipReadArticles);
        }

        public void setSpeechRate(Context context, float speechRate) {
            this.speechRate = speechRate;

            // Uses the same 0..2 clamp as pitch. The clamped value, not the argument, is what gets
            // saved and passed on.
            if (speechRate < 0)
                this.speechRate = 0;
            else if (speechRate > 2)
                this.speechRate = 2;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putFloat("TTS.settings.speechRate", this.speechRate).apply();

            if (listener != null)
                listener.onSpeechRateChange(this.speechRate);
        }
    }

    /**
     * State starts at LOADING and changes once, when the engine's init callback reports success or
     * failure.
     */
    public static final int STATE_LOADING = 0;
    public static final int STATE_AVAILABLE = 1;
    public static final int STATE_ERROR = 2;

    /**
     * The singleton is created by getInstance(Context, ...) and cleared by destroy().
     */
    private static TTS instance = null;
    private TextToSpeech tts = null;
    /** Indicates if some article is being read. The worker threads read it too. */
    private volatile boolean reading = false;
    private int state = STATE_LOADING;

    Context context;
    private BaseFeeds feeds;
    public Settings settings;

    private TtsEventsListener listener;

    private TTS(Context context) {
        tts = new TextToSpeech(context, status -> onInit(status));

        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(final String idx) {
                // Utterance ids are feed indexes. A non-negative id marks the last chunk of an
                // article, -2 marks the end of a single-feed reading, and -1 marks an inner chunk,
                // which is ignored here.
                int feedIdx = Integer.parseInt(idx);
                if (feedIdx >= 0) {
                    try {
                        // Marks the finished feed as read, then moves on. Past the end of the
                        // list, get() throws and the catch stops reading.
                        feeds.get(feedIdx).read = true;
                        playFeed(feeds.get(feedIdx + 1), feedIdx + 1);
                    } catch (Exception e) {
                        stop();
                    }
                } else if (feedIdx == -2) {
                    // non-topic specific reading is finished
                    stop();
                }
            }

            @Override
            public void onError(String utteranceId) {
                stop();
            }

            @Override
            public void onStart(String utteranceId) { }
        });

        this.context = context;
        // The Settings listener is this instance, so later pitch and rate changes reach the engine
        // through onPitchChange and onSpeechRateChange.
        this.settings = new Settings(context, this);
        tts.setPitch(settings.getPitch());
        tts.setSpeechRate(settings.getSpeechRate());
    }

    private void onInit(int status) {
        if (status == TextToSpeech.ERROR) {
            this.state = STATE_ERROR;
            if (listener != null)
                listener.onTtsError();
        } else {
            this.state = STATE_AVAILABLE;
        }
    }

    private void readArticle(final int ttsFeedIdx, BaseFeed feed) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "com.beldenix.newsfeeds:tts");

        try {
            // The partial wake lock has a 10 s timeout and covers only the page fetch and
            // queueing. It is released on both the normal and the error path.
            wl.acquire(10000);

            Document doc = Jsoup.connect(feed.link)
                    .ignoreHttpErrors(true)
                    .ignoreContentType(true)
                    .maxBodySize(0)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36")
                    .get();

            // An empty page language falls back to English. An unsupported language throws, and
            // the catch moves on to the next feed.
            Metadata metadata = new Metadata(doc);
            if (metadata.getLanguage().length() == 0) {
                tts.setLanguage(Locale.forLanguageTag("en"));
            } else {
                int res = tts.setLanguage(Locale.forLanguageTag(metadata.getLanguage()));
                if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                    throw new Exception("language not supported");
                }
            }

            // extract or use feed's description
            ArticleExtractor extractor = new ArticleExtractor(doc);
            String content = extractor.getArticle();

            // Text no longer than MINIMUM_ARTICLE_LENGTH is replaced by the feed description, or
            // by the page's description when the feed has none.
            if (content.length() <= Global.MINIMUM_ARTICLE_LENGTH)
                if (feed.description.length() != 0)
                    content = feed.description;
                else
                    content = metadata.getDescription();

            // read article's title
            String title = feed.title.length() != 0 ? feed.title : metadata.getTitle();
            // QUEUE_FLUSH drops whatever is still queued from the previous article. With no
            // content the title carries the feed index.
            speakWhileReading(title, TextToSpeech.QUEUE_FLUSH, content.length() == 0 ? ttsFeedIdx : -1);

            // speak article's content
            List<CharSequence> contentParts = new ArrayList<>();

            int startIdx = 0;
            int maxInputLen = TextToSpeech.getMaxSpeechInputLength() - 1; // -1 just to be sure

            // Splits the content into chunks the engine accepts. With a limit of 4000, maxInputLen
            // is 3999, and 9000 characters give parts ending at 3999, 7998 and 9000.
            while (startIdx < content.length()) {
                int subStrEnd = Math.min(startIdx + maxInputLen, content.length());
                contentParts.add(content.substring(startIdx, subStrEnd));
                startIdx += maxInputLen;
            }

            for (int i=0; i<contentParts.size(); ++i) {
                // Chunks are queued behind the title with QUEUE_ADD. Only the last one carries the
                // feed index, so onDone advances once per article.
                speakWhileReading(contentParts.get(i), TextToSpeech.QUEUE_ADD, i == contentParts.size() - 1 ? ttsFeedIdx : -1);
            }

            if (wl.isHeld())
                wl.release();

        } catch (Exception e) {
            if (wl.isHeld()) {
                wl.release();
            }
            e.printStackTrace();
            try {
                // On any failure the next feed is tried. If that index cannot be read, reading
                // stops.
                playFeed(feeds.get(ttsFeedIdx + 1), ttsFeedIdx + 1);
            } catch (Exception b) {
                stop();
            }
        }
    }

    /**
     * Queues the text under the utterance id, unless stop() has run, even while the page was
     * being fetched. Holds the same monitor as stop().
     */
    private synchronized void speakWhileReading(CharSequence text, int queueMode, int utteranceId) {
        if (reading)
            tts.speak(text, queueMode, null, String.valueOf(utteranceId));
    }

    public static TTS getInstance() {
        return instance;
    }

    /**
     * Stops and shuts down the engine and clears the singleton, so the next getInstance(Context,
     * ...) builds a new engine. Exceptions are swallowed.
     */
    public void destroy() {
        try {
            tts.stop();
            tts.shutdown();
            instance = null;
        } catch (Exception e) {

        }
    }

    @SuppressLint("WakelockTimeout")
    void playFeed(BaseFeed feed, int idx) {
        // Does nothing when the feed has no link or reading is off, which is how stop() ends the
        // feed chain.
        if (feed.link != null && feed.link.length() != 0 && reading) {
            boolean skipReadArticles = settings.getSkipReadArticles();

            // a single feed (idx == -2) is never skipped
            if (idx != -2) {
                // if not skipping read articles
                if (!skipReadArticles
                    // if skipping read articles, but this one is not read yet
                    || skipReadArticles && !feed.read)
                {
                    new Thread(() -> readArticle(idx, feed)).start();
                    return;
                } else if (skipReadArticles && feed.read) {
                    try {
                        // Feeds already read are skipped by recursing to the next index on the
                        // current thread. Running off the end throws, and reading stops.
                        playFeed(feeds.get(idx + 1), idx + 1);
                    } catch (Exception e) {
                        stop();
                    }
                    return;
                }
            } else {
                new Thread(() -> readArticle(idx, feed)).start();
                return;
            }
        }
    }

    public int getState() {
        return this.state;
    }

    public boolean isReading() {
        return reading;
    }

    @Override
    public void onPitchChange(float pitch) {
        tts.setPitch(pitch);
    }

    @Override
    public void onSkipReadArticlesChange(boolean skipReadArticles) {

    }

    @Override
    public void onSpeechRateChange(float speechRate) {
        tts.setSpeechRate(speechRate);
    }

    public void read(BaseTopic topic, String filter) {
        if (state != STATE_AVAILABLE)
            return;

        try {
            // Works on the topic's sorted feeds, filtered by the given string. An empty result
            // reports finished right away without speaking.
            feeds = topic.getSortedFeeds().filterFeeds(filter);
            if (feeds.size() == 0) {
                if (listener != null)
                    listener.onTtsFinished();
                return;
            }

            reading = true;
            playFeed(feeds.get(0), 0);

        } catch (Exception e) {

        }
    }

    public void read(BaseFeed feed) {
        if (state != STATE_AVAILABLE)
            return;

        reading = true;
        // Index -2 marks a single-feed reading, which is never skipped and stops after its last
        // utterance.
        playFeed(feed, -2);
    }

    public synchronized void stop() {
        // Acts only while reading, so repeated calls, such as an error followed by a failed
        // advance, notify the listener once.
        if (reading) {
            tts.stop();

            reading = false;
            if (listener != null)
                listener.onTtsFinished();
        }
    }

    public static TTS getInstance(Context context) {
        return getInstance(context, null);
    }

    public static TTS getInstance(Context context, TtsEventsListener listener) {
        if (instance == null) {
            instance = new TTS(context);
        }

        // Each call replaces the context and listener of the existing instance, so the last caller
        // receives events. The one-argument overload clears the listener.
        instance.context = context;
        instance.listener = listener;

        return instance;
    }
}
