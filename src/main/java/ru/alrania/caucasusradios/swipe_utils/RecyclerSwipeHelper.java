/*
 * Adds swipe-to-reveal rows and row taps to a RecyclerView as an item touch listener, and all of
 * it runs through handleTouch. DOWN records the touched row and, when swiping is enabled, its
 * foreground view and background width. MOVE events decide once, past the touch slop, between a
 * vertical scroll and a horizontal drag; a drag slides the foreground between 0 and minus the
 * background width. UP settles a drag open or closed, turns a touch on an open row into an option
 * click or a close, or reports a plain row tap. At most one row is open at a time.
 */
package ru.alrania.caucasusradios.swipe_utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe a row's foreground to the left to uncover its background with option views; a tap on an
 * uncovered option reports it, a plain tap on a row reports the row.
 */
public class RecyclerSwipeHelper implements RecyclerView.OnItemTouchListener {
    private final RecyclerView recyclerView;
    /**
     * The system distance in pixels that a finger must travel before a move counts as a scroll or
     * a drag.
     */
    private final int touchSlop;
    private OnRowClickListener rowClickListener;
    private OnSwipeOptionsClickListener swipeOptionsClickListener;
    /**
     * Ids of views inside the background that count as tappable options, checked in insertion
     * order by findOptionUnder.
     */
    private final List<Integer> optionViews = new ArrayList<>();
    /**
     * Stays false until setSwipeable is called, and while false no move ever becomes a drag.
     */
    private boolean swipeable;
    private int fgId, bgId;

    // текущее касание
    private View touchedView, touchedFg;
    private int touchedPosition = RecyclerView.NO_POSITION;
    /**
     * startTranslation is the foreground's offset at DOWN, so dragging an already open row
     * continues from minus the background width instead of jumping to 0.
     */
    private float downX, downY, startTranslation;
    private int bgWidth;
    private boolean dragging, scrolling;

    // открытая строка
    private View openView, openFg;
    /**
     * openView, openFg and openPosition are set together by settle and cleared together by
     * closeOpenRow, so a non-null openView means the other two are valid.
     */
    private int openPosition = RecyclerView.NO_POSITION;

    public RecyclerSwipeHelper(Activity activity, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public RecyclerSwipeHelper setClickable(OnRowClickListener listener) {
        this.rowClickListener = listener;
        return this;
    }

    /**
     * Ids accumulate across calls, and duplicates are kept.
     */
    public RecyclerSwipeHelper setSwipeOptionViews(int... ids) {
        for (int id : ids) {
            optionViews.add(id);
        }
        return this;
    }

    /**
     * Both fgId and bgId must exist in every row layout, because DOWN looks them up on whichever
     * row is touched.
     */
    public RecyclerSwipeHelper setSwipeable(int fgId, int bgId, OnSwipeOptionsClickListener listener) {
        this.swipeable = true;
        this.fgId = fgId;
        this.bgId = bgId;
        this.swipeOptionsClickListener = listener;
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // Returning true takes the rest of the gesture from the RecyclerView, which then sends
        // later events to onTouchEvent instead of scrolling.
        return handleTouch(e);
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        handleTouch(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Returns true while the gesture belongs to the helper: a drag, or any touch while a row is open.
     * The state is cleared on UP, so a second copy of this listener sees nothing to do.
     */
    private boolean handleTouch(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragging = false;
                scrolling = false;
                touchedView = recyclerView.findChildViewUnder(x, y);
                // A child without an adapter position, such as one being removed, is treated like
                // empty space.
                touchedPosition = touchedView == null ? RecyclerView.NO_POSITION
                        : recyclerView.getChildAdapterPosition(touchedView);
                if (touchedPosition == RecyclerView.NO_POSITION) {
                    touchedView = null;
                } else if (swipeable) {
                    touchedFg = touchedView.findViewById(fgId);
                    // The background width is the drag limit. It is read on each DOWN, so a layout
                    // change between gestures is picked up.
                    bgWidth = touchedView.findViewById(bgId).getWidth();
                    startTranslation = touchedFg.getTranslationX();
                }
                // While a row is open, every new touch is claimed, so a tap elsewhere only closes
                // that row and does not also click a row.
                return openView != null;

            case MotionEvent.ACTION_MOVE:
                if (touchedView == null || scrolling) {
                    return false;
                }
                float dx = x - downX;
                float dy = y - downY;
                if (!dragging) {
                    // Vertical movement wins ties. With a slop of 8, dx 10 and dy 10 make the
                    // gesture a scroll, and its remaining moves are ignored.
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
                        // вертикальная прокрутка списка, не свайп
                        scrolling = true;
                        return false;
                    }
                    // A horizontal move becomes a drag only once it passes the slop, so small
                    // jitter neither scrolls nor drags.
                    if (swipeable && Math.abs(dx) > touchSlop) {
                        dragging = true;
                        // Starting a drag on a different row first closes the open one, which
                        // keeps at most one row open.
                        if (openView != null && openView != touchedView) {
                            closeOpenRow();
                        }
                        // Stops parent views from taking the horizontal gesture away in the middle
                        // of a drag.
                        recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    // The offset is clamped between minus bgWidth and 0. With bgWidth 200,
                    // startTranslation 0 and dx -260 it becomes -200, and a rightward dx of 50
                    // gives 0.
                    float translation = Math.min(0, Math.max(-bgWidth, startTranslation + dx));
                    touchedFg.setTranslationX(translation);
                }
                return dragging;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    settle();
                } else if (openView != null) {
                    // касание при открытой строке: кнопка фона или просто закрыть
                    int clickedId = !scrolling && touchedView == openView ? findOptionUnder(x, y) : 0;
                    // An option counts only when the touch lands on the open row itself and did
                    // not turn into a scroll; any other touch gives 0 and just closes the row. The
                    // position is saved before closeOpenRow clears it.
                    int position = openPosition;
                    closeOpenRow();
                    if (clickedId != 0) {
                        swipeOptionsClickListener.onSwipeOptionClicked(clickedId, position);
                    }
                } else if (touchedView != null && !scrolling) {
                    // touchedPosition is the adapter position recorded at DOWN, so the callback
                    // gets the row under the first touch even if the finger moved within the slop.
                    rowClickListener.onRowClicked(touchedPosition);
                }
                reset();
                // The gesture ends here, so the helper stops claiming events once reset has
                // cleared the touch state.
                return false;

            // A cancelled gesture never clicks anything. It only settles a drag or closes the open
            // row.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settle();
                } else if (openView != null) {
                    closeOpenRow();
                }
                reset();
                return false;
        }
        return false;
    }

    // после свайпа: больше половины фона - оставить открытой, иначе закрыть
    private void settle() {
        // The threshold is half the background width. With bgWidth 200, a release at -120 opens
        // the row to -200, and a release at -80 snaps it back to 0.
        if (touchedFg.getTranslationX() < -bgWidth / 2f) {
            touchedFg.setTranslationX(-bgWidth);
            openView = touchedView;
            openFg = touchedFg;
            openPosition = touchedPosition;
        } else {
            touchedFg.setTranslationX(0);
            // The open state is cleared only when this row was the open one, because dragging a
            // different row had already closed that one when the drag started.
            if (openView == touchedView) {
                openView = null;
                openFg = null;
                openPosition = RecyclerView.NO_POSITION;
            }
        }
    }

    private void closeOpenRow() {
        openFg.setTranslationX(0);
        openView = null;
        openFg = null;
        openPosition = RecyclerView.NO_POSITION;
    }

    // id кнопки фона открытой строки под пальцем (координаты RecyclerView), 0 если нет
    private int findOptionUnder(float x, float y) {
        Rect rect = new Rect();
        for (int id : optionViews) {
            View option = openView.findViewById(id);
            rect.set(0, 0, option.getWidth(), option.getHeight());
            // Converts the option's bounds from its own coordinates into the RecyclerView's, which
            // are the coordinates the MotionEvent carries here.
            recyclerView.offsetDescendantRectToMyCoords(option, rect);
            if (rect.contains((int) x, (int) y)) {
                return id;
            }
        }
        return 0;
    }

    /**
     * Clears only the per-touch state. The open row survives, so the next gesture can close it or
     * use its options.
     */
    private void reset() {
        touchedView = null;
        touchedFg = null;
        touchedPosition = RecyclerView.NO_POSITION;
        dragging = false;
        scrolling = false;
    }

    public interface OnRowClickListener {
        void onRowClicked(int position);

        void onIndependentViewClicked(int independentViewID, int position);
    }

    public interface OnSwipeOptionsClickListener {
        void onSwipeOptionClicked(int viewID, int position);
    }
}
