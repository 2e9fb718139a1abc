// Stand-in for SpinKitView of com.github.ybq:Android-SpinKit, which no registry serves here:
// a plain indeterminate progress view. Only what the app's layouts need to inflate it.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
