// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView, not served here): called with the
// chosen date and the view that confirmed it.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
