/*
 * Hosts the news reader's screens by swapping fragments into R.id.container, keeping the action
 * bar title and up arrow in step through the static updateActionBar overloads. onCreate sets up
 * the action bar, connectivity receiver and notifications manager, then restores or picks night
 * mode, asks for storage permission, checks for a flexible Play update and may schedule the
 * rate-app dialog. Menu clicks and the back key go through handleBack and the show* methods, which
 * read Global.cSCREEN to choose what to do. Text-to-speech and notification callbacks arrive
 * through the two listener interfaces and move their view work onto the UI thread. The public
 * static actionBar, menu and homeAsUpEnabled are written here and read by the static helpers.
 */
package com.beldenix.newsfeeds.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.beldenix.newsfeeds.FirebaseUtils;
import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.adapter.NoDataAdapter;
import com.beldenix.newsfeeds.adapter.NotificationsAdapter;
import com.beldenix.newsfeeds.custom.AppOpenPeriod;
import com.beldenix.newsfeeds.custom.CustomTypefaceSpan;
import com.beldenix.newsfeeds.custom.NewsDetailsEventsManager;
import com.beldenix.newsfeeds.custom.TTS;
import com.beldenix.newsfeeds.custom.settings.AutoNightMode;
import com.beldenix.newsfeeds.fragments.AboutFragment;
import com.beldenix.newsfeeds.fragments.NewsPlaceholderFragment;
import com.beldenix.newsfeeds.fragments.NotificationsFragment;
import com.beldenix.newsfeeds.fragments.SettingsFragment;
import com.beldenix.newsfeeds.fragments.TopicsSourcesPlaceholderFragment;
import com.beldenix.newsfeeds.fragments.TutorialFragment;
import com.beldenix.newsfeeds.notifications.NotificationsManager;
import com.beldenix.newsfeeds.topics.BaseTopic;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Implements both listener interfaces so NotificationsManager and TTS can call back into this
 * activity; the callback methods below post their view changes to the UI thread instead of
 * touching views directly.
 */
public class MainActivity
        extends AppCompatActivity
        implements NotificationsManager.NotificationsUpdatedListener, TTS.TtsEventsListener {

    /**
     * Static so the updateActionBar overloads can reach it without an instance; it is null until
     * initActionBar runs, and every updateActionBar call needs it set.
     */
    public static ActionBar actionBar;
    /**
     * Static so a newly built rate dialog can dismiss the one stored earlier, even one from a
     * previous instance of this activity.
     */
    static AlertDialog rateAppDialog;
    /**
     * Replaced at the end of every onCreateOptionsMenu call with the menu just inflated.
     */
    public static Menu menu;
    Tracker tracker;
    /**
     * Kept so SaveAndExitTask can cancel the long toast when the activity finishes.
     */
    Toast exitToast;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Set when connectivity is lost and cleared only when the back-online toast is shown, so that
     * toast appears once per outage.
     */
    private boolean offlineNotified = false;
    /**
     * The contextual action mode currently open; it makes sure article_menu is added once per mode
     * and lets a click close the mode.
     */
    private ActionMode actionMode = null;
    /**
     * True between onResume and onPause; the connectivity receiver shows toasts only while it is
     * true.
     */
    private static boolean resumed;
    /**
     * Last value given to updateActionBar(boolean); onKeyDown reads it to decide whether back
     * navigates inside the app.
     */
    private static boolean homeAsUpEnabled;
    /**
     * Matched in onRequestPermissionsResult to recognise the storage request.
     */
    private int permissionRequestCode = 111;
    /**
     * One-shot flag: the next maybeShowRateAppDialog call clears it and returns without checking
     * anything.
     */
    boolean skipRateAppCheck = false;
    /**
     * Request code handed to the Play update flow.
     */
    private int updateRequestCode = 222;

    /**
     * Left empty so the default back handling, which would finish the activity, never runs from
     * here; the back key is handled in onKeyDown instead.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Polls in the background so the UI thread is not blocked while topics are saved;
     * onPostExecute then runs on the UI thread to close the activity.
     */
    private class SaveAndExitTask extends AsyncTask<Void, Void, Void> {
        /**
         * Prerequisite: Global.cSCREEN == Global.SCREEN.EXIT.
         *
         * Waits until all topics are unlocked, then finishes the activity.
         * */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                boolean locked;
                do {
                    // The loop ends only when both topic collections report unlocked in the same
                    // check. Because the sleep follows every check, exiting takes at least 200 ms
                    // even when nothing is locked.
                    locked = Global.topics.islocked() || Global.xmlTopics.isLocked(); // No need for locking here.
                    Thread.sleep(200);
                } while (locked);
            } catch (Exception e) {
                // An interruption or any other failure ends the wait early; onPostExecute still
                // runs and the activity finishes anyway.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A long toast can outlive the activity; cancelling it here removes it as the activity
            // closes.
            if (exitToast != null)
                exitToast.cancel();
            finish();
        }
    }

    /**
     * Positive-button handler for the rate dialog. It logs the choice, then writes appRated before
     * opening the store, so maybeShowRateAppDialog will not offer the dialog again. The market:
     * URI opens the store app when one can handle it; ActivityNotFoundException falls back to the
     * web listing.
     */
    private void rateAppConfirmed(SharedPreferences prefs, DialogInterface dialogInterface, int i) {
        HashMap<String, String> params = new HashMap<>();
        params.put("RATE_APP_DLG", "RATE_APP");
        FirebaseUtils.getInstance(this).logEvent("select_content", params);

        prefs.edit().putBoolean("appRated", true).apply();
        try {
            Uri uri = Uri.parse("market://details?id=com.beldenix.newsfeeds");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
            // The custom slide transition is applied only on the store-app path; the browser
            // fallback uses the default animation.
            overridePendingTransition(R.anim.open_next, R.anim.close_main);
        } catch (ActivityNotFoundException e) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.beldenix.newsfeeds");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        }
    }

    /**
     * Runs on the worker thread started by onNotificationsUpdated, so sleeping does not block the
     * UI. Invalidating the menu makes onCreateOptionsMenu run again and choose the unread icon; it
     * is posted to the UI thread because menus must change there. An interruption just shortens
     * the wait.
     */
    private void delayInvalidateOptionsMenu() {
        try {
            Thread.sleep(900); // delay before refreshing the menu icons.
        } catch (InterruptedException ignored) {
        }
        runOnUiThread(this::supportInvalidateOptionsMenu);
    }

    /**
     * Must run on the UI thread, so it is posted to the list view. A non-empty list gets a
     * NotificationsAdapter; an empty one gets a NoDataAdapter showing the no-notification message.
     */
    private void refreshNotifications() {
        if (Global.NotificationsInfo.notificationsManager.getNotifications().size() != 0)
            Global.NotificationsInfo.notificationsListView.setAdapter(
                    new NotificationsAdapter(this, Global.NotificationsInfo.notificationsManager.getNotifications()));
        else
            Global.NotificationsInfo.notificationsListView.setAdapter(
                    new NoDataAdapter(getResources().getString(R.string.nonotification_available)));
    }

    /**
     * Reached through runOnUiThread from onTtsError. Invalidating the menu makes
     * onCreateOptionsMenu recompute the speech icon from the current TTS state.
     */
    private void showTtsUnsupported() {
        Toast.makeText(getApplicationContext(), R.string.tts_unsupported, Toast.LENGTH_LONG).show();
        supportInvalidateOptionsMenu();
    }

    /**
     * The dialog cannot be cancelled, so it closes only through one of its buttons. "Later" stores
     * a time 48 hours ahead; each new dialog dismisses the one stored in the static field before
     * replacing it.
     */
    private void showRateAppDialog(SharedPreferences prefs) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        alertDialog.setView(layoutInflater.inflate(R.layout.alertdialog_fragment_rate_app, null));
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(getResources().getString(R.string.rate_now),
                (dialog, which) -> rateAppConfirmed(prefs, dialog, which));

        alertDialog.setNegativeButton(getResources().getString(R.string.rate_later),
                (dialog, which) -> {
                    // Example: at now = 1,000,000 ms the stored value is 1,000,000 + 172,800,000 =
                    // 173,800,000, and maybeShowRateAppDialog skips the dialog until the clock
                    // reaches it.
                    long delay = System.currentTimeMillis() + 1000L * 60L * 60L * 48L; // 2 days after current date.
                    prefs.edit().putLong("rateAppDlgDelay", delay).apply();
                });

        AlertDialog alert = alertDialog.create();
        if (rateAppDialog != null)
            rateAppDialog.dismiss();
        rateAppDialog = alert;

        alert.show();
    }

    /**
     * Runtime permission requests exist only from API 23; below that nothing is asked. The request
     * is made only when the permission is missing, and its answer comes back in
     * onRequestPermissionsResult under permissionRequestCode.
     */
    private void requestStoragePermission() { // Storage Permissions
        // Check if we have write permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (!hasPermissions(this, PERMISSIONS_STORAGE))
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS_STORAGE,
                        permissionRequestCode
                );
        }
    }

    /**
     * Sets and stores the up-arrow state first, then wraps the whole title in the app's title
     * typeface span. title must be non-null and initActionBar must have run.
     */
    public static void updateActionBar(boolean ishomeAsUpEnabled, String title) {
        updateActionBar(ishomeAsUpEnabled);

        SpannableString actionBarTitle = new SpannableString(title);
        CustomTypefaceSpan font = new CustomTypefaceSpan(Global.appTitleTypeface);

        actionBarTitle.setSpan(font, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        actionBar.setTitle(actionBarTitle);
    }

    /**
     * Returns false at the first permission not granted. It returns true below API 23, when
     * context or the list is null, and for an empty list, since then nothing is checked.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions)
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
        }
        return true;
    }

    /**
     * Only flexible updates are started. The listener is registered before the flow starts so the
     * DOWNLOADED state cannot be missed. It unregisters itself on that state, so the install
     * dialog appears only once, and when the update is cancelled or fails.
     */
    private void startUpdateFlow(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {
        // When no update is available or flexible updates are not allowed, nothing happens and no
        // listener is registered.
        if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            InstallStateUpdatedListener listener = new InstallStateUpdatedListener() {

                private void confirmInstall(AppUpdateManager appUpdateManager, DialogInterface dialogInterface, int i) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("NEW_VERSION_INSTALL", "INSTALL");
                    FirebaseUtils.getInstance(MainActivity.this).logEvent("select_content", params);

                    appUpdateManager.completeUpdate();
                }

                @Override
                public void onStateUpdate(InstallState installState) {
                    if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                        // After the update is downloaded, show a dialog
                        // and request user confirmation to restart the app.
                        appUpdateManager.unregisterListener(this);

                        // The dialog is built on the activity, while the inflater comes from the
                        // application context; its only button completes the install.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                        LayoutInflater layoutInflater = (LayoutInflater) MainActivity.this.getApplicationContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        alertDialog.setView(layoutInflater.inflate(R.layout.alertdialog_fragment_install_new_version, null));
                        alertDialog.setCancelable(false);

                        alertDialog.setPositiveButton(getResources().getString(R.string.install),
                                (dialogInterface, i) -> confirmInstall(appUpdateManager, dialogInterface, i));
                        alertDialog.show();
                    } else if (installState.installStatus() == InstallStatus.CANCELED
                            || installState.installStatus() == InstallStatus.FAILED) {
                        // Cancellation and failure end this flow, so the listener is removed and
                        // no dialog is shown.
                        appUpdateManager.unregisterListener(this);
                    }
                }
            };

            appUpdateManager.registerListener(listener);
            try {
                appUpdateManager.startUpdateFlowForResult(
                        // We skip this check because we check the update type above.
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        this,
                        updateRequestCode
                );
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from every onStart; the null check keeps a single tracker per activity instance.
     */
    void initTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(getResources().getString(R.string.ga_trackingId));
        }
    }

    /**
     * Creates a new manager on each onCreate, replacing the global one, with this activity as both
     * context and listener. update(true) is called right away so notification state loads at
     * startup; onCreateOptionsMenu null-checks this global before reading it.
     */
    void initNotifications() {
        Global.NotificationsInfo.notificationsManager = new NotificationsManager(this, this);
        Global.NotificationsInfo.notificationsManager.update(true);
    }

    /**
     * On the news list and details screens back is handed to NewsDetailsEventsManager; on every
     * other screen it returns to the news list.
     */
    void handleBack() {
        if (Global.cSCREEN == Global.SCREEN.NEWS_LIST || Global.cSCREEN == Global.SCREEN.NEWS_DETAILS)
            NewsDetailsEventsManager.getInstance().goBack();
        else {
            // it can be Global.SCREEN.SETTINGS, Global.SCREEN.TOPICS, Global.SCREEN.NOTIFICATIONS,
            // Global.SCREEN.ABOUT
            showNewsList();
        }
    }

    /**
     * Unlike rateAppConfirmed, appRated is written after the store is launched, and no transition
     * is set.
     */
    void rateApp() {
        try {
            Uri uri = Uri.parse("market://details?id=com.beldenix.newsfeeds");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.beldenix.newsfeeds");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("appRated", true).apply();
    }

    /**
     * The skip flag is checked first, so a skipped call does nothing else. The dialog is shown
     * only when the app is not rated and the stored delay has passed; the default of 0 lets a
     * first run qualify. It is posted 5 seconds later through a Handler on the calling thread's
     * looper.
     */
    void maybeShowRateAppDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (skipRateAppCheck) {
            skipRateAppCheck = false;
            return;
        }

        if (!prefs.getBoolean("appRated", false)) {
            long delay = prefs.getLong("rateAppDlgDelay", 0L);
            long now = System.currentTimeMillis();
            if (delay <= now) {
                new Handler().postDelayed(() -> showRateAppDialog(prefs), 5000L);
            }
        }
    }

    /**
     * Built and registered once per instance; the null check prevents a second registration.
     * CONNECTIVITY_ACTION broadcasts deliver changes in network state, and registration failures
     * are only logged.
     */
    void initConnectivityReceiver() {
        try {
            if (connectivityReceiver == null) {
                connectivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                        // No active network counts as offline. offlineNotified is set even while
                        // paused, so the back-online toast can appear after the user returns.
                        if (cm.getActiveNetworkInfo() == null) {
                            Global.internetActive = false;
                            if (resumed) {
                                Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                            }
                            offlineNotified = true;
                        } else {
                            Global.internetActive = true;
                            // The back-online toast needs all three: a news screen, a resumed
                            // activity and an earlier offline notice. Otherwise offlineNotified
                            // stays true until a later broadcast meets them.
                            if ((Global.cSCREEN == Global.SCREEN.NEWS_DETAILS || (Global.cSCREEN == Global.SCREEN.NEWS_LIST)) && resumed && offlineNotified) {
                                Toast.makeText(context, R.string.internet_activated_swipe_to_refresh, Toast.LENGTH_LONG).show();
                                offlineNotified = false;
                            }
                        }
                    }
                };
                registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * unregisterReceiver throws when the receiver is not registered; catching it lets onDestroy
     * carry on.
     */
    void unregisterConnectivityReceiver() {
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Public XML onClick methods
    public void actionNightToggle(View view) {
        // Bound from layout XML, so view must be a Switch. After the local night mode changes, the
        // topics or news screen is replaced so its views are rebuilt with the new theme; other
        // screens are left unchanged.
        Global.nightModeActive = ((Switch) view).isChecked();

        if (!Global.nightModeActive)
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        else
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        if (Global.cSCREEN == Global.SCREEN.TOPICS)
            showTopics(); // Simple dirty way to reload the style attached to the topics.
        else if (Global.cSCREEN == Global.SCREEN.NEWS_LIST || Global.cSCREEN == Global.SCREEN.NEWS_DETAILS)
            showNewsList(); // Simple dirty way to reload the style.
    }

    /**
     * XML onClick on the About screen; only the analytics tag differs from rateAppFromMenu.
     */
    public void actionRateApp(View view) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ABOUT", "RATE_APP");
        FirebaseUtils.getInstance(this).logEvent("select_content", params);

        rateApp();
    }

    public void actionShareApp(View view) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ABOUT", "SHARE_APP");
        FirebaseUtils.getInstance(this).logEvent("select_content", params);

        // Shares the store listing link as plain text through a chooser titled with share_to.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.beldenix.newsfeeds");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_to)));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The font scale is applied to the base context before it is attached, so resources loaded
        // by this activity use Global.SettingsInfo.appFontScale.
        super.attachBaseContext(Global.adjustFontScale(base, Global.SettingsInfo.appFontScale));
    }

    /**
     * Must run before any updateActionBar call; onCreate calls it right after setContentView.
     * Hide-on-scroll lets the bar slide away, and onKeyDown and onNotificationsUpdated reset its
     * hide offset to bring it back.
     */
    public void initActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setElevation(0);
        actionBar.setHideOnContentScrollEnabled(true);
    }

    /**
     * Shows the usual screen-switch pattern: log the menu choice, replace the container fragment,
     * then set title and up arrow. This fragment is added without a tag.
     */
    void showAbout() {
        HashMap<String, String> params = new HashMap<>();
        params.put("MENU", "ABOUT");
        FirebaseUtils.getInstance(this).logEvent("select_content", params);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new AboutFragment())
                .commit();

        updateActionBar(true, getResources().getString(R.string.action_about));
    }

    /**
     * Global.cSCREEN must be EXIT before the task starts, as SaveAndExitTask requires.
     */
    void saveAndExit() {
        Global.cSCREEN = Global.SCREEN.EXIT;
        exitToast = Toast.makeText(this, R.string.save_and_exit, Toast.LENGTH_LONG);
        exitToast.show();
        new SaveAndExitTask().execute();
    }

    /**
     * Opens an email chooser prefilled with the feedback address from resources, the app name as
     * subject and an empty body.
     */
    void sendFeedback() {
        HashMap<String, String> params = new HashMap<>();
        params.put("MENU", "FEEDBACK");
        FirebaseUtils.getInstance(this).logEvent("select_content", params);

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.feedback_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        startActivity(Intent.createChooser(emailIntent, ""));
    }

    /**
     * Tagged with the NEWS_LIST name. The title is empty and the up arrow is hidden, so on this
     * screen onKeyDown does not call handleBack.
     */
    void showNewsList() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new NewsPlaceholderFragment(), Global.SCREEN.NEWS_LIST.name())
                .commit();

        updateActionBar(false, "");
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        actionMode = null;
        super.onActionModeFinished(mode);
    }

    /**
     * Only a mode that starts while none is recorded gets article_menu added and the highlight
     * listener attached; the super call runs in every case.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (actionMode == null) {
            actionMode = mode;

            Menu menu = mode.getMenu();
            mode.getMenuInflater().inflate(R.menu.article_menu, menu);

            MenuItem item = menu.findItem(R.id.highlight);
            item.setOnMenuItemClickListener(this::onContextualMenuItemClicked);
        }
        super.onActionModeStarted(mode);
    }

    /**
     * On the details screen, highlight runs the setHighlight JavaScript function in the article
     * web view. Every click closes the mode and returns true, so the click is consumed.
     */
    public boolean onContextualMenuItemClicked(MenuItem item) {
        if (item.getItemId() == R.id.highlight && Global.cSCREEN == Global.SCREEN.NEWS_DETAILS)
            Global.NewsDetailsInfo.articleWebView.loadUrl("javascript:setHighlight()");

        if (actionMode != null)
            actionMode.finish();
        return true;
    }

    /**
     * Order matters: font scale and layout first, then FILTER_ALL from resources, then the action
     * bar, which the later title calls need, then the receiver and notifications.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.adjustFontScale(this, Global.SettingsInfo.appFontScale);
        setContentView(R.layout.activity_main);

        Global.FILTER_ALL = getResources().getString(R.string.filter_all);

        initActionBar();
        initConnectivityReceiver();
        initNotifications();

        AppCompatDelegate delegate;

        if (savedInstanceState == null) { // App started.
            // The assignment inside the condition stores AutoNightMode's answer in the global and
            // branches on it. Starting in night mode sets skipRateAppCheck, so this launch does
            // not offer the rate dialog.
            if (Global.nightModeActive = AutoNightMode.instance(this).isNow()) {
                delegate = getDelegate();
                delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                skipRateAppCheck = true;
            } else {
                delegate = getDelegate();
                delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            showNewsList();

        } else {
            // On recreation the existing global chooses the mode, and the title is restored from
            // the key written in onSaveInstanceState.
            delegate = getDelegate();
            if (Global.nightModeActive) {
                if (delegate.getLocalNightMode() != AppCompatDelegate.MODE_NIGHT_YES)
                    delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);

                skipRateAppCheck = true;

            } else
                delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);

            actionBar.setTitle(savedInstanceState.getString("actionbar.title"));
        }

        // Hack to force the app to show the action bar overflow button
        // on devices which have a dedicated menu button.
        try {
            // Clears a private framework field through reflection; any failure, such as the field
            // being absent, is only logged.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        requestStoragePermission();
        checkForAppUpdate();

        // The rate dialog is considered only when AppOpenPeriod reports a period above 60.
        if (AppOpenPeriod.instance(this).getPeriod() > 60) {
            maybeShowRateAppDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflating the menu, then adding/removing items
        getMenuInflater().inflate(R.menu.main, menu);

        // Reflective call so overflow items show their icons; if the method is absent the error is
        // logged and the menu stays usable.
        try {
            // show overflow icons
            Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(menu, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The manager may not exist yet, so the icon is set only when it does, to show unread or
        // read state.
        if (Global.NotificationsInfo.notificationsManager != null) {
            MenuItem notifications = menu.findItem(R.id.action_notifications);

            if (Global.NotificationsInfo.notificationsManager.areUnread())
                notifications.setIcon(R.drawable.notifications_unread);
            else
                notifications.setIcon(R.drawable.notifications_read);
        }

        MenuItem start_tts = menu.findItem(R.id.action_toggle_tts);
        TTS tts = TTS.getInstance(getApplicationContext());

        // Stop icon while reading, unsupported icon in the error state, start icon otherwise.
        if (tts.isReading())
            start_tts.setIcon(R.drawable.tts_stop);
        else if (tts.getState() == TTS.STATE_ERROR) // TTS unsupported
            start_tts.setIcon(R.drawable.tts_unsupported);
        else
            start_tts.setIcon(R.drawable.tts_start);

        // Stored only after all icons are set.
        MainActivity.menu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered and the shared TTS instance is destroyed before the
        // activity goes away.
        unregisterConnectivityReceiver();

        if (TTS.getInstance() != null)
            TTS.getInstance().destroy();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed, so the activity never closes this way. With the up
        // arrow shown it navigates back; otherwise a partly hidden action bar is revealed, and on
        // the news list with the bar fully shown back does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (homeAsUpEnabled)
                handleBack();
            else if (actionBar.getHideOffset() > 0)
                actionBar.setHideOffset(0);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNotificationsUpdated() {
        // Only unread notifications trigger work. On other screens the bar is revealed and the
        // menu icons are refreshed after a delay on a new thread; on the notifications screen the
        // list is rebuilt on the list view's thread.
        if (Global.NotificationsInfo.notificationsManager.areUnread()) {
            if (Global.cSCREEN != Global.SCREEN.NOTIFICATIONS) {
                // show notification in the header; views change on the UI thread only
                runOnUiThread(() -> actionBar.setHideOffset(0));
                new Thread(this::delayInvalidateOptionsMenu).start();
            } else {
                // refresh the list on the notifications screen
                Global.NotificationsInfo.notificationsListView.post(this::refreshNotifications);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Choosing any item other than the speech toggle stops reading first.
        if (id != R.id.action_toggle_tts && TTS.getInstance() != null)
            TTS.getInstance().stop();

        switch (id) {
            case R.id.action_toggle_tts:
                toggleTts(item);
                return true;

            case R.id.action_notifications:
            case R.id.action_notifications_menu:
                showNotifications();
                return true;

            case R.id.action_topics:
            case R.id.action_topics_menu:
                showTopics();
                return true;

            case android.R.id.home:
                handleBack();
                return true;

            case R.id.action_settings:
                showSettings();
                return true;

            case R.id.action_about:
                showAbout();
                return true;

            case R.id.action_tutorial:
                showTutorial();
                return true;

            case R.id.action_recommended:
                showRecommended();
                return true;

            case R.id.action_feedback:
                sendFeedback();
                return true;

            case R.id.action_rate_app:
                rateAppFromMenu();
                return true;

            case R.id.action_exit:
                saveAndExit();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // resumed and the AppOpenPeriod timer are paired with onResume, so both reflect only
        // foreground time.
        super.onPause();
        resumed = false;
        AppOpenPeriod.instance(this).stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Shows the missing-permission toast when the storage request is denied or comes back with
        // no results; only the first result is checked because only one permission is requested.
        if (requestCode == permissionRequestCode && !(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
            Toast.makeText(this, getResources().getString(R.string.missing_permissions), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        AppOpenPeriod.instance(this).start();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save the action bar title so it can be restored on recreation.
        super.onSaveInstanceState(savedInstanceState);
        // The title is saved as plain text; this needs a non-null action bar title.
        savedInstanceState.putString("actionbar.title", actionBar.getTitle().toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
        initTracker();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stop TTS when the activity stops while the screen is still on.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // isInteractive is true while the screen is on, so reading stops when the user leaves the
        // app but continues when the screen simply turns off.
        if (powerManager.isInteractive() && TTS.getInstance() != null) {
            TTS.getInstance().stop();
        }
    }

    @Override
    public void onTtsError() {
        // Errors from posting to the UI thread are ignored.
        try {
            runOnUiThread(this::showTtsUnsupported);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onTtsFinished() {
        try {
            // Rebuilding the menu puts back the start icon once reading ends.
            runOnUiThread(this::supportInvalidateOptionsMenu);
        } catch (Exception ignored) {
        }
    }

    /**
     * Tagged with the NOTIFICATIONS name and shown with the up arrow; onNotificationsUpdated
     * compares Global.cSCREEN against this screen.
     */
    void showNotifications() {
        HashMap<String, String> params = new HashMap<>();
        params.put("MENU", "NOTIFICATIONS");
        FirebaseUtils.getInstance(this).logEvent("select_content", params);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new NotificationsFragment(), Global.SCREEN.NOTIFICATIONS.name())
                .commit();

        updateActionBar(true, getResources().getString(R.string.action_notifications));
    }

    /**
     * Menu version of rating; only the analytics tag differs from actionRateApp.
     */
    void rateAppFromMenu() {
        HashMap<String, String> params = new HashMap<>();
        params.put("MENU", "RATE_APP");
        FirebaseUtils.getInstance(this).logEvent("select_content", params);

        rateApp();
    }

    /**
     * Opens the publisher search in the store app, falling back to the web store when no app
     * handles the market: URI.
     */
    void showRecommended() {
        HashMap<String, String> params = new HashMap<>();
        params.put("MENU", "RECOMMENDED");
        FirebaseUtils.getInstance(this).logEvent("select_content", params);

        try {
            Uri uri = Uri.parse("market://search?q=pub:Example Publisher");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Uri uri = Uri.parse("https://play.google.com/store/search?q=pub:Example Publisher");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        }
    }

    /**
     * Tagged with the SETTINGS name and shown with the up arrow.
     */
    void showSettings() {
        HashMap<String, String> params = new HashMap<>();
        params.put("MENU", "SETTINGS");
        FirebaseUtils.getInstance(this).logEvent("select_content", params);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new SettingsFragment(), Global.SCREEN.SETTINGS.name())
                .commit();

        updateActionBar(true, getResources().getString(R.string.settings));
    }

    /**
     * XML onClick that returns to the news list.
     */
    public void startReadingButton_OnClick(View view) {
        showNewsList();
    }

    /**
     * Refuses in the error state through onTtsError and in the loading state with a toast. When
     * idle, the news list reads the selected topic with its filter looked up by topic.uid, and the
     * details screen reads the current feed; on any other screen, or with no selected topic,
     * nothing happens and the icon stays. When reading, it stops.
     */
    void toggleTts(MenuItem item) {
        TTS tts = TTS.getInstance(getApplicationContext(), this);

        if (tts.getState() == TTS.STATE_ERROR) { // TTS unsupported
            onTtsError();
            return;
        }

        if (tts.getState() == TTS.STATE_LOADING) { // TTS not ready yet
            Toast.makeText(getApplicationContext(), R.string.tts_loading, Toast.LENGTH_LONG).show();
            return;
        }

        if (!tts.isReading()) { // invert
            if (Global.cSCREEN == Global.SCREEN.NEWS_LIST) {
                BaseTopic topic = Global.topics.getSelected();
                if (topic != null) {
                    tts.read(topic, Global.NewsInfo.topicsFilters.get(topic.uid));
                    item.setIcon(R.drawable.tts_stop);
                }
            } else if (Global.cSCREEN == Global.SCREEN.NEWS_DETAILS) {
                tts.read(Global.NewsDetailsInfo.feed);
                item.setIcon(R.drawable.tts_stop);
            }
        } else {
            tts.stop();
            item.setIcon(R.drawable.tts_start);
        }
    }

    /**
     * The topics fragment comes from its factory and is added without a tag.
     */
    void showTopics() {
        HashMap<String, String> params = new HashMap<>();
        params.put("MENU", "TOPICS");
        FirebaseUtils.getInstance(this).logEvent("select_content", params);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, TopicsSourcesPlaceholderFragment.newInstance())
                .commit();

        updateActionBar(true, getResources().getString(R.string.topics));
    }

    /**
     * Same pattern as showAbout, with no fragment tag.
     */
    void showTutorial() {
        HashMap<String, String> params = new HashMap<>();
        params.put("MENU", "TUTORIAL");
        FirebaseUtils.getInstance(this).logEvent("select_content", params);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new TutorialFragment())
                .commit();

        updateActionBar(true, getResources().getString(R.string.action_tutorial));
    }

    /**
     * A new manager is created on each call, and only a successful info request leads to
     * startUpdateFlow; failures add no handler here.
     */
    void checkForAppUpdate() {
        // Creates instance of the manager.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        // Requests the update info and starts the update flow when it arrives.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> startUpdateFlow(appUpdateManager, appUpdateInfo));
    }

    /**
     * Uses the stored homeAsUpEnabled instead of taking a value, so the up arrow keeps whatever
     * state it had before.
     */
    public static void updateActionBar(String title) {
        SpannableString actionBarTitle = new SpannableString(title);
        CustomTypefaceSpan font = new CustomTypefaceSpan(Global.appTitleTypeface);

        actionBarTitle.setSpan(font, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        actionBar.setTitle(actionBarTitle);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUpEnabled);
    }

    /**
     * Stores the value so onKeyDown can tell whether back should navigate.
     */
    public static void updateActionBar(boolean ishomeAsUpEnabled) {
        actionBar.setDisplayHomeAsUpEnabled(ishomeAsUpEnabled);
        homeAsUpEnabled = ishomeAsUpEnabled;
    }
}
