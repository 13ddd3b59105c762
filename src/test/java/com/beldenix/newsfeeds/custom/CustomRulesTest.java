/*
 * Tests when AutoNightMode counts as on, clamping and storage of TTS speech settings,
 * SwipeDetector after a cancelled gesture, and the values two page transformers give at chosen
 * positions. nightAt fakes the local hour by moving the JVM's default time zone, so setUp saves
 * that zone and tearDown puts it back. page builds a laid-out View because the transformer results
 * depend on the page width.
 */
package com.beldenix.newsfeeds.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.beldenix.newsfeeds.AppTestSupport;
import com.beldenix.newsfeeds.custom.ViewPager2.DepthPageTransformer;
import com.beldenix.newsfeeds.custom.ViewPager2.ZoomOutPageTransformer;
import com.beldenix.newsfeeds.custom.settings.AutoNightMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

/** Night mode hours, speech settings and page transitions. */
@RunWith(RobolectricTestRunner.class)
public class CustomRulesTest {
    private TimeZone zone;

    @Before
    public void setUp() {
        AppTestSupport.resetApp();
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        // Restores the JVM-wide default zone that nightAt changes, which would otherwise leak into
        // later tests.
        TimeZone.setDefault(zone);
    }

    /** Whether night mode is on at the given hour of the day, for a from-to range. */
    private static boolean nightAt(int hour, int from, int to) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // This offset turns the current UTC hour into the wanted local hour, folded into -12..11.
        // For example, hour 0 with UTC hour 15 gives floorMod(-3, 24) - 12 = 9, and 15 + 9 wraps
        // to 0.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        // %+03d always writes a sign and two digits, so 9 becomes "GMT+09:00" and -3 becomes
        // "GMT-03:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        AutoNightMode mode = AutoNightMode.instance(RuntimeEnvironment.getApplication());
        mode.setFrom(from);
        mode.setTo(to);
        // isNow reads the clock in the default zone just set, after from and to are stored.
        return mode.isNow();
    }

    @Test
    public void autoNightModeCoversItsHoursAcrossMidnightBothEndsIncluded() {
        // With the mode active, a 19-to-8 range wraps past midnight and includes both end hours,
        // while 8-to-19 is a plain daytime range.
        AutoNightMode.instance(RuntimeEnvironment.getApplication()).setActive(true);
        assertTrue(nightAt(19, 19, 8));
        assertTrue(nightAt(0, 19, 8));
        assertTrue(nightAt(8, 19, 8));
        assertFalse(nightAt(9, 19, 8));
        assertFalse(nightAt(18, 19, 8));
        assertTrue(nightAt(12, 8, 19));
        assertFalse(nightAt(20, 8, 19));
        // Once inactive, isNow is false even at an hour inside the range.
        AutoNightMode.instance(RuntimeEnvironment.getApplication()).setActive(false);
        assertFalse(nightAt(0, 19, 8));
    }

    @Test
    public void speechSettingsAreClampedAndKept() {
        TTS.Settings settings = TTS.getInstance(RuntimeEnvironment.getApplication()).settings;
        settings.setPitch(RuntimeEnvironment.getApplication(), 3f);
        settings.setSpeechRate(RuntimeEnvironment.getApplication(), -1f);
        // Pitch 3 is held to 2 and speech rate -1 to 0, and the default preferences store the
        // clamped pitch, not the requested one.
        assertEquals(2f, settings.getPitch(), 0f);
        assertEquals(0f, settings.getSpeechRate(), 0f);
        assertEquals(2f, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getFloat("TTS.settings.pitch", 1f), 0f);
    }

    @Test
    public void swipeDetectorStartsAfreshAfterACancelledGesture() {
        StringBuilder swipes = new StringBuilder();
        SwipeDetector detector = new SwipeDetector(50) {
            public void onRightToLeftSwipe() { swipes.append("left"); }
            public void onLeftToRightSwipe() { swipes.append("right"); }
            public void onTopToBottomSwipe() { swipes.append("down"); }
            public void onBottomToTopSwipe() { swipes.append("up"); }
        };
        View view = page(400, 400);
        // Each row is an action and an x position, with y fixed at 10. The expected single "right"
        // holds only if the down at 0 after the cancel starts the gesture, so that 0 to 200 reads
        // as left-to-right; a start kept at 300 would point the other way.
        for (float[] event : new float[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_CANCEL, 300},
                {MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_UP, 200}})
            detector.onTouch(view, MotionEvent.obtain(0, 0, (int) event[0], event[1], 10, 0));
        assertEquals("right", swipes.toString());
    }

    private static View page(int width, int height) {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, width, height);
        return view;
    }

    @Test
    public void transformersHidePagesOffScreenAndShapeTheMovingOnes() {
        View off = page(100, 200);
        // More than a page to the left, the page is fully transparent.
        new DepthPageTransformer().transformPage(off, -1.5f);
        assertEquals(0f, off.getAlpha(), 0f);
        View coming = page(100, 200);
        // Half a page to the right, the expected values are alpha 0.5, scale 0.875 and
        // translationX -50, which is minus the 100-pixel width times the position.
        new DepthPageTransformer().transformPage(coming, 0.5f);
        assertEquals(0.5f, coming.getAlpha(), 1e-6);
        assertEquals(0.875f, coming.getScaleX(), 1e-6);
        assertEquals(-50f, coming.getTranslationX(), 1e-6);
        View current = page(100, 200);
        new DepthPageTransformer().transformPage(current, -0.5f);
        // A page moving out to the left keeps full scale.
        assertEquals(1f, current.getScaleX(), 0f);

        ZoomOutPageTransformer zoom = new ZoomOutPageTransformer();
        View far = page(100, 200);
        zoom.transformPage(far, 1.5f);
        assertEquals(0f, far.getAlpha(), 0f);
        View centre = page(100, 200);
        zoom.transformPage(centre, 0f);
        assertEquals(1f, centre.getAlpha(), 1e-6);
        assertEquals(1f, centre.getScaleX(), 1e-6);
        View moving = page(100, 200);
        zoom.transformPage(moving, -0.5f);
        // Half a page off centre, scaleY is 0.85 while alpha is 0.5.
        assertEquals(0.85f, moving.getScaleY(), 1e-6);
        assertEquals(0.5f, moving.getAlpha(), 1e-6);
    }
}
