// Stand-in for DToast (com.github.Dovar66:DToast, not served here): a chainable toast shown through
// android.widget.Toast. Its default view is one TextView; setText(id, text) fills the view with that id,
// or that default TextView when the current view has none. The duration picks Toast.LENGTH_LONG above
// 2000 ms, else LENGTH_SHORT. setAnimation is kept but not applied (a Toast has no public animation setter).
package com.dovar.dtoast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class DToast {

    private final Context context;
    private final TextView defaultView;
    private View view;
    private int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    private int duration = 2000;
    private int animation;

    private DToast(Context context) {
        this.context = context;
        defaultView = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        defaultView.setPadding(pad, pad / 2, pad, pad / 2);
        defaultView.setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC333333);
        bg.setCornerRadius(pad);
        defaultView.setBackground(bg);
        view = defaultView;
    }

    public static DToast make(Context context) {
        return new DToast(context);
    }

    public DToast setText(int id, String text) {
        View target = view.findViewById(id);
        if (target == null && view == defaultView) {
            target = defaultView;
        }
        if (target instanceof TextView) {
            ((TextView) target).setText(text);
        }
        return this;
    }

    public DToast setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public DToast setDuration(int durationMs) {
        this.duration = durationMs;
        return this;
    }

    public DToast setAnimation(int animationStyle) {
        this.animation = animationStyle;
        return this;
    }

    public DToast setView(View view) {
        this.view = view;
        return this;
    }

    @SuppressWarnings("deprecation")
    public void show() {
        Toast toast = new Toast(context);
        // Unlike DToast, which adds its view to a window itself, this goes through Toast.setView,
        // whose custom view the platform does not show while the app is in the background for apps
        // targeting Android 11 or later.
        toast.setView(view);
        toast.setGravity(gravity, 0, 0);
        toast.setDuration(duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }
}
