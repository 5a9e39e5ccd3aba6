/*
 * A TextView that loads the bundled Roboto Bold font from assets/fonts each time it is built from
 * a layout.
 */
package app.garsanex.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class BoldTextView extends TextView {
        public BoldTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            

            // The layout editor preview skips the asset load.
            if (isInEditMode()) {
                return;
            }

            Typeface tf = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Roboto-Bold.ttf");
            setTypeface(tf);
        }

}
