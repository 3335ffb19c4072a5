/*
 * Turns horizontal flings on a view into onSwipeRight and onSwipeLeft calls. onTouch hands each
 * event to a GestureDetector, whose FlingListener classifies the fling and calls back into the
 * owning listener. Both callbacks are empty here, so a subclass overrides them to act.
 */
package com.solvador.r2client.engine;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    /**
     * Kept for the fling check, which reads the screen width through it.
     */
    private Context context;

    public SwipeListener(Context ctx) {
    	context = ctx;
        gestureDetector = new GestureDetector(context, new FlingListener());
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {
        private final SwipeListener owner = SwipeListener.this;
        
        @Override
        public final boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            if (event1 != null && event2 != null) {
	        	DisplayMetrics dm = owner.context.getApplicationContext().getResources().getDisplayMetrics();
	            final float distanceX = event2.getX() - event1.getX();
	            final float distanceY = event2.getY() - event1.getY();
	
	            // Only mostly horizontal flings count, with more than 100 pixels of travel and
	            // more than 100 pixels per second of speed, in raw pixels. E.g. a drag from x=1000
	            // to x=700 on a screen 1080 pixels wide gives -300, a left swipe; it starts past
	            // 980, so onSwipeLeft runs. The same drag started at x=500 is ignored, while a
	            // rightward fling counts wherever it starts.
	            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 100 && Math.abs(velocityX) > 100) {
	                if (distanceX > 0) {
	                    owner.onSwipeRight();
	                }
	                // a left swipe only counts when it starts near the right edge
	                else if(event1.getX() > dm.widthPixels-100) {
	                    owner.onSwipeLeft();
	                }
	            }
            }
            return false;
        }
        
        @Override
        public final boolean onDown(MotionEvent e) {
            // Returning false here makes onTouch report ACTION_DOWN to the view as not consumed.
            return false;
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }
}
