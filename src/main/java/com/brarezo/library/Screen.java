package com.brarezo.library;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * The base interface to items that can be switched to using the screen's
 * {@link ScreenSwitcher}.
 */
public interface Screen {
    /**
     * load and unload are a pair. init is declared separately.
     */
    void load();
    
    void unload();
    
    boolean onTouchEvent(MotionEvent e);
    
    /**
     * Draws this screen onto the given Canvas.
     */
    void doDraw(Canvas canvas);
    
    void init();
    
    /**
     * When the back button is pressed, this will be called.
     * @return - true to let the activity process the back event as well, false to consume it.
     */
    boolean back();
}
