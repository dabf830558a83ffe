/*
 * Builds a swipeable tutorial from the pages the subclass returns, asking getTutorialPageInfo for
 * index 0, 1, 2 and onward until it gets null. It adds one dot per page and lets a ViewPager show
 * them through an inner adapter that reads the same page list. Each page change recolours the dots
 * and chooses between Start and Skip. Both buttons run startApp, which records through
 * QBU_Tutorial that the tutorial was seen, opens the start page and finishes the host activity.
 */
package com.lanmetro.base.ui.activity.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanmetro.base.ui.R;

import java.util.ArrayList;

/**
 * The tutorial pages, one dot per page. The last page shows Start, the others Skip; both mark
 * the tutorial as seen, open getStartPageClass and close the tutorial. Shown elsewhere than in a
 * tutorial page (the about page), the pages are only for reading.
 */
public abstract class QBU_TutorialFragment extends Fragment {
    /**
     * Refilled on each onCreateView; the adapter, the dots and the last-page test all read it, so
     * its size is the page count.
     */
    private final ArrayList<TutorialPageInfo> mPages = new ArrayList<>();
    /**
     * Dot views in page order; dot i takes the selected colour while page i is shown.
     */
    private ArrayList<View> mDots = new ArrayList<>();
    private View mStart = null;
    private View mSkip = null;

    public static class TutorialPageInfo {
        final int titleRes;
        final int drawableRes;
        final int detailRes;

        public TutorialPageInfo(int titleRes, int drawableRes, int detailRes) {
            this.titleRes = titleRes;
            this.drawableRes = drawableRes;
            this.detailRes = detailRes;
        }
    }

    /** The page opened by Start, or null to only close the tutorial. */
    protected abstract Class<?> getStartPageClass();

    /** The page at pageIndex, or null past the last page. */
    protected abstract TutorialPageInfo getTutorialPageInfo(int pageIndex);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.qbu_tutorial, container, false);
        mPages.clear();
        // The next index asked is the current list size, so with three pages it asks 0, 1 and 2,
        // then stops at the null for 3; a null for 0 leaves the pager empty.
        for (TutorialPageInfo page = getTutorialPageInfo(0); page != null; page = getTutorialPageInfo(mPages.size())) {
            mPages.add(page);
        }
        mDots.clear();
        LinearLayout dots = root.findViewById(R.id.qbu_tutorial_dots);
        int size = getResources().getDimensionPixelSize(R.dimen.qbu_tutorial_dot_size);
        for (int i = 0; i < mPages.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Half a dot of margin on each side leaves one dot width between neighbours; with a 10
            // px dot, that is 5 + 5 = 10 px.
            params.setMargins(size / 2, 0, size / 2, 0);
            dots.addView(dot, params);
            mDots.add(dot);
        }
        mStart = root.findViewById(R.id.qbu_tutorial_start);
        mSkip = root.findViewById(R.id.qbu_tutorial_skip);
        View.OnClickListener start = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startApp();
            }
        };
        mStart.setOnClickListener(start);
        // Skip shares Start's listener, so the tutorial counts as seen either way.
        mSkip.setOnClickListener(start);

        ViewPager pager = root.findViewById(R.id.qbu_tutorial_pager);
        pager.setAdapter(new TutorialPagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // The listener reacts only to page changes, so the dots and buttons of the first page are
        // set here by hand.
        showPage(0);
        return root;
    }

    private void showPage(int position) {
        for (int i = 0; i < mDots.size(); i++) {
            mDots.get(i).setBackgroundResource(i == position ? R.color.qbu_tutorial_dot_selected : R.color.qbu_tutorial_dot);
        }
        boolean startable = getActivity() instanceof QBU_TutorialWithToolbar;
        // With four pages, position 3 is last and shows Start while 0 to 2 show Skip; with no
        // pages, last is -1, so position 0 shows Skip.
        boolean last = position == mPages.size() - 1;
        mStart.setVisibility(startable && last ? View.VISIBLE : View.GONE);
        mSkip.setVisibility(startable && !last ? View.VISIBLE : View.GONE);
    }

    private void startApp() {
        // The flag is cleared before the next page opens, so QBU_Tutorial.isFirstTimeRunMode
        // returns false from then on.
        QBU_Tutorial.setFirstTimeRunMode(requireContext(), false);
        Class<?> next = getStartPageClass();
        if (next != null) {
            startActivity(new Intent(requireContext(), next));
        }
        // The host activity finishes even when getStartPageClass gives null.
        requireActivity().finish();
    }

    private class TutorialPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page object is its own view, because instantiateItem returns the inflated page.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TutorialPageInfo info = mPages.get(position);
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.qbu_tutorial_page, container, false);
            ((TextView) page.findViewById(R.id.qbu_tutorial_title)).setText(info.titleRes);
            ((ImageView) page.findViewById(R.id.qbu_tutorial_image)).setImageResource(info.drawableRes);
            ((TextView) page.findViewById(R.id.qbu_tutorial_detail)).setText(info.detailRes);
            // The adapter adds the page to the container itself; the ViewPager only keeps the
            // returned object.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
