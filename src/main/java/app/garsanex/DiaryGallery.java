/*
 * A Gallery that turns a fling into a one-item step. Instead of the default momentum scroll,
 * onFling sends a left or right D-pad key to the Gallery's own key handling and reports the fling
 * as not consumed.
 */
package app.garsanex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class DiaryGallery extends Gallery
{
    public DiaryGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2)
    {
        // A rightward drag, for example from x 100 to x 300, counts as scrolling left.
        return e2.getX() > e1.getX();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        final int kEvent;
        if(isScrollingLeft(e1, e2))
        {
            // Check if scrolling left
            kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
        }
        else
        {
            // Otherwise scrolling right
            kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        onKeyDown(kEvent, null);

        return false;
    }

}
