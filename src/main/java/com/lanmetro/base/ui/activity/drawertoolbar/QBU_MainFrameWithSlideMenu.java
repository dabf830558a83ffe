/*
 * Keeps the slide menu's content in two parallel lists, mGroups and mChildren, which the subclass
 * fills through insertSlideMenuItem and removeSlideMenuItemById. The adapter appends the fixed
 * entries after them, rebuilding that tail from isSlideMenuGroupItemSupported on every call.
 * getSlideMenuList creates the list, the adapter and all click listeners on first use, and every
 * row tap goes through onRowClick, which decides selection and whether the drawer closes.
 * applySlideMenuLayout recomputes margin, scrim and lock mode whenever orientation, the fix flag,
 * the lock flag or the dimmed mode changes.
 */
package com.lanmetro.base.ui.activity.drawertoolbar;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The app's main frame: a toolbar activity with the slide menu on the left and the detail drawer
 * on the right. The slide menu shows an account line and groups of entries that the subclass
 * inserts, then the fixed entries -1001 to -1006 (background tasks, download folder, settings,
 * about, help desk, log out) that isSlideMenuGroupItemSupported lets in. A tap on any row goes to
 * onSlideMenuItemClick. In landscape the menu can stay shown beside the page
 * (displayFixSlideMenuOnLandscapeMode).
 */
public abstract class QBU_MainFrameWithSlideMenu extends QBU_DrawerWithRight {
    /**
     * Refreshed each time a toolbar is set through setSupportActionBar. updateDrawerToggle skips
     * the home-button change while this is null.
     */
    protected ActionBar mActionBar = null;

    /**
     * Parallel to FIXED_ITEM_TITLES: index i of each array describes one fixed entry. This order
     * is the order the entries appear below the inserted groups.
     */
    private static final int[] FIXED_ITEM_IDS = {-1001, -1002, -1003, -1004, -1005, -1006};
    private static final int[] FIXED_ITEM_TITLES = {R.string.qbu_background_task, R.string.menu_download_folder,
            R.string.qbu_settings, R.string.qbu_about, R.string.qbu_customer_portal, R.string.qbu_logout};

    /**
     * Kept index for index with mChildren: mChildren.get(i) holds the entries under
     * mGroups.get(i), and every insert or remove changes both lists.
     */
    private final ArrayList<SlideMenuItem> mGroups = new ArrayList<>();
    private final ArrayList<ArrayList<SlideMenuItem>> mChildren = new ArrayList<>();
    private SlideMenuAdapter mAdapter = null;
    private ExpandableListView mSlideMenuList = null;
    private ActionBarDrawerToggle mDrawerToggle = null;
    private boolean mDrawerToggleEnabled = false;
    private boolean mLeftDrawerLockedClosed = false;
    private boolean mFixSlideMenuOnLandscape = false;
    /**
     * No row counts as selected until setSlideMenuItemSelected is called, unless an item actually
     * uses this id.
     */
    private int mSelectedItemId = Integer.MIN_VALUE;
    /**
     * The server id captured at the last insert. It stays null until then, which keeps onResume
     * from asking for a refresh.
     */
    private String mMenuServerUniqueID = null;

    /**
     * @return true when the tap opened a page; the row is then selected when
     * enableSlideMenuManualControl is true
     */
    protected abstract boolean onSlideMenuItemClick(SlideMenuItem item);

    /** Asked when the user pulls the menu's refresh button, or the NAS of the page changed. */
    protected abstract void onAskToRefreshSlideMenuContent();

    /** @return whether fixed entry -1001 to -1006 is shown */
    protected abstract boolean isSlideMenuGroupItemSupported(int menuId);

    /** @return true to show log out (-1006) as a button beside the account line */
    protected abstract boolean isShowIconifiedLogout();

    /** @return the rows' background, 0 for none */
    protected abstract int getItemBackgroundResId();

    /** @return the selected row's background */
    protected abstract int getItemSelectedBackgroundResId();

    /**
     * @return true when onSlideMenuItemClick decides which row is selected; false selects each
     * tapped row
     */
    protected abstract boolean enableSlideMenuManualControl();

    /** @return the NAS whose sections the menu shows */
    protected abstract String getCurrentServerUniqueID();

    @Override
    protected int getIdMainFrameLayout() {
        return R.layout.qbu_main_frame_with_slide_menu;
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
    }

    /**
     * Later calls return the cached list. Callers that use mAdapter call this first, since the
     * adapter is created only here.
     */
    private ExpandableListView getSlideMenuList() {
        if (mSlideMenuList == null) {
            mSlideMenuList = findViewById(R.id.qbu_slide_menu_list);
            mAdapter = new SlideMenuAdapter();
            mSlideMenuList.setAdapter(mAdapter);
            mSlideMenuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // A group counts as an entry only when it has no children. A header with
                    // children is therefore never selected and never closes the drawer.
                    onRowClick(mAdapter.getGroup(groupPosition), mAdapter.getChildrenCount(groupPosition) == 0);
                    // Groups with entries still open and close.
                    return false;
                }
            });
            mSlideMenuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    onRowClick(mAdapter.getChild(groupPosition, childPosition), true);
                    // Returning true marks the child tap as handled.
                    return true;
                }
            });
            findViewById(R.id.qbu_slide_menu_logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The logout button builds a new -1006 item on each tap, so it follows the
                    // same selection and closing rules as a row.
                    onRowClick(new SlideMenuItem(-1006, getString(R.string.qbu_logout)), true);
                }
            });
            findViewById(R.id.qbu_slide_menu_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The spinner is shown before the subclass is asked to refresh, and it stays
                    // until the subclass turns it off.
                    startSlideMenuRefreshAnimation(true);
                    onAskToRefreshSlideMenuContent();
                }
            });
        }
        return mSlideMenuList;
    }

    private void onRowClick(SlideMenuItem item, boolean isEntry) {
        DebugLog.log("slide menu click: " + item.mId);
        boolean opened = onSlideMenuItemClick(item);
        // An entry is selected when the tap opened a page, or on any tap when manual control is
        // off. For example, with manual control on and onSlideMenuItemClick returning false, the
        // old selection stays.
        if (isEntry && (opened || !enableSlideMenuManualControl())) {
            setSlideMenuItemSelected(item.mId);
        }
        // A fixed menu is locked open, so only a floating menu is closed after a page opens.
        if (isEntry && opened && !isSlideMenuFixed()) {
            getDrawerLayout().closeDrawer(GravityCompat.START);
        }
    }

    // ----- menu content -----

    /**
     * Puts a group at the given place among the inserted groups (the fixed entries stay last).
     */
    public void insertSlideMenuItem(int position, SlideMenuItem header, ArrayList<SlideMenuItem> children, boolean expand) {
        // Makes sure the adapter exists before it is notified below.
        getSlideMenuList();
        // Clamps the position into the inserted groups. With 2 groups, -3 becomes 0 and 99 becomes
        // 2, so a group never lands among the fixed entries.
        int index = Math.max(0, Math.min(position, mGroups.size()));
        mGroups.add(index, header);
        // A null child list is stored as an empty one, so getChildrenCount can read every index.
        mChildren.add(index, children != null ? children : new ArrayList<SlideMenuItem>());
        mMenuServerUniqueID = getCurrentServerUniqueID();
        mAdapter.notifyDataSetChanged();
        if (expand) {
            // Expanding after the notify lets the list know the new group's index. The group is
            // looked up by id, so with duplicate ids the first match opens.
            expandSlideMenuGroupItem(header.mId, true);
        }
    }

    /** Removes the group with this id. */
    public void removeSlideMenuItemById(int id) {
        for (int i = 0; i < mGroups.size(); i++) {
            if (mGroups.get(i).mId == id) {
                // Only the first group with this id is removed, and it is collapsed before both
                // lists shrink.
                getSlideMenuList().collapseGroup(i);
                mGroups.remove(i);
                mChildren.remove(i);
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    public void expandSlideMenuGroupItem(int groupId, boolean expand) {
        // Searches only the inserted groups. Fixed entries have no children and are not found
        // here, so their ids are ignored.
        for (int i = 0; i < mGroups.size(); i++) {
            if (mGroups.get(i).mId == groupId) {
                if (expand) {
                    getSlideMenuList().expandGroup(i);
                } else {
                    getSlideMenuList().collapseGroup(i);
                }
                return;
            }
        }
    }

    /** Marks the row with this id as the page shown. */
    public void setSlideMenuItemSelected(int id) {
        mSelectedItemId = id;
        // Can be called before the list exists. The id is kept and used when rows are first bound.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * @param iconResId the account's picture, 0 for none
     */
    public void setAccountInfo(int iconResId, String name, String description) {
        ImageView icon = findViewById(R.id.qbu_slide_menu_account_icon);
        // With 0 the icon is hidden and its previous image is left as it was.
        icon.setVisibility(iconResId != 0 ? View.VISIBLE : View.GONE);
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
        }
        ((TextView) findViewById(R.id.qbu_slide_menu_account_name)).setText(name);
        ((TextView) findViewById(R.id.qbu_slide_menu_account_desc)).setText(description);
        // The button appears only when both hooks agree. fixedItems drops -1006 under the same
        // iconified condition, so logout shows in at most one place.
        findViewById(R.id.qbu_slide_menu_logout).setVisibility(isShowIconifiedLogout() && isSlideMenuGroupItemSupported(-1006) ? View.VISIBLE : View.GONE);
    }

    /** Shows the refresh button, which asks onAskToRefreshSlideMenuContent. */
    public void enableSlideMenuRefreshMode(boolean enable) {
        // Called for its side effect: the list's first-use setup attaches the refresh button's
        // click listener.
        getSlideMenuList();
        findViewById(R.id.qbu_slide_menu_refresh).setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /** While on, a spinner stands in for the refresh button. */
    public void startSlideMenuRefreshAnimation(boolean start) {
        View refresh = findViewById(R.id.qbu_slide_menu_refresh);
        findViewById(R.id.qbu_slide_menu_refresh_progress).setVisibility(start ? View.VISIBLE : View.GONE);
        // The button is disabled while the spinner runs, so a second tap cannot ask again until
        // the subclass stops the animation.
        refresh.setEnabled(!start);
    }

    // ----- drawer -----

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle ties the home button's menu icon to the left drawer and is added to the
        // drawer's listeners below.
        mDrawerToggle = new ActionBarDrawerToggle(this, getDrawerLayout(), R.string.qbu_open_menu, R.string.qbu_close_menu) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // The right drawer leaves the menu button as it is.
                if (drawerView.getId() != R.id.qbu_right_drawer) {
                    super.onDrawerOpened(drawerView);
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The same filter applies to sliding, so the menu icon's animation follows only
                // the left drawer.
                if (drawerView.getId() != R.id.qbu_right_drawer) {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            }
        };
        getDrawerLayout().addDrawerListener(mDrawerToggle);
        // Pushing or popping a page switches the home button between the menu icon and the up
        // arrow.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateDrawerToggle);
        updateDrawerToggle();
        // Applies any fix or lock settings made before the drawer existed.
        applySlideMenuLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after the menu was filled once. When the current server differs from the one
        // at the last insert, the subclass is asked to rebuild.
        if (mMenuServerUniqueID != null && !mMenuServerUniqueID.equals(getCurrentServerUniqueID())) {
            onAskToRefreshSlideMenuContent();
        }
    }

    /** Keeps the slide menu from opening (true) or lets it open by a swipe and the menu button. */
    public void lockLeftDrawerClosed(boolean locked) {
        // The flag takes effect only while the menu is floating; a fixed menu stays locked open.
        mLeftDrawerLockedClosed = locked;
        applySlideMenuLayout();
    }

    /**
     * With the toggle on, the home button opens the slide menu while no page is stacked, goes back
     * while one is, and is hidden while the menu stays shown beside the page.
     */
    public void setActionBarDisplayHomeAsDrawerToggleEnabled(boolean enabled) {
        mDrawerToggleEnabled = enabled;
        updateDrawerToggle();
    }

    private void updateDrawerToggle() {
        if (mDrawerToggle != null) {
            boolean stacked = getBackStackEntryCountFromMainContainer() > 0;
            // Cases with the toggle on: no page stacked and a floating menu gives the menu icon;
            // one page stacked gives the up arrow; a fixed menu with nothing stacked turns both
            // off, hiding the home button.
            boolean menuButton = mDrawerToggleEnabled && !isSlideMenuFixed() && !stacked;
            mDrawerToggle.setDrawerIndicatorEnabled(menuButton);
            // With the toggle off, this method leaves the home button's display unchanged.
            if (mDrawerToggleEnabled && mActionBar != null) {
                mActionBar.setDisplayHomeAsUpEnabled(menuButton || stacked);
            }
            // syncState redraws the indicator to match the left drawer's current state.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the menu icon is handled here; the up arrow goes on to the superclass.
        if (mDrawerToggle != null && mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes an open drawer, then goes back to the page stacked before (unless the page
     * handles it), and only then reaches processBackPressed.
     */
    @Override
    public void onBackPressed() {
        // A fixed menu is open but locked, so it is skipped and back moves on to the next step.
        if (!isSlideMenuFixed() && getDrawerLayout().isDrawerOpen(GravityCompat.START)) {
            getDrawerLayout().closeDrawer(GravityCompat.START);
            return;
        }
        // While the right drawer is open this branch is skipped, and the superclass closes that
        // drawer first.
        if (!isRightDrawerOpened() && getBackStackEntryCountFromMainContainer() > 0) {
            Fragment page = getVisibleFragmentFromMainContainer();
            // A QBU_BaseFragment page that returns true from processBackPressed keeps the back
            // press for itself; any other page is popped.
            if (!(page instanceof QBU_BaseFragment && ((QBU_BaseFragment) page).processBackPressed())) {
                popFragmentBackStackFromParentFragment(page);
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // Lets the toggle refresh its indicator for the new configuration.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
        // Rotation can switch the fixed state, so margin, scrim and lock mode are redone.
        applySlideMenuLayout();
    }

    /** Keeps the slide menu shown beside the page in landscape. */
    public void displayFixSlideMenuOnLandscapeMode(boolean fix) {
        mFixSlideMenuOnLandscape = fix;
        applySlideMenuLayout();
    }

    public boolean willFixSlideMenuDisplayOnLandscapeMode() {
        return mFixSlideMenuOnLandscape;
    }

    private boolean isSlideMenuFixed() {
        // All three must hold: the fix flag, bars not dimmed, and landscape. Portrait, or a page
        // with dimmed bars, always gives a floating menu.
        return mFixSlideMenuOnLandscape && !isSystemBarDimmedModeEnabled()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void applySlideMenuLayout() {
        DrawerLayout drawerLayout = getDrawerLayout();
        if (drawerLayout == null) {
            return;
        }
        boolean fixed = isSlideMenuFixed();
        View leftDrawer = findViewById(R.id.qbu_left_drawer);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) findViewById(R.id.qbu_main_frame).getLayoutParams();
        // The page is shifted right by the left drawer's declared width so the menu, locked open,
        // does not cover it. In floating mode the margin is 0.
        params.leftMargin = fixed ? leftDrawer.getLayoutParams().width : 0;
        findViewById(R.id.qbu_main_frame).setLayoutParams(params);
        // No dimming behind a fixed menu; otherwise the page is dimmed with a translucent black
        // scrim.
        drawerLayout.setScrimColor(fixed ? Color.TRANSPARENT : 0x99000000);
        if (fixed) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, GravityCompat.START);
        } else {
            drawerLayout.setDrawerLockMode(mLeftDrawerLockedClosed ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
            // Closed without animation, so a menu that was locked open in landscape does not stay
            // over the page after turning to portrait.
            drawerLayout.closeDrawer(GravityCompat.START, false);
        }
        // The fixed state decides whether the menu icon shows, so the home button is updated last.
        updateDrawerToggle();
    }

    /**
     * With updateFragmentLayout, the fixed slide menu also gives way to the page while the bars
     * are dimmed (a full-screen player), and comes back after.
     *
     * @return true when the mode changed
     */
    public boolean enableSystemBarDimmedMode(boolean enable, boolean updateFragmentLayout) {
        // Compared before switching, so the result tells whether this call changed the mode.
        boolean changed = enable != isSystemBarDimmedModeEnabled();
        enableSystemBarDimmedMode(enable);
        if (updateFragmentLayout) {
            // Without this step, a fixed menu would keep its place and margin while the page is
            // dimmed full-screen.
            applySlideMenuLayout();
        }
        return changed;
    }

    // ----- rows -----

    private class SlideMenuAdapter extends BaseExpandableListAdapter {
        /**
         * Rebuilt on each call, so a change in isSlideMenuGroupItemSupported or
         * isShowIconifiedLogout shows at the next notify.
         */
        private ArrayList<SlideMenuItem> fixedItems() {
            ArrayList<SlideMenuItem> items = new ArrayList<>();
            for (int i = 0; i < FIXED_ITEM_IDS.length; i++) {
                int id = FIXED_ITEM_IDS[i];
                // Logout is left out of the list when it is shown as the iconified button beside
                // the account line.
                if (isSlideMenuGroupItemSupported(id) && !(id == -1006 && isShowIconifiedLogout())) {
                    items.add(new SlideMenuItem(id, getString(FIXED_ITEM_TITLES[i])));
                }
            }
            return items;
        }

        @Override
        public int getGroupCount() {
            return mGroups.size() + fixedItems().size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Fixed entries never have children.
            return groupPosition < mGroups.size() ? mChildren.get(groupPosition).size() : 0;
        }

        @Override
        public SlideMenuItem getGroup(int groupPosition) {
            // Positions past the inserted groups map into the fixed list. With 2 inserted groups,
            // position 3 is fixedItems().get(1).
            return groupPosition < mGroups.size() ? mGroups.get(groupPosition) : fixedItems().get(groupPosition - mGroups.size());
        }

        @Override
        public SlideMenuItem getChild(int groupPosition, int childPosition) {
            // Reached only for inserted groups, since fixed entries report no children.
            return mChildren.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return getGroup(groupPosition).mId;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return getChild(groupPosition, childPosition).mId;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from the items and nothing keeps them unique, so the list is told they are
            // not stable.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            return bindRow(getGroup(groupPosition), convertView, parent, R.layout.qbu_slide_menu_group_item);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return bindRow(getChild(groupPosition, childPosition), convertView, parent, R.layout.qbu_slide_menu_child_item);
        }

        private View bindRow(SlideMenuItem item, View row, ViewGroup parent, int layoutId) {
            // A recycled row is reused only if its tag shows it was inflated from the same layout;
            // otherwise a new row is inflated.
            if (row == null || !Integer.valueOf(layoutId).equals(row.getTag())) {
                row = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                row.setTag(layoutId);
                TextView newTitle = row.findViewById(R.id.qbu_slide_menu_item_title);
                // The layout's own colors are saved in each text view's tag. A row that showed a
                // custom color can then go back to the default when it is rebound.
                newTitle.setTag(newTitle.getTextColors());
                TextView newSubtitle = row.findViewById(R.id.qbu_slide_menu_item_subtitle);
                newSubtitle.setTag(newSubtitle.getTextColors());
            }
            boolean selected = item.mId == mSelectedItemId;
            ImageView icon = row.findViewById(R.id.qbu_slide_menu_item_icon);
            // The selected icon replaces the normal one only when it is set. A drawable, when
            // present, wins over both resource ids.
            int iconResId = selected && item.mSelectedIconResId != 0 ? item.mSelectedIconResId : item.mIconResId;
            if (item.mIconDrawable != null) {
                icon.setImageDrawable(item.mIconDrawable);
            } else {
                icon.setImageResource(iconResId);
            }
            // The icon is hidden when there is neither a drawable nor a resource id.
            icon.setVisibility(item.mIconDrawable != null || iconResId != 0 ? View.VISIBLE : View.GONE);
            TextView title = row.findViewById(R.id.qbu_slide_menu_item_title);
            title.setText(item.mTitle);
            if (item.mTitleColor != 0) {
                title.setTextColor(item.mTitleColor);
            } else {
                title.setTextColor((ColorStateList) title.getTag());
            }
            TextView subtitle = row.findViewById(R.id.qbu_slide_menu_item_subtitle);
            subtitle.setText(item.mSubtitle);
            // An empty subtitle hides its line.
            subtitle.setVisibility(item.mSubtitle.isEmpty() ? View.GONE : View.VISIBLE);
            if (item.mSubtitleColor != 0) {
                subtitle.setTextColor(item.mSubtitleColor);
            } else {
                subtitle.setTextColor((ColorStateList) subtitle.getTag());
            }
            // A resource id of 0 removes the row's background.
            int background = selected ? getItemSelectedBackgroundResId() : getItemBackgroundResId();
            row.setBackgroundResource(background);
            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the child click listener to receive taps.
            return true;
        }
    }
}
