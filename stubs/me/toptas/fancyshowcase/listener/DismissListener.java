// Stands in for FancyShowCaseView's DismissListener (library me.toptas.fancyshowcase, not served here).
package me.toptas.fancyshowcase.listener;

public interface DismissListener {
    void onDismiss(String id);

    void onSkipped(String id);
}
