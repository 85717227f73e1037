// Stands for the maker's shared listener of ObservableScrollView: scroll offsets and pinch scale.
package com.valtaren.commonlibs;

import android.view.ScaleGestureDetector;

public interface ScrollViewListener {

    void onScrollChanged(ObservableScrollView v, int x, int y, int oldx, int oldy);

    // Called on each pinch step; detector.getScaleFactor() is the change since the last call.
    void onScaleChanged(ObservableScrollView v, ScaleGestureDetector detector);
}
