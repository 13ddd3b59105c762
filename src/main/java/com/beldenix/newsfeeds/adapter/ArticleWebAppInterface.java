/*
 * A JavaScript bridge for the article WebView, whose page script calls the @JavascriptInterface
 * methods. gotoSourceSite opens a link in BrowserActivity, and updateArticle saves edited article
 * text. manageHighlight builds a dialog of color swatches, a note field and a black-text switch.
 * Its buttons call back into Global.NewsDetailsInfo.articleWebView through javascript: URLs that
 * run removeHighlight or setHighlight. isDialogOpen stops a second dialog from opening, and
 * selectedColorView holds the chosen swatch from the time the dialog is built until a button is
 * pressed.
 */
package com.beldenix.newsfeeds.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.activities.BrowserActivity;
import com.beldenix.newsfeeds.fragments.NewsDetailsFragment;
import com.beldenix.newsfeeds.topics.BookmarksTopic;

import org.json.JSONObject;

import java.util.UUID;

public class ArticleWebAppInterface {
    Activity activity;
    NewsDetailsFragment fragment;
    /**
     * Reset each time a dialog opens; applyHighlight reads it to pick the new color.
     */
    FrameLayout selectedColorView = null;
    /**
     * Set on the bridge thread and cleared by any button, by dismissal, or by a failed build.
     */
    private boolean isDialogOpen = false;

    /** Instantiate the interface and set the context */
    public ArticleWebAppInterface(Activity activity, NewsDetailsFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Marks the tapped swatch, then clears the mark on the one selected before, if another.
     */
    private void selectHighlightColor(View view)
    {
        FrameLayout selectedView = (FrameLayout)view;
        selectedView.setForeground(activity.getDrawable(R.drawable.checked_checkbox));
        if (selectedColorView != null && selectedColorView != selectedView)
            selectedColorView.setForeground(null);
        selectedColorView = selectedView;
    }

    public static String androidColorToHtmlColor(String androidColor)
    {
        // Drops the first three characters and adds "#": "#FF336699" becomes "#336699". Input
        // shorter than three characters throws.
        return "#" + androidColor.substring(3);
    }

    private void onDialogDismissed(@SuppressWarnings("unused") DialogInterface dialog)
    {
        isDialogOpen = false;
    }

    private void removeHighlight(final String highlightId,
                                 @SuppressWarnings("unused") DialogInterface dialog,
                                 @SuppressWarnings("unused") int which)
    {
        // Runs the page's removeHighlight with the id in double quotes; WebView calls must be made
        // on the UI thread.
        activity.runOnUiThread(() -> Global.NewsDetailsInfo.articleWebView.loadUrl(String.format("javascript:removeHighlight(\"%s\")", highlightId)));
        isDialogOpen = false;
    }

    private void cancelHighlight(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which)
    {
        isDialogOpen = false;
    }

    private void applyHighlight(final EditText editTextNote, final Switch blackTextSwitch, final String highlightId,
                                String color,
                                @SuppressWarnings("unused") DialogInterface dialog,
                                @SuppressWarnings({"unused"}) int which)
    {
        // A swatch's tag holds the name of a color resource in this package. With no swatch
        // selected, the highlight keeps its color.
        if (selectedColorView != null) {
            color = activity.getResources().getString(
                    activity.getResources().getIdentifier((String) selectedColorView.getTag(), "color", activity.getPackageName())
            );
            color = androidColorToHtmlColor(color);
        }
        // Final copies, so the UI-thread lambda can capture them.
        final String final_color = color;
        final String newText = editTextNote.getText().toString();
        final boolean blackTextChecked = blackTextSwitch.isChecked();
        // The note is passed as a quoted, escaped JavaScript string literal
        activity.runOnUiThread(() -> Global.NewsDetailsInfo.articleWebView.loadUrl(String.format("javascript:setHighlight(\"%s\", \"%s\", %s, %s)",
                highlightId, final_color, blackTextChecked, JSONObject.quote(newText))));
        isDialogOpen = false;
    }

    @JavascriptInterface
    public void gotoSourceSite(String url) {
        Intent newActivity = new Intent(activity, BrowserActivity.class);
        newActivity.putExtra("url", url);
        activity.startActivity(newActivity);
    }

    @SuppressLint("ResourceType")
    @JavascriptInterface
    public void manageHighlight(final String highlightId, String color, boolean noteBlackColor, String noteText)
    {
        // A call that arrives while a dialog is open is dropped rather than queued.
        if (isDialogOpen)
            return;

        isDialogOpen = true;

        // The bridge thread has no looper, so the dialog is built and shown on the UI thread.
        activity.runOnUiThread(() -> {
            try {

                final AlertDialog.Builder alertDialog =  new AlertDialog.Builder(activity);
                LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                @SuppressLint("InflateParams")
                View customLayout = layoutInflater.inflate(R.layout.alertdialog_fragment_manage_highlight, null);

                LinearLayout highlightColorsLinearLayout = customLayout.findViewById(R.id.highlightColors);
                final EditText editTextNote = customLayout.findViewById(R.id.editTextNote);
                final Switch blackTextSwitch = customLayout.findViewById(R.id.blackTextColorSwitch);

                blackTextSwitch.setChecked(noteBlackColor);
                editTextNote.setText(noteText);

                // Cleared so a swatch from an earlier dialog is not carried into this one.
                selectedColorView = null;
                for (int i = 0; i < highlightColorsLinearLayout.getChildCount(); i++)
                {
                    FrameLayout frameLayout = (FrameLayout) highlightColorsLinearLayout.getChildAt(i);


                    String k = activity.getResources().getString(
                            activity.getResources().getIdentifier((String)frameLayout.getTag(), "color", activity.getPackageName())
                    );

                    // An exact string match, so letter case must agree for the swatch to be
                    // preselected.
                    if (androidColorToHtmlColor(k).equals(color))
                    {
                        selectedColorView = frameLayout;
                        frameLayout.setForeground(activity.getDrawable(R.drawable.checked_checkbox));
                    }

                    // Every swatch gets the click handler, whether or not it matched.
                    frameLayout.setOnClickListener(this::selectHighlightColor);
                }

                alertDialog.setOnDismissListener(this::onDialogDismissed);

                alertDialog.setNegativeButton(
                        activity.getResources().getString(R.string.delete),
                        (dialog, which) -> removeHighlight(highlightId, dialog, which)
                );

                alertDialog.setNeutralButton(
                        activity.getResources().getString(R.string.cancel),
                        this::cancelHighlight
                );

                alertDialog.setPositiveButton(
                        activity.getResources().getString(R.string.update),
                        (dialog, which) -> applyHighlight(editTextNote, blackTextSwitch, highlightId, color, dialog, which)
                );

                alertDialog.setView(customLayout);
                alertDialog.show();

            } catch (Exception e) {
                e.printStackTrace();
                // Reset here so that a failed build doesn't block every later call.
                isDialogOpen = false;
            }
        });
    }

    @JavascriptInterface
    public void updateArticle(String newContent)
    {
        // The text is changed in memory only when the fragment has both a feed and an article. The
        // bookmarks topic, looked up by a fixed UUID, is rewritten only if it already holds this
        // feed.
        if ((fragment.feed != null) && (fragment.article != null))
        {
            fragment.article.text = newContent;
            BookmarksTopic bookmarksTopic = (BookmarksTopic) Global.topics.get(UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3"));
            if (bookmarksTopic.indexOfFeed(fragment.feed) != -1)
                bookmarksTopic.updateFeed(fragment.feed, fragment.article);
        }
    }
}
