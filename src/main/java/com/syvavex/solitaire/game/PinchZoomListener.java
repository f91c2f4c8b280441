/*
 * Feeds each touch to a pinch detector and then a gesture detector, and turns their callbacks into
 * calls on one OnGesturesListener, which must be set before the first touch. A drag begins at the
 * first scroll outside a pinch and reports a delta per scroll. It ends when the finger lifts, with
 * the last fling's velocity, or is cancelled by ACTION_CANCEL or a second finger. A pinch reports
 * a single zoom step when it ends.
 */
package com.syvavex.solitaire.game;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Turns the board's touches into taps, double taps, drags and pinch zooms.
 */
public class PinchZoomListener implements View.OnTouchListener {
    public interface OnGesturesListener {
        void onClick(float x, float y);

        void onDoubleClick(float x, float y);

        void onDragStarted(float x, float y);

        /**
         * dx and dy are screen deltas since the last call.
         */
        void onDragMoved(float dx, float dy);

        void onDragCancelled();

        void onDragStoped(float x, float y, float velocityX, float velocityY);

        void onZoomIn(float x, float y);

        void onZoomOut(float x, float y);
    }

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private OnGesturesListener listener;
    private boolean dragging;
    private float velocityX;
    private float velocityY;

    public PinchZoomListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onClick(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onDoubleClick(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scrolls during a pinch are ignored so a two-finger zoom does not also move the
                // board.
                if (scaleDetector.isInProgress()) return false;
                if (!dragging) {
                    dragging = true;
                    // The start point is the original down event, not the point where scrolling
                    // was detected.
                    listener.onDragStarted(e1.getX(), e1.getY());
                }
                // distanceX is the previous minus the current position, so it is negated: a finger
                // moving 10 px right gives distanceX -10 and dx 10.
                listener.onDragMoved(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Only stored here; onTouch reports it with onDragStoped when the finger lifts.
                velocityX = vx;
                velocityY = vy;
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Above 1 zooms in and below 1 zooms out; a factor of exactly 1 reports nothing.
                if (detector.getScaleFactor() > 1) {
                    listener.onZoomIn(detector.getFocusX(), detector.getFocusY());
                } else if (detector.getScaleFactor() < 1) {
                    listener.onZoomOut(detector.getFocusX(), detector.getFocusY());
                }
            }
        });
    }

    public void setListener(OnGesturesListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Reset on each new touch so a drag without a fling reports zero velocity rather than
            // the previous gesture's.
            velocityX = 0;
            velocityY = 0;
        }
        // The scale detector runs first so isInProgress is current when onScroll checks it. The
        // gesture detector runs before the up check so a fling's velocity is stored before
        // onDragStoped reads it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (dragging) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                dragging = false;
                listener.onDragStoped(event.getX(), event.getY(), velocityX, velocityY);
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger turns the touch into a pinch, so the drag is cancelled rather
                // than stopped.
                dragging = false;
                listener.onDragCancelled();
            }
        }
        // Every event is consumed, so the view keeps receiving the rest of each gesture after
        // ACTION_DOWN.
        return true;
    }
}
