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
 * Fills a QBU_ViewPager with the fragments a FragmentContentProvider makes, in a circle: after the
 * last content position comes the first again. The pager holds many rounds of the content and
 * starts in the middle one; its listener and callers see content positions only. Only the pages
 * near the current one exist; each is made anew when it comes into range or the content changes,
 * and a page that stops being the current one hears it through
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

    /** Rounds of the content that the pager holds, so that a swipe can go on past either end. */
    private static final int ROUNDS = 100;

    private final QBU_ViewPager mViewPager;
    private final FragmentManager mFragmentManager;
    private final PageAdapter mAdapter = new PageAdapter();
    private FragmentContentProvider mProvider = null;
    private ViewPager.OnPageChangeListener mPageChangeListener = null;
    private ViewPager.OnPageChangeListener mPagerListener = null;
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
        if (mPagerListener != null) {
            mViewPager.removeOnPageChangeListener(mPagerListener);
            mPagerListener = null;
        }
        mPageChangeListener = listener;
        mNotifyOnContentSet = notifyOnContentSet;
        if (listener != null) {
            mPagerListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    listener.onPageScrolled(contentPosition(position), positionOffset, positionOffsetPixels);
                }

                @Override
                public void onPageSelected(int position) {
                    listener.onPageSelected(contentPosition(position));
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    listener.onPageScrollStateChanged(state);
                }
            };
            mViewPager.addOnPageChangeListener(mPagerListener);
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
            int position = pagerPosition(index, mAdapter.getCount() / 2);
            boolean reported = position != mViewPager.getCurrentItem();
            mViewPager.setCurrentItem(position, animation);
            if (mNotifyOnContentSet && mPageChangeListener != null && !reported) {
                mPageChangeListener.onPageSelected(index);
            }
        }
    }

    public void notifyDataSetChange() {
        mAdapter.notifyDataSetChanged();
    }

    public void setCurrentItem(int index) {
        if (mProvider != null && index >= 0 && index < mProvider.size()) {
            mViewPager.setCurrentItem(pagerPosition(index, mViewPager.getCurrentItem()));
        }
    }

    /** The page that shows the content at index, while it exists. */
    public Fragment getFragmentByIndex(int index) {
        return mProvider == null || mProvider.size() == 0 ? null : mAdapter.mPages.get(pagerPosition(index, mViewPager.getCurrentItem()));
    }

    private int contentPosition(int pagerPosition) {
        return mProvider == null || mProvider.size() == 0 ? pagerPosition : pagerPosition % mProvider.size();
    }

    /** The pager position of the content at index that lies nearest to the pager position near. */
    private int pagerPosition(int index, int near) {
        int size = mProvider.size();
        int position = near - near % size + index;
        if (position - near > size / 2 && position >= size) {
            position -= size;
        } else if (near - position > size / 2 && position + size < mAdapter.getCount()) {
            position += size;
        }
        return position;
    }

    /** Moves one page on (or back) with a drag, as a finger would. */
    public void fakeDragPage(boolean forward) {
        int width = mViewPager.getWidth();
        if (width == 0 || !mViewPager.beginFakeDrag()) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + (forward ? 1 : -1));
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
            // one content item has nothing to go round to
            return mProvider == null ? 0 : mProvider.size() > 1 ? mProvider.size() * ROUNDS : mProvider.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ContentFragment page = mProvider.getFragmentByPosition(contentPosition(position));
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
            return mProvider == null ? null : mProvider.getPageTittle(contentPosition(position));
        }
    }
}
