/*
 * Builds one row of an advanced search screen and keeps it in sync with its search condition. The
 * constructor inflates the row into the given parent and sends row clicks to the listener. It then
 * picks a nested display holder from the condition's type. The row shows a default group while the
 * condition has no data, and otherwise a display group that the holder fills. refreshUI must run
 * again after the condition changes, and each two-column holder writes the filter type on the left
 * before its subclass fills in the value.
 */
package com.zendavel.qphoto.search.component;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.widget.dialog.inputdata.InputDialogUtil;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.BaseDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.ColorLabelSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.CompareConditionDialogInterface;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.DateRangePickDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.MatchConditionDialogInterface;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.RatingSelectDialogItem;
import com.zendavel.qphoto.widget.viewholder.HorizontalColorLabelViewHolder;

public class AdvanceSearchItemViewHolder {

    public interface SearchItemViewClickListener {
        void OnSearchItemClick(BaseDialogItem baseDialogItem, AdvanceSearchItemViewHolder itemViewHolder);
    }

    /**
     * The condition this row shows, read at click time and on every refresh; code in the same
     * package can assign it directly, as the search fragment does after a dialog is confirmed.
     */
    BaseDialogItem SearchCondition = null;

    protected ViewGroup itemView = null;
    TextView mSearchTittle = null;
    ViewGroup SearchConditionDefaultViewGroup = null;
    ViewGroup SearchConditionDisplayViewGroup = null;

    /**
     * Built once in the constructor from the first condition's type; replacing SearchCondition
     * later does not rebuild it.
     */
    DisplayConditionViewHolder displayCurrentCondition = null;

    SearchItemViewClickListener mCallback = null;

    public AdvanceSearchItemViewHolder(ViewGroup parent, BaseDialogItem dialog, SearchItemViewClickListener callback) {
        // Inflating with attachToRoot false and then calling addView keeps the returned view as
        // the row root instead of the parent.
        itemView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_advance_search_item, parent, false);
        parent.addView(itemView);
        mSearchTittle = (TextView) itemView.findViewById(R.id.adv_search_item_tittle);
        SearchConditionDefaultViewGroup = (ViewGroup) itemView.findViewById(R.id.adv_search_default_display);
        SearchConditionDisplayViewGroup = (ViewGroup) itemView.findViewById(R.id.adv_search_current_condition);
        // The listener reads mCallback and SearchCondition when the click happens, so it passes
        // the values assigned below and any later replacement of the condition.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null) {
                    mCallback.OnSearchItemClick(SearchCondition, AdvanceSearchItemViewHolder.this);
                }
            }
        });


        SearchCondition = dialog;
        mCallback = callback;
        // Has to run before refreshUI, which calls displayCurrentCondition as soon as the
        // condition reports data.
        createConditionLayoutBaseOnSearchType(dialog);
        refreshUI();
    }

    /**
     * Moves this existing row into a new parent and redraws it; the row is first removed from its
     * old parent, because adding a view that still has a parent throws.
     */
    public void reAttachUItoParent(ViewGroup parent) {
        if (itemView != null && parent != null && itemView.getParent() instanceof ViewGroup) {
            ((ViewGroup) itemView.getParent()).removeView(itemView);
        }
        parent.addView(itemView);
        refreshUI();
    }

    /**
     * Color label and rating items that also carry a match or compare type get their own
     * two-column holders. Any other match or compare item, and any date range item, gets a
     * two-column text holder, and everything else gets a single text line. The color label and
     * rating checks sit inside the interface branch, so such an item without either interface
     * falls through to the later branches.
     */
    protected void createConditionLayoutBaseOnSearchType(BaseDialogItem type) {
        if (type instanceof CompareConditionDialogInterface || type instanceof MatchConditionDialogInterface) {
            if (type instanceof ColorLabelSelectDialogItem) {
                displayCurrentCondition = new ColorLabelTwoColumnViewHolder(SearchConditionDisplayViewGroup);
            } else if (type instanceof RatingSelectDialogItem) {
                displayCurrentCondition = new RatingTwoColumnViewHolder(SearchConditionDisplayViewGroup);
            } else {
                displayCurrentCondition = new TextConditionTwoColumnViewHolder(SearchConditionDisplayViewGroup);
            }
        } else if (type instanceof DateRangePickDialogItem) {
            displayCurrentCondition = new TextConditionTwoColumnViewHolder(SearchConditionDisplayViewGroup);
        } else {
            displayCurrentCondition = new TextConditionViewHolder(SearchConditionDisplayViewGroup);
        }
    }

    /**
     * Clears the condition through resetData, then redraws so the row matches the cleared state.
     */
    public void resetSearchCondition() {
       SearchCondition.resetData();
       refreshUI();
    }

    /**
     * Does nothing without a condition; otherwise it sets the title and shows exactly one of the
     * two groups, filling the display group through the holder before making it visible.
     */
    public void refreshUI() {
        if (SearchCondition == null) {
            return;
        }
        mSearchTittle.setText(SearchCondition.title);
        if (!SearchCondition.isDataInitialized()) {
            SearchConditionDefaultViewGroup.setVisibility(View.VISIBLE);
            SearchConditionDisplayViewGroup.setVisibility(View.GONE);
        }
        else {

            displayCurrentCondition.refreshUIByCondition(SearchCondition);
            SearchConditionDefaultViewGroup.setVisibility(View.GONE);
            SearchConditionDisplayViewGroup.setVisibility(View.VISIBLE);

        }
    }

    public BaseDialogItem getSearchCondition() {
        return SearchCondition;
    }

    /**
     * Base for the views inside the display group; each subclass builds its views in its
     * constructor and rewrites them from a condition in refreshUIByCondition.
     */
    private static abstract class DisplayConditionViewHolder {
        protected ViewGroup itemView = null;

        protected abstract void refreshUIByCondition(BaseDialogItem condition);
    }

    /**
     * Single layout: one right-aligned TextView that fills the display group and shows the
     * condition's log string.
     */
    private static class TextConditionViewHolder extends DisplayConditionViewHolder {
        TextView conditionTextView = null;

        public TextConditionViewHolder(ViewGroup parent) {
            itemView = parent;

            conditionTextView = new TextView(parent.getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            conditionTextView.setLayoutParams(params);
            conditionTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            parent.addView(conditionTextView);
        }

        @Override
        protected void refreshUIByCondition(BaseDialogItem condition) {
            conditionTextView.setText(condition.getLogString());
        }
    }

    /**
     * Inflates a two-part layout into the display group; the left TextView shows the filter type,
     * and searchConditionViewGroup is the region that subclasses fill with the value.
     */
    private static class  TwoColumnConditionViewHolder extends  DisplayConditionViewHolder  {
        protected TextView filterTypeTextView = null;
        protected ViewGroup searchConditionViewGroup;

        public TwoColumnConditionViewHolder(ViewGroup parent) {
            itemView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_advance_search_condition_layout_two_line, parent, false);

            parent.addView(itemView);

            filterTypeTextView = (TextView) itemView.findViewById(R.id.adv_search_condition_fileter_type_text);
            searchConditionViewGroup = (ViewGroup) itemView.findViewById(R.id.adv_search_condition_item_region);
        }

        @Override
        protected void refreshUIByCondition(BaseDialogItem condition) {
            // Match is tested before compare, so an item that implements both shows its match
            // type; the type ints become text through InputDialogUtil, and any other item, such as
            // a date range, shows its log string here.
            if (condition instanceof MatchConditionDialogInterface) {
                filterTypeTextView.setText(InputDialogUtil.getMatchTypeString(itemView.getContext(), ((MatchConditionDialogInterface)condition).getMatchType()));
            } else if (condition instanceof CompareConditionDialogInterface) {
                filterTypeTextView.setText(InputDialogUtil.getCompareTypeString(itemView.getContext(), ((CompareConditionDialogInterface)condition).getCompareType()));

            } else {
                filterTypeTextView.setText(condition.getLogString());
            }

        }
    }



    /**
     * Shows the value as text in the right region, kept to one line and cut with a trailing
     * ellipsis.
     */
    private static class TextConditionTwoColumnViewHolder extends TwoColumnConditionViewHolder {


        protected TextView conditionTextView = null;
        public TextConditionTwoColumnViewHolder(ViewGroup parent) {
            super(parent);

            conditionTextView = new TextView(parent.getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            conditionTextView.setLayoutParams(params);
            conditionTextView.setSingleLine(true);
            conditionTextView.setEllipsize(TextUtils.TruncateAt.END);
            conditionTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            searchConditionViewGroup.addView(conditionTextView);
        }

        @Override
        protected void refreshUIByCondition(BaseDialogItem condition) {
            super.refreshUIByCondition(condition);
            // A date range shows its to-time string in this column, while the left column already
            // holds its log string from the base class.
            if (condition instanceof DateRangePickDialogItem) {
                conditionTextView.setText(((DateRangePickDialogItem) condition).getToTimeString());
            }  else {
                conditionTextView.setText(condition.getLogString());
            }
        }
    }

    /**
     * Shows the selected color labels as a horizontal row of label views in the right region.
     */
    private static class ColorLabelTwoColumnViewHolder extends TwoColumnConditionViewHolder {

        protected HorizontalColorLabelViewHolder colorLabelViewHolder = null;

        public ColorLabelTwoColumnViewHolder(ViewGroup parent) {
            super(parent);
            ViewGroup colorLabelViewGroup = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_colorlabel_linear, searchConditionViewGroup, false);
            searchConditionViewGroup.addView(colorLabelViewGroup);
            colorLabelViewHolder = new  HorizontalColorLabelViewHolder(colorLabelViewGroup);

        }

        @Override
        protected void refreshUIByCondition(BaseDialogItem condition) {
            super.refreshUIByCondition(condition);
            if (condition instanceof ColorLabelSelectDialogItem) {
                // Every label is hidden first so labels dropped from an earlier selection
                // disappear, and then each key of the selection map is shown; a map with keys 1
                // and 3 leaves only those two labels visible, and a null map leaves all of them
                // hidden.
                colorLabelViewHolder.setAllColorLabelVisibility(View.GONE);
                ColorLabelSelectDialogItem dateRangePickDialogItem = (ColorLabelSelectDialogItem) condition;
                if (dateRangePickDialogItem.getSeletIndexMap() != null) {
                    for (int key : dateRangePickDialogItem.getSeletIndexMap().keySet()) {
                        colorLabelViewHolder.setColoLabelVisibility(key, View.VISIBLE);
                    }
                }
            }
        }
    }
    /**
     * A read-only five-star bar in steps of one, themed through a wrapper context and added to the
     * right region.
     */
    private static class RatingTwoColumnViewHolder extends TwoColumnConditionViewHolder {

        protected RatingBar ratingBar = null;

        public RatingTwoColumnViewHolder(ViewGroup parent) {
            super(parent);
            Context contextThemeWrapper = new ContextThemeWrapper(parent.getContext(), R.style.qbu_heart_ratingbar_small);
            ratingBar = new RatingBar(contextThemeWrapper, null, 0);

            // The align-right and center-vertical rules only take effect when the region holding
            // the bar is a RelativeLayout.
            ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_VERTICAL);
            ratingBar.setLayoutParams(layoutParams);
            ratingBar.setStepSize(1.0f);
            ratingBar.setRating(0.0f);
            ratingBar.setNumStars(5);
            ratingBar.setIsIndicator(true);

            searchConditionViewGroup.addView(ratingBar);

        }

        @Override
        protected void refreshUIByCondition(BaseDialogItem condition) {
            super.refreshUIByCondition(condition);
            if (condition instanceof RatingSelectDialogItem) {
                // Copies the item's rating field into the bar; for other item types the bar keeps
                // its earlier value.
                ratingBar.setRating(((RatingSelectDialogItem) condition).rating);
            }
        }
    }

}
