// Stand-in for AndroidAutoSize (me.jessyan:autosize, not served here): a screen's own design size. No
// AutoSize runs in this build, so the values are only declared.
package me.jessyan.autosize.internal;

public interface CustomAdapt {
    boolean isBaseOnWidth();

    float getSizeInDp();
}
