/*
 * Base screen for advanced search, where subclasses add condition rows by key and item class and
 * implement doSearch. Rows live in an insertion-ordered map that outlives view rebuilds, and init
 * re-attaches them to the new content layout. A row click opens an input dialog for that row's
 * condition and remembers the row, and the dialog callbacks then use and clear it. Search text is
 * tracked from the query listener and the keyboard search action, and both submit paths run
 * doSearch.
 */
package com.zendavel.qphoto.search.component;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.QphotoBaseFragment;
import com.zendavel.qphoto.widget.dialog.inputdata.QphotoDataInputDialogFragment;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.BaseDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.CompareConditionDialogInterface;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.DialogResultCallback;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.MatchConditionDialogInterface;
import com.lanmetro.base.ui.widget.view.QBU_EmbeddedSearchView;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;

public abstract class BaseAdvanceSearchFragment extends QphotoBaseFragment implements AdvanceSearchItemViewHolder.SearchItemViewClickListener,
        TextView.OnEditorActionListener, QBU_EmbeddedSearchView.InterceptKeyEventListener,
        SearchView.OnQueryTextListener, DialogResultCallback{

    protected static final String TAG = "Adv Search";


    /**
     * Latest search bar text, updated on every change and on submit; subclasses read it through
     * getSearchBarSearchText inside doSearch.
     */
    private String SearchText = "";
    protected QBU_EmbeddedSearchView mSearchBar = null;
    protected LinearLayout mSearchContent = null;
    protected LinearLayout mLinearFocusParent = null;
    /**
     * Keyed by the string given to addAdvanceSearchItem; insertion order sets the order in which
     * init re-attaches the rows.
     */
    protected LinkedHashMap<String, AdvanceSearchItemViewHolder> settingList = null;

    /**
     * The row whose dialog is open; showDialog sets it, and dismiss or an accepted confirm clears
     * it.
     */
    protected AdvanceSearchItemViewHolder mCurrentDisplayDailogItemViewHolder = null;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_advance_search;
    }

    @Override
    protected boolean init(ViewGroup contentView) {
        mLinearFocusParent = (LinearLayout) contentView.findViewById(R.id.qphoto_adv_search_linear_parent);
        mSearchBar = (QBU_EmbeddedSearchView) contentView.findViewById(R.id.qphoto_adv_search_searchView);
        mSearchBar.setOnQueryTextListener(this);
        mSearchBar.setInterceptKeyEventListener(this);
        // The search view's inner edit text also gets the editor listener, so the keyboard's
        // search action runs a search as well.
        EditText editTxt = (EditText) mSearchBar.findViewById(R.id.search_src_text);
        editTxt.setOnEditorActionListener(this);

        mSearchContent = (LinearLayout) contentView.findViewById(R.id.qphoto_adv_search_content);
        // The first run creates an empty map; later runs keep the existing rows and move them into
        // the new content layout instead of rebuilding them.
        if (settingList == null) {
            settingList = new LinkedHashMap<String, AdvanceSearchItemViewHolder>();

        } else {
            for (AdvanceSearchItemViewHolder item : settingList.values()) {
                item.reAttachUItoParent(mSearchContent);
            }
        }
        return true;
    }

    @Override
    protected void deinit() {
        // Only the two view references are dropped; settingList and its rows are kept for the next
        // init to reuse.
        mSearchBar = null;
        mSearchContent  = null;
    }

    protected void resetAllCondition() {
        if (settingList != null) {
            for (AdvanceSearchItemViewHolder item : settingList.values()) {
                item.resetSearchCondition();
            }
        }
        if (mSearchBar != null) {
            // Passing false clears the text without submitting, so no search runs.
            mSearchBar.setQuery("", false);
        }
    }

    /**
     * Builds the condition by reflection through a constructor taking one String, passing key. A
     * class that does not extend BaseDialogItem, or lacks that constructor, is logged or printed
     * and nothing is added. It needs init to have run, since the row goes into mSearchContent and
     * settingList.
     */
    protected void addAdvanceSearchItem(String key, Class<?> condition) {
        if(!BaseDialogItem.class.isAssignableFrom(condition)) {
            Log.i(TAG, "Invalid Dialog Type");
            return;
        }
        BaseDialogItem Item = null;
        try
        {  // invoke the (String) constructor to create the dialog item
            Item = (BaseDialogItem) condition.getDeclaredConstructor(String.class).newInstance(key);
        }
        catch (java.lang.InstantiationException| IllegalAccessException  | InvocationTargetException  |NoSuchMethodException e)
        {
            e.printStackTrace();
            return;
        }
        if (Item != null) {
            AdvanceSearchItemViewHolder viewHolder = new AdvanceSearchItemViewHolder(mSearchContent, Item, this);
            settingList.put(key, viewHolder);
        }
    }

    protected int getSearchItemCount() {
        if (settingList != null) {
            return settingList.size();
        }

        return 0;
    }

    protected boolean isSearchItemExist(String key) {
        if (settingList != null) {
            return (settingList.get(key)) != null;
        }
        return  false;
    }

    @Override
    public void OnSearchItemClick(BaseDialogItem baseDialogItem, AdvanceSearchItemViewHolder itemViewHolder) {
        // Focus moves to the content layout, away from the search text, before the dialog opens.
        mSearchContent.requestFocus();
        showDialog(itemViewHolder);
    }

    protected void showDialog(AdvanceSearchItemViewHolder itemViewHolder) {
        mCurrentDisplayDailogItemViewHolder = itemViewHolder;
        // Any dialog already shown under the tag "dialog" is removed in the same transaction, so
        // only one input dialog shows at a time, and addToBackStack lets the back key reverse the
        // transaction.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        QphotoDataInputDialogFragment newFragment = QphotoDataInputDialogFragment.newInstance(itemViewHolder.getSearchCondition());
        newFragment.show(ft, "dialog");
    }

    @Override
    public void OnDialogDismiss() {
        mSearchContent.requestFocus();
        mCurrentDisplayDailogItemViewHolder = null;
    }

    @Override
    public void OnDialogConfirm(BaseDialogItem resultDialogItem) {
        // A match or compare item whose type is 0 returns at once, so the row keeps its old
        // condition and is not refreshed. Any other non-null result replaces the row's condition,
        // and a null result only redraws the row.
        if (resultDialogItem != null) {
            if (resultDialogItem instanceof MatchConditionDialogInterface ) {
                if (((MatchConditionDialogInterface) resultDialogItem).getMatchType() == 0) {
                    return;
                }
            } else if (resultDialogItem instanceof CompareConditionDialogInterface) {
                if (((CompareConditionDialogInterface) resultDialogItem).getCompareType() == 0) {
                    return;
                }
            }
            mCurrentDisplayDailogItemViewHolder.SearchCondition = resultDialogItem;
        }
        mCurrentDisplayDailogItemViewHolder.refreshUI();
        mCurrentDisplayDailogItemViewHolder = null;
    }

    protected abstract void doSearch();

    protected String getSearchBarSearchText() {
        return SearchText;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchText = query;
        doSearch();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.i(TAG, "onQueryTextChange : " + newText);
        SearchText = newText;
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Log.i(TAG, "onEditorAction actionId: " + actionId);
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            SearchText = v.getText().toString();
            doSearch();
            return true;
        }
        // Returning false for any other action lets the editor apply its default handling.
        return false;
    }

    @Override
    public boolean onKeyEventIntercept(KeyEvent ev) {
        // Acts only on the release of the back key: it hides the keyboard and moves focus off the
        // search field.
        if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_UP) {
            hideKeyboard();
            mSearchContent.requestFocus();

        }
        return false;
    }

    protected void hideKeyboard() {
        // Hides the keyboard for whichever view holds focus in the activity, and does nothing when
        // no view is focused.
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
