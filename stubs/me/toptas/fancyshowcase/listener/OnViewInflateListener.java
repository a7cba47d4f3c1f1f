// Stands in for FancyShowCaseView's OnViewInflateListener (library me.toptas.fancyshowcase, not served here).
package me.toptas.fancyshowcase.listener;

import android.view.View;

public interface OnViewInflateListener {
    void onViewInflated(View view);
}
