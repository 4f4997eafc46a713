// Stand-in for SuperTextView (com.github.lygttpod:SuperTextView, not served here). The app uses it as a
// labelled button: here it is a plain TextView (android:text sets the label), and setShapeUseSelector(true)
// makes it show its pressed state by dimming while pressed.
package com.allen.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SuperTextView extends TextView {

    private boolean shapeUseSelector;

    public SuperTextView(Context context) {
        super(context);
    }

    public SuperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuperTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SuperTextView setShapeUseSelector(boolean useSelector) {
        shapeUseSelector = useSelector;
        refreshDrawableState();
        return this;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (shapeUseSelector) {
            // The library swaps in a pressed-colour selector background; this stub only drops
            // alpha to 0.7 while pressed.
            setAlpha(isPressed() ? 0.7f : 1f);
        }
    }
}
