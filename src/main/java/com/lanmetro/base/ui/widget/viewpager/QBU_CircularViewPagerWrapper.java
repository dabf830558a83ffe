package com.lanmetro.base.ui.widget.viewpager;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Fills a QBU_ViewPager with the fragments a FragmentContentProvider makes, one page per content
 * position. Only the pages near the current one exist; each is made anew when it comes into
 * range or the content changes, and a page that stops being the current one hears it through
 * ContentFragment.onPageFocusChange(false).
 */
public class QBU_CircularViewPagerWrapper {

    /** A page: its view comes from doCreateView, and it knows the content position it shows. */
    public static abstract class ContentFragment extends Fragment {

        public abstract View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

        public abstract int getFragmentIndex();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return doCreateView(inflater, container, savedInstanceState);
        }

        /**
         * @param focus true when the page becomes the current one, false when it stops being it
         */
        public void onPageFocusChange(boolean focus) {
        }
    }

    public interface FragmentContentProvider {
        /** A new page for the position, or null for none. */
        ContentFragment getFragmentByPosition(int position);

        int size();

        CharSequence getPageTittle(int position);
    }

    private final QBU_ViewPager mViewPager;
    private final FragmentManager mFragmentManager;
    private final PageAdapter mAdapter = new PageAdapter();
    private FragmentContentProvider mProvider = null;
    private ViewPager.OnPageChangeListener mPageChangeListener = null;
    private boolean mNotifyOnContentSet = false;

    public QBU_CircularViewPagerWrapper(QBU_ViewPager viewPager, FragmentManager fragmentManager) {
        mViewPager = viewPager;
        mFragmentManager = fragmentManager;
        mViewPager.setAdapter(mAdapter);
    }

    /**
     * @param notifyOnContentSet true: the listener's onPageSelected also hears the page shown when
     *                           content is set, which the pager itself does not report
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener, boolean notifyOnContentSet) {
        if (mPageChangeListener != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mPageChangeListener = listener;
        mNotifyOnContentSet = notifyOnContentSet;
        if (listener != null) {
            mViewPager.addOnPageChangeListener(listener);
        }
    }

    public void setPagerContent(FragmentContentProvider provider) {
        setPagerContent(provider, 0, false);
    }

    /** Shows the content at index; the pages made before are replaced. */
    public void setPagerContent(FragmentContentProvider provider, int index, boolean animation) {
        mProvider = provider;
        notifyDataSetChange();
        if (provider != null && index >= 0 && index < provider.size()) {
            mViewPager.setCurrentItem(index, animation);
            if (mNotifyOnContentSet && mPageChangeListener != null) {
                mPageChangeListener.onPageSelected(index);
            }
        }
    }

    public void notifyDataSetChange() {
        mAdapter.notifyDataSetChanged();
    }

    public void setCurrentItem(int index) {
        if (index >= 0 && index < mAdapter.getCount()) {
            mViewPager.setCurrentItem(index);
        }
    }

    /** The page that shows the content at index, while it exists. */
    public Fragment getFragmentByIndex(int index) {
        return mAdapter.mPages.get(index);
    }

    /** Moves one page on (or back) with a drag, as a finger would. */
    public void fakeDragPage(boolean forward) {
        int width = mViewPager.getWidth();
        if (width == 0 || !mViewPager.beginFakeDrag()) {
            setCurrentItem(mViewPager.getCurrentItem() + (forward ? 1 : -1));
            return;
        }
        mViewPager.fakeDragBy(forward ? -width / 2f : width / 2f);
        mViewPager.endFakeDrag();
    }

    private class PageAdapter extends PagerAdapter {
        final SparseArray<ContentFragment> mPages = new SparseArray<>();
        private FragmentTransaction mTransaction = null;
        private ContentFragment mPrimary = null;

        @Override
        public int getCount() {
            return mProvider == null ? 0 : mProvider.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ContentFragment page = mProvider.getFragmentByPosition(position);
            if (page == null) {
                return position;
            }
            if (mTransaction == null) {
                mTransaction = mFragmentManager.beginTransaction();
            }
            mTransaction.add(container.getId(), page);
            mPages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (!(object instanceof ContentFragment)) {
                return;
            }
            if (mTransaction == null) {
                mTransaction = mFragmentManager.beginTransaction();
            }
            mTransaction.remove((Fragment) object);
            if (mPages.get(position) == object) {
                mPages.remove(position);
            }
            if (mPrimary == object) {
                focus(mPrimary, false);
                mPrimary = null;
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            ContentFragment page = object instanceof ContentFragment ? (ContentFragment) object : null;
            if (page != mPrimary) {
                focus(mPrimary, false);
                mPrimary = page;
                focus(mPrimary, true);
            }
        }

        private void focus(ContentFragment page, boolean focus) {
            if (page != null && page.getView() != null) {
                page.onPageFocusChange(focus);
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mTransaction != null) {
                mTransaction.commitNowAllowingStateLoss();
                mTransaction = null;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object instanceof Fragment && ((Fragment) object).getView() == view;
        }

        /** Content may have changed under any position, so every page is made anew. */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mProvider == null ? null : mProvider.getPageTittle(position);
        }
    }
}
