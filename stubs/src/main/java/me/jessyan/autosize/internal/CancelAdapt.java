// Stand-in for AndroidAutoSize (me.jessyan:autosize, not served here): marks a screen that is not
// scaled. No AutoSize runs in this build, so nothing is scaled either way.
package me.jessyan.autosize.internal;

public interface CancelAdapt {
}
