/*
 * A base class for RecyclerView swipes that paints a coloured background, an icon and a label
 * behind a row while it is swiped. Completed swipes are passed to abstract actions, one per
 * direction. A side is enabled by its setDataFor call, which also loads that side's drawable; a
 * side without data is neither drawn nor acted on. Configure it by chaining setContext first and
 * then the setters, before attaching it to an ItemTouchHelper.
 */
package com.bridenix.ui.conference.view.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public abstract class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private Context context;
    private Drawable iconSwipeRight;
    private Drawable iconSwipeLeft;
    /**
     * These package-private flags control both the drawing in onChildDraw and the actions in
     * onSwiped.
     */
    boolean swipeRightEnabled;
    boolean swipeLeftEnabled;
    private ColorDrawable backgroundSwipeRight;
    private ColorDrawable backgroundSwipeLeft;

    private String labelSwipeRight;
    private String labelSwipeLeft;

    public SwipeToDeleteCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    /**
     * Must be called before either setDataFor method, because those load the icon through this
     * context; returns this so the calls can be chained.
     */
    public SwipeToDeleteCallback setContext(Context context) {
        this.context = context;
        return this;
    }

    public SwipeToDeleteCallback setDataForRightSwipe(int iconId, int color, String label) {
        this.swipeRightEnabled = true;
        // ContextCompat.getDrawable needs the context from setContext, so that call has to come
        // first.
        this.iconSwipeRight = ContextCompat.getDrawable(context, iconId);
        // color is used as an ARGB colour value, so callers must pass a resolved colour, not a
        // resource id.
        this.backgroundSwipeRight = new ColorDrawable(color);
        this.labelSwipeRight = label;
        return this;
    }

    public SwipeToDeleteCallback setDataForLeftSwipe(int iconId, int color, String label) {
        this.swipeLeftEnabled = true;
        this.iconSwipeLeft = ContextCompat.getDrawable(context, iconId);
        this.backgroundSwipeLeft = new ColorDrawable(color);
        this.labelSwipeLeft = label;
        return this;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // A drag is never accepted, so this callback supports swiping only.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        switch(direction) {
            // A swipe toward a side that has no data calls no action.
            case ItemTouchHelper.LEFT:
                if (this.swipeLeftEnabled)
                    onLeftSwipeAction(viewHolder);
                break;
            case ItemTouchHelper.RIGHT:
                if (this.swipeRightEnabled)
                    onRightSwipeAction(viewHolder);
                break;
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The super call moves the row by dX; the background painted below fills the space the row
        // uncovers.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        // A new Paint is set up for every frame: white bold text of size 56 px, centred
        // horizontally on the x passed to drawText.
        Paint paintText = new Paint();
        paintText.setColor(Color.WHITE);
        paintText.setTypeface(Typeface.DEFAULT_BOLD);
        paintText.setTextSize(56);
        paintText.setTextAlign(Paint.Align.CENTER);

        // A positive dX means the row moves right and uncovers its left side; a negative dX means
        // it moves left.
        if (dX > 0 && swipeRightEnabled) {
            onRightSwipeDrawEffect(c, viewHolder.itemView, dX, paintText);
        }
        else if (dX < 0 && swipeLeftEnabled) {
            onLeftSwipeDrawEffect(c, viewHolder.itemView, dX, paintText);
        }
        else {
            // At a dX of 0, or toward a disabled side, nothing is drawn and the enabled
            // backgrounds are shrunk to empty bounds.
            if (swipeLeftEnabled)
                backgroundSwipeLeft.setBounds(0, 0, 0, 0);
            if (swipeRightEnabled)
                backgroundSwipeRight.setBounds(0, 0, 0, 0);
        }

    }

    private void onRightSwipeDrawEffect(Canvas canvas, View view, float dX, Paint paint) {
        // The vertical gap that centres the icon is reused as the horizontal inset, so the icon
        // sits as far from the left edge as from the top and bottom. Example: a row height of 200
        // and a 48 px icon give a margin of 76, so the icon spans top+76 to top+124 and left+76 to
        // left+124.
        int iconMargin = (view.getHeight() - iconSwipeRight.getIntrinsicHeight()) / 2;
        int iconBottom = view.getTop() +
                (view.getHeight() - iconSwipeRight.getIntrinsicHeight()) / 2 +
                iconSwipeRight.getIntrinsicHeight();

        int iconTop =  view.getTop() +
                (view.getHeight() - iconSwipeRight.getIntrinsicHeight()) / 2;
        int iconRight = view.getLeft() + iconMargin + iconSwipeRight.getIntrinsicWidth();
        int iconLeft = view.getLeft() + iconMargin;
        iconSwipeRight.setBounds(iconLeft, iconTop, iconRight, iconBottom);

        // The background grows with dX from the row's left edge and reaches 20 px further, so it
        // extends under the row's moving edge; at a dX of 300 it spans left to left+320.
        backgroundSwipeRight.setBounds(view.getLeft(), view.getTop(), view.getLeft()
                + ((int) dX) + 20, view.getBottom());
        backgroundSwipeRight.draw(canvas);
        iconSwipeRight.draw(canvas);
        // The label is centred 186 px to the right of the icon's right edge, with its baseline 70
        // px below the icon's top.
        canvas.drawText(labelSwipeRight,
                iconRight + 186,
                iconTop + 70, paint);
    }

    private void onLeftSwipeDrawEffect(Canvas canvas, View view, float dX, Paint paint) {
        // Mirrors the right-swipe layout, measured from the row's right edge.
        int iconMargin = (view.getHeight() - iconSwipeLeft.getIntrinsicHeight()) / 2;
        int iconTop = view.getTop() +
                (view.getHeight() - iconSwipeLeft.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + iconSwipeLeft.getIntrinsicHeight();
        int iconLeft = view.getRight() - iconMargin - iconSwipeLeft.getIntrinsicWidth();
        int iconRight = view.getRight() - iconMargin;
        iconSwipeLeft.setBounds(iconLeft, iconTop, iconRight, iconBottom);

        // dX is negative here: for a row ending at 1080 and a dX of -300, the background spans 760
        // to 1080, which is 20 px past the row's moving edge.
        backgroundSwipeLeft.setBounds(view.getRight() + (int)dX - 20 , view.getTop(),
                view.getRight() , view.getBottom());
        backgroundSwipeLeft.draw(canvas);
        iconSwipeLeft.draw(canvas);
        // The label is centred 186 px to the left of the icon's left edge.
        canvas.drawText(labelSwipeLeft,
                iconLeft - 186,
                iconTop + 70, paint);
    }

    /**
     * onSwiped calls this only for a LEFT swipe, and only after setDataForLeftSwipe has enabled
     * that side.
     */
    public abstract void onLeftSwipeAction(@NonNull RecyclerView.ViewHolder viewHolder);

    /**
     * onSwiped calls this only for a RIGHT swipe, and only after setDataForRightSwipe has enabled
     * that side.
     */
    public abstract void onRightSwipeAction(@NonNull RecyclerView.ViewHolder viewHolder);
}
