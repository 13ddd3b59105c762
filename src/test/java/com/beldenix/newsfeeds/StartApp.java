/*
 * Runs the real start sequence once and prints what the main screen shows, for a person to read
 * instead of asserting it. After reset it picks a launcher or shared-link intent and waits until
 * the news list has rows and notifications have arrived. It then prints the title, tabs and bell
 * state, followed by either the open article or the news rows. The server is stopped in finally,
 * so a failure leaves the port free for the next run.
 */
package com.beldenix.newsfeeds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.stubs.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/**
 * The app's start as its host runs it (README): the stand-in server of stubs/ serves the news and
 * the notifications on localhost:8765, SplashScreenActivity is launched by the launcher intent
 * (or by a shared link, -Dlink=...), and what the screen shows is printed. Not a test: Maven's
 * test run leaves it out, and -Dtest=StartApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        LocalServer server = AppTestSupport.serve(8765, new File("stubs/www"));
        try {
            // Clears app state first, so the printed screen reflects a first start.
            AppTestSupport.resetApp();
            String link = System.getProperty("link", "");
            // An empty property means no link, so the launcher intent is used.
            Intent intent = link.length() != 0 ? AppTestSupport.sharedTextIntent(link) : AppTestSupport.launcherIntent();
            ActivityController<MainActivity> controller = AppTestSupport.start(intent);
            MainActivity main = controller.get();
            RecyclerView list = main.findViewById(R.id.newsFeedListView);
            // Both the news rows and the notifications arrive asynchronously; printing before both
            // are in would show an empty list or bell.
            AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                    && Global.NotificationsInfo.notificationsManager.getNotifications().size() > 0);
            // Robolectric does not build the options menu on its own, so this creates it before
            // the bell and title are read.
            main.onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(main));

            System.out.println("== " + main.getString(R.string.app_name) + " ==");
            System.out.println("Action bar: " + MainActivity.actionBar.getTitle());
            System.out.println("Tabs: " + AppTestSupport.tabTitles(main));
            boolean unread = Global.NotificationsInfo.notificationsManager.areUnread();
            System.out.println("Bell: " + (unread ? "notifications_unread" : "notifications_read")
                    + " (" + Global.NotificationsInfo.notificationsManager.getNotifications().size() + " notifications)");
            ViewPager2 pager = main.findViewById(R.id.newsViewPager);
            // A shared link lands on the details page, whose pager index matches the NEWS_DETAILS
            // screen value.
            if (pager.getCurrentItem() == Global.SCREEN.NEWS_DETAILS.getInt()) {
                WebView article = main.findViewById(R.id.articleWebView);
                // The article text reaches the web view through JavaScript, so this waits until a
                // script has been evaluated.
                AppTestSupport.waitFor(() -> shadowOf(article).getLastEvaluatedJavascript() != null);
                System.out.println("Details page: " + AppTestSupport.texts(main.findViewById(R.id.newsDetailsScrollView).findViewById(R.id.titleTextView)));
                System.out.println("Article: " + shadowOf(article).getLastEvaluatedJavascript());
            } else {
                System.out.println("News list of " + MainActivity.actionBar.getTitle() + ":");
                for (List<String> row : AppTestSupport.rows(list))
                    System.out.println("  " + String.join(" | ", row));
            }
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
