/*
 * Builds a detail page on top of QBU_BaseFragment's container. init fills the fixed
 * qbu_detail_fragment layout with the subclass's icon and content layouts, wires the play button,
 * and then hands all three views to initDetailItemLayout. The name view and the action grid found
 * in init are kept in fields that deinit clears, so setItemName and setGridIconMenuList do nothing
 * while no views exist. A list from generateIconListFromMenuResource can be passed to
 * setGridIconMenuList, and each tap on a grid action then reaches onMenuIconClick(MenuItem). The
 * options-menu and configuration hooks are left empty.
 */
package com.lanmetro.base.ui.activity.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanmetro.base.ui.R;

import java.util.ArrayList;

/**
 * Details of one item, as shown in a drawer: the item's picture (getDetailItemIconResId), its
 * name, a grid of actions taken from a menu resource, an optional "play with another app" button,
 * and the subclass's content (getDetailContentContainerResId). A tap on an action goes to
 * onMenuIconClick.
 */
public abstract class QBU_DetailFragment extends QBU_BaseFragment {

    /** One action of the grid. */
    public static class GridMenuIconItem {
        /** The menu item's id. */
        public int iconId;
        public Drawable icon;
        public CharSequence title;
        public MenuItem menuItem;

        /**
         * Id, icon and title are read once, when the entry is built, so a later setIcon or
         * setTitle on the item does not change these fields; menuItem keeps the item itself so a
         * click can pass it on.
         */
        public GridMenuIconItem(MenuItem item) {
            iconId = item.getItemId();
            icon = item.getIcon();
            title = item.getTitle();
            menuItem = item;
        }
    }

    protected TextView mItemNameTextView = null;
    /**
     * Set only between init and deinit and null otherwise, and setGridIconMenuList returns early
     * while it is null.
     */
    private GridLayout mGridMenu = null;

    protected abstract int getDetailContentContainerResId();

    protected abstract int getDetailItemIconResId();

    protected abstract boolean hasPlayWithThirdPartyButton();

    /**
     * Called once the layouts of getDetailItemIconResId and getDetailContentContainerResId are in
     * place.
     */
    protected abstract boolean initDetailItemLayout(View parentView, View detailItemIconLayout, View detailContentLayout);

    /** A tap on an action that has no menu item ("play with another app"). */
    protected abstract void onMenuIconClick(int menuItemId);

    /** A tap on an action of the grid. */
    protected abstract void onMenuIconClick(MenuItem menuItem);

    @Override
    protected int getIdFragmentContentLayout() {
        // This fixed layout must contain every id that init looks up; if one is missing,
        // findViewById returns null and init fails when it first uses that view.
        return R.layout.qbu_detail_fragment;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        // Because this is false, QBU_BaseFragment.onCreate calls setHasOptionsMenu(false), so the
        // fragment menu does not drive the empty do*OptionsMenu hooks below.
        return false;
    }

    @Override
    protected boolean init(ViewGroup contentContainer) {
        // init runs again when populateViewForOrientation reinflates the page, so the icon and
        // content layouts are added again to the freshly inflated containers.
        LayoutInflater inflater = LayoutInflater.from(contentContainer.getContext());
        ViewGroup iconContainer = contentContainer.findViewById(R.id.qbu_detail_item_icon_container);
        ViewGroup detailContainer = contentContainer.findViewById(R.id.qbu_detail_content_container);
        // Inflating with attachToRoot false and then adding the view makes the returned view the
        // subclass layout's own root rather than the container, and that root is what
        // initDetailItemLayout receives.
        View iconLayout = inflater.inflate(getDetailItemIconResId(), iconContainer, false);
        iconContainer.addView(iconLayout);
        View contentLayout = inflater.inflate(getDetailContentContainerResId(), detailContainer, false);
        detailContainer.addView(contentLayout);
        mItemNameTextView = contentContainer.findViewById(R.id.qbu_detail_item_name);
        mGridMenu = contentContainer.findViewById(R.id.qbu_detail_menu_grid);
        View playButton = contentContainer.findViewById(R.id.qbu_detail_play_with_third_party);
        // The listener is set either way, but when hasPlayWithThirdPartyButton returns false the
        // button is GONE and cannot be tapped.
        playButton.setVisibility(hasPlayWithThirdPartyButton() ? View.VISIBLE : View.GONE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This action has no MenuItem, so the int overload receives the button's own view
                // id.
                onMenuIconClick(R.id.qbu_detail_play_with_third_party);
            }
        });
        // init reports whatever initDetailItemLayout returns.
        return initDetailItemLayout(contentContainer, iconLayout, contentLayout);
    }

    @Override
    protected void deinit() {
        // After the views are destroyed, later setItemName or setGridIconMenuList calls are
        // ignored instead of touching views that are no longer shown.
        mItemNameTextView = null;
        mGridMenu = null;
    }

    public void setItemName(String name) {
        // Before init or after deinit the name is dropped, not stored for later.
        if (mItemNameTextView != null) {
            mItemNameTextView.setText(name);
        }
    }

    /** The visible items of a menu resource, in order. */
    public ArrayList<GridMenuIconItem> generateIconListFromMenuResource(Context context, int menuResId) {
        ArrayList<GridMenuIconItem> list = new ArrayList<>();
        // The PopupMenu serves only to obtain a Menu to inflate into; its anchor is a new detached
        // View and the popup is never shown.
        PopupMenu popupMenu = new PopupMenu(context, new View(context));
        new MenuInflater(context).inflate(menuResId, popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped: a menu with three items, one of them not visible, yields a
            // list of two in resource order.
            if (menu.getItem(i).isVisible()) {
                list.add(new GridMenuIconItem(menu.getItem(i)));
            }
        }
        return list;
    }

    /** Shows these actions; null shows none. */
    public void setGridIconMenuList(ArrayList<GridMenuIconItem> items) {
        if (mGridMenu == null) {
            return;
        }
        // Old actions are removed first, so each call replaces the grid; null or an empty list
        // leaves it empty.
        mGridMenu.removeAllViews();
        if (items == null) {
            return;
        }
        for (final GridMenuIconItem item : items) {
            TextView action = new TextView(mGridMenu.getContext());
            action.setText(item.title);
            action.setGravity(Gravity.CENTER);
            action.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
            // These padding values are raw pixels, not dp.
            action.setPadding(8, 16, 8, 16);
            action.setBackgroundResource(android.R.drawable.list_selector_background);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stored MenuItem is passed on, so the handler can read its id or any
                    // other property of the item.
                    onMenuIconClick(item.menuItem);
                }
            });
            // Row and column are left UNDEFINED, so GridLayout places the actions in order; a
            // column weight of 1 with width 0 splits each row's width equally among its columns.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            mGridMenu.addView(action, params);
        }
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }
}
