package com.lanmetro.base.ui.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.SearchView;

/**
 * A search field placed in a page's layout (not in the action bar). Key events reach its
 * InterceptKeyEventListener before the input method, so Back can be seen while the keyboard shows.
 */
public class QBU_EmbeddedSearchView extends SearchView {
    public interface InterceptKeyEventListener {
        /** @return true when the event is handled */
        boolean onKeyEventIntercept(KeyEvent event);
    }

    private InterceptKeyEventListener mInterceptKeyEventListener = null;

    public QBU_EmbeddedSearchView(Context context) {
        super(context);
    }

    public QBU_EmbeddedSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QBU_EmbeddedSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInterceptKeyEventListener(InterceptKeyEventListener listener) {
        mInterceptKeyEventListener = listener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (mInterceptKeyEventListener != null && mInterceptKeyEventListener.onKeyEventIntercept(event)) {
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
