/*
 * Turns single taps on RecyclerView children into item clicks without consuming touches. Each
 * intercepted event is hit-tested against the children and fed to a GestureDetector whose listener
 * returns true only from onSingleTapUp. On a tap, the child's adapter position goes to the
 * OnItemClickListener, and returning false leaves scrolling to the RecyclerView.
 */
package app.graphics;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ItemTapListener implements RecyclerView.OnItemTouchListener {

    public OnItemClickListener listener;
    public GestureDetector gestureDetector;

    public interface OnItemClickListener {
        void onItemClick(View childView, int position);
    }

    public ItemTapListener(Context context, OnItemClickListener rListener) {
        listener = rListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        // find the topmost child view under the touch point
        View childView = null;
        // Children are scanned from last to first so the one drawn on top wins; translation is
        // added so a child moved by an animation is hit where it appears.
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            View child = view.getChildAt(i);
            float translationX = child.getTranslationX();
            float translationY = child.getTranslationY();
            if (x >= child.getLeft() + translationX && x <= child.getRight() + translationX
                    && y >= child.getTop() + translationY && y <= child.getBottom() + translationY) {
                childView = child;
                break;
            }
        }
        // Short-circuiting means the detector only sees events that land on a child while a
        // listener is set; the tap is dropped when the holder has no adapter position, as during a
        // pending layout update.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            RecyclerView.ViewHolder holder = view.getChildViewHolder(childView);
            int position = holder != null ? holder.getAdapterPosition() : RecyclerView.NO_POSITION;
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(childView, position);
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) { }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
}
