package com.github.amlcurran.showcaseview;

/**
 * Stand-in for the coach-mark library that the app was built with (an extended copy of an
 * open-source showcase view whose extensions no registry serves): the events a coach mark reports.
 */
public interface OnShowcaseEventListener {
    void onShowcaseViewHide(ShowcaseView showcaseView);

    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    void onShowcaseViewShow(ShowcaseView showcaseView);
}
