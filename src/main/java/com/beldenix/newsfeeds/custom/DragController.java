/*
 * Acts as a RecyclerView item-touch listener. Every touch goes through a GestureDetector whose
 * long press calls startDrag. From then on, onInterceptTouchEvent claims the gesture, so
 * onTouchEvent gets the moves and the final up or cancel. draggedView, draggedPosition and
 * touchOffsetY carry the drag between these calls, and a non-null draggedView means a drag is
 * live. Moves update the list adapter and the topics pager adapter together, while saving the
 * order and refreshing the tabs wait until the finger lifts.
 */
package com.beldenix.newsfeeds.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.adapter.AllTopicsAdapter;
import com.beldenix.newsfeeds.adapter.ScreenSlidePagerAdapter;

/**
 * Reorders the topics of the All topics page by dragging. A long press on a row, away from its
 * title and check box (which have their own taps and long press), picks the row up; the overlay
 * shows it under the finger, and each row it passes moves it one step, through the list adapter,
 * the topics pager and the saved topics order.
 */
public class DragController implements RecyclerView.OnItemTouchListener {
    private final RecyclerView recyclerView;
    private final ImageView overlay;
    private final GestureDetector gestureDetector;
    private View draggedView;
    private int draggedPosition = RecyclerView.NO_POSITION;
    private float touchOffsetY;

    public DragController(RecyclerView recyclerView, ImageView overlay) {
        this.recyclerView = recyclerView;
        this.overlay = overlay;
        gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                startDrag(e);
            }
        });
    }

    /**
     * getHitRect gives bounds in the parent's coordinates, and offsetting by the parent's left and
     * top moves them into the list's coordinates, where the event is; this needs the view's parent
     * to be the row, a direct child of the list.
     */
    private static boolean isOver(View view, MotionEvent e) {
        // A row without that view counts as not being under the finger.
        if (view == null) return false;
        Rect bounds = new Rect();
        view.getHitRect(bounds);
        View parent = (View) view.getParent();
        bounds.offset(parent.getLeft(), parent.getTop());
        return bounds.contains((int) e.getX(), (int) e.getY());
    }

    private void startDrag(MotionEvent e) {
        View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // Presses on the title or check box are left to those views, and a press between rows
        // starts nothing.
        if (row == null || isOver(row.findViewById(R.id.topicTitleTextView), e) || isOver(row.findViewById(R.id.enabledCheckBox), e))
            return;
        draggedPosition = recyclerView.getChildAdapterPosition(row);
        // A row with no adapter position, such as one being removed, is not picked up.
        if (draggedPosition == RecyclerView.NO_POSITION)
            return;
        draggedView = row;
        // Snapshots the row at its current size, at least 1x1 because createBitmap rejects 0. The
        // overlay shows the image while the real row turns transparent but keeps its place.
        Bitmap image = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(image));
        overlay.setImageBitmap(image);
        // Keeps the grip point; e.g. a press at y 230 on a row whose top is 200 gives an offset of
        // 30, and the overlay then stays 30 px above the finger.
        touchOffsetY = e.getY() - row.getTop();
        overlay.setTranslationY(row.getTop());
        overlay.setVisibility(View.VISIBLE);
        row.setAlpha(0f);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning true once a drag is live sends the rest of the gesture to onTouchEvent instead
        // of the list's own scrolling.
        return draggedView != null;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // Touches before a long press has started a drag are left alone.
        if (draggedView == null)
            return;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                overlay.setTranslationY(e.getY() - touchOffsetY);
                View under = rv.findChildViewUnder(e.getX(), e.getY());
                // A finger over a gap or past the rows gives NO_POSITION, and the order stays as
                // it is.
                int target = (under == null) ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(under);
                // The row follows the finger one position at a time.
                while (target != RecyclerView.NO_POSITION && target != draggedPosition) {
                    // Steps one place toward the target; e.g. from 2 to a target of 5 the loop
                    // moves 2 to 3, 3 to 4 and 4 to 5, calling both adapters each time so list
                    // rows and pager pages keep the same order.
                    int next = draggedPosition + Integer.signum(target - draggedPosition);
                    ((AllTopicsAdapter) rv.getAdapter()).moveItem(draggedPosition, next);
                    ((ScreenSlidePagerAdapter) Global.TopicsInfo.viewPager.getAdapter()).moveItem(draggedPosition, next);
                    draggedPosition = next;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Saving only on lift writes the topics file once per drag; a cancel saves too, so
                // the moves already made are kept.
                Global.xmlTopics.saveTopicsOrder();
                // Tab titles are rebuilt from the pager adapter, whose order changed during the
                // moves.
                Global.TopicsInfo.viewPagerTabs.notifyDataSetChanged();
                overlay.setVisibility(View.GONE);
                // Dropping the bitmap lets the snapshot be freed.
                overlay.setImageBitmap(null);
                // Shows the row again and clears the state, so the next touch starts a fresh
                // gesture.
                draggedView.setAlpha(1f);
                draggedView = null;
                draggedPosition = RecyclerView.NO_POSITION;
                break;
        }
    }

    /**
     * A child's request is ignored; interception depends only on whether a drag is live.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
