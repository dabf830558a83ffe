/*
 * Shows a dialog for entering one search or edit value, and the runtime type of the BaseDialogItem
 * given to newInstance decides which editor appears. onCreateView stacks up to three parts in one
 * container: an optional radio group for a match, compare or tag-action code, a content holder
 * that edits a working item built from the given one, and the OK/Cancel row. On OK,
 * OnConditionConfirm reads the item back from the content holder, writes the radio code into it
 * and passes it to the DialogResultCallback that onStart found. That callback comes from the
 * parent fragment first and otherwise from the activity. Both buttons dismiss the dialog and then
 * send OnDialogDismiss.
 */
package com.zendavel.qphoto.widget.dialog.inputdata;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.BaseDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.ColorLabelSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.CompareConditionDialogInterface;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.DateRangePickDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.DialogResultCallback;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.DimensionCompareDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.DimensionInputDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.FileSizeCompareDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.FileSizeInputDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.ListSingleSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.ListTextMultiSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.ListTextSingleSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.MatchConditionDialogInterface;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.RatingCompareDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.RatingSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.TagChangeDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.TextInputDialogItem;
import com.zendavel.qphoto.widget.viewholder.HorizontalCheckableTextViewHolder;
import com.zendavel.qphoto.widget.viewholder.HorizontalColorLabelViewHolder;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;

/**
 * The holders are inner, non-static classes, so they can call getActivity, OnConditionConfirm and
 * OnCancel on this fragment directly.
 */
public class QphotoDataInputDialogFragment extends DialogFragment {

    /**
     * The item passed to newInstance. It chooses the holders and supplies the title. It is kept in
     * a plain field, not in the fragment arguments Bundle.
     */
    BaseDialogItem  mDialogItem = null;
    /**
     * Set in onStart. It stays null when neither the parent fragment nor the activity implements
     * DialogResultCallback, and then confirm and cancel only dismiss the dialog.
     */
    DialogResultCallback mCallBack;
    /**
     * The editor for the value. While it is null, OnConditionConfirm does nothing at all, so OK
     * neither reports nor dismisses.
     */
    ConditionContentItemViewHolder conditionContentView = null;
    /**
     * The optional radio group whose code is written into the result on confirm. It is null for
     * item types that get none, such as color label and rating compare items.
     */
    RadioConditionItemViewHolder radioConditionView = null;


    /**
     * Both regions are looked up with the same id, so the OK/Cancel row is added to the same
     * container, after the content views.
     */
    ViewGroup ConditionContentRegion = null;
    ViewGroup BottomPanelRegion = null;




    /**
     * Creates the fragment and stores the item through setDialogType, so the field is set before
     * onCreateView reads it.
     */
    public static QphotoDataInputDialogFragment newInstance(BaseDialogItem item)
    {
        QphotoDataInputDialogFragment newFragment = new QphotoDataInputDialogFragment();
        newFragment.setDialogType(item);
        return newFragment;
    }
    protected void setDialogType(BaseDialogItem item)
    {
        mDialogItem = item;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if(mDialogItem != null)
        {
            // The title comes from the item. It is skipped when no item was set.
            getDialog().setTitle(mDialogItem.title);
        }
        ViewGroup contentView = (ViewGroup)inflater.inflate(R.layout.fragment_search_codition_dialog, container, false);
        ConditionContentRegion = (ViewGroup)contentView.findViewById(R.id.fragment_search_condition_content);
        BottomPanelRegion =  (ViewGroup)contentView.findViewById(R.id.fragment_search_condition_content);

        // The order matters: the radio group and content holder add their views first, so the
        // button row ends up last in the container.
        InflateContentLayoutBySearchItem(ConditionContentRegion, mDialogItem);
        InflateBottomBtnLayout(BottomPanelRegion);

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Stretches the dialog window to full width while keeping the height fitted to the
        // content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        // The callback is looked up here, not in onCreateView. When both the parent fragment and
        // the activity implement the interface, the parent fragment wins.
        Fragment parent =  this.getParentFragment();

        //assume this fragment is called by it's parent fragment
        if(parent instanceof DialogResultCallback)
        {
            mCallBack = (DialogResultCallback)parent;
        }
        else if(getActivity() instanceof DialogResultCallback)
        {
            mCallBack = (DialogResultCallback)getActivity();
        }

    }

    /**
     * Builds the body in two separate steps. First an optional radio group is chosen from the
     * interfaces the item implements. Then one content holder is chosen from its concrete type.
     * Each holder adds its own views to parent, so the radio group sits above the editor. The
     * content chain is checked top to bottom and the first matching type wins. An item that
     * matches none gets no content holder, and OK then has no effect.
     */
    protected void InflateContentLayoutBySearchItem(ViewGroup parent, BaseDialogItem item)
    {
        if(item instanceof MatchConditionDialogInterface)
        {
            // Color label items implement the match interface but get no match radio group. Their
            // match code is therefore never rewritten on confirm.
            if(!(item instanceof ColorLabelSelectDialogItem)) {
                radioConditionView = new MatchRadioGroupViewHolder(
                        parent, ((MatchConditionDialogInterface) item).getMatchType());
            }
        }
        else if(item instanceof CompareConditionDialogInterface)
        {
            // Rating compare items get no compare radio group, so this dialog never changes their
            // compare code.
            if(!(item instanceof RatingCompareDialogItem)) {
                radioConditionView = new CompareRadioGroupViewHolder(
                        parent, ((CompareConditionDialogInterface) item).getCompareType());

                // file size comparison offers no "equal" option
                if(item instanceof FileSizeCompareDialogItem && radioConditionView instanceof  CompareRadioGroupViewHolder)
                {
                    ((CompareRadioGroupViewHolder) radioConditionView).hideRadioItem(1);
                }
            }

        }
        else if(item instanceof TagChangeDialogItem)
        {
            // Tag items get an overwrite/append radio group here, and the same item also gets a
            // TagInputViewHolder below it.
            radioConditionView = new TagTypeRadioGroupViewHolder(
                    parent, ((TagChangeDialogItem) item).getTagType());
        }

        if(item instanceof DateRangePickDialogItem)
        {
            conditionContentView =  new DateRangePickViewHolder(parent, (DateRangePickDialogItem)item);
        }
        else if(item instanceof FileSizeCompareDialogItem)
        {
            // FileSizeCompareDialogItem is passed where a FileSizeInputDialogItem is expected. The
            // holder checks for the compare interface and keeps that subtype in its working item.
            conditionContentView = new FileSizeInputItemViewHolder(parent, (FileSizeCompareDialogItem)item);
        }
        else if(item instanceof ColorLabelSelectDialogItem)
        {
            conditionContentView = new ColorLabelSelectViewHolder(parent, (ColorLabelSelectDialogItem)item);
        }
        else if(item instanceof RatingSelectDialogItem)
        {
            // RatingCompareDialogItem items also arrive here, and RatingSelectViewHolder keeps
            // their subtype in its working item.
            conditionContentView = new RatingSelectViewHolder(parent, (RatingSelectDialogItem)item);
        }
        else if(item instanceof ListTextSingleSelectDialogItem)
        {
            conditionContentView = new ListSingleSelectItemViewHolder(parent, (ListTextSingleSelectDialogItem)item);
        }
        else if(item instanceof ListTextMultiSelectDialogItem)
        {
            conditionContentView = new ListMultiSelectItemViewHolder(parent, (ListTextMultiSelectDialogItem)item);
        }
        else if(item instanceof DimensionInputDialogItem)
        {
            conditionContentView = new DimensionInputViewHolder(parent, (DimensionInputDialogItem)item);
        }
        else if(item instanceof TagChangeDialogItem)
        {
            conditionContentView = new TagInputViewHolder(parent, (TagChangeDialogItem) item);
        }
        else if(item instanceof TextInputDialogItem)
        {
            conditionContentView =  new TextInputViewHolder(parent, (TextInputDialogItem)item);
        }

    }
    /**
     * The holder object is not stored anywhere. It stays reachable through the click listeners it
     * sets on the two buttons.
     */
    protected void InflateBottomBtnLayout(ViewGroup parent)
    {
       new BottomPanelBtnViewHolder(parent);
    }

    /**
     * Reads the edited item, writes the radio code into it, reports it, dismisses, and then
     * reports the dismiss. The casts to MatchRadioGroupViewHolder and CompareRadioGroupViewHolder
     * hold because the radio holder was chosen from the same interface checks in
     * InflateContentLayoutBySearchItem.
     */
    protected void OnConditionConfirm()
    {
        if(conditionContentView != null)
        {
            BaseDialogItem data = conditionContentView.getCurrentData();
            if(radioConditionView != null) {

                // The branch follows the interface the returned item implements. Tag items use the
                // base getConditionCode without a cast.
                if (data instanceof MatchConditionDialogInterface) {
                    ((MatchConditionDialogInterface) data).setMatchType(((MatchRadioGroupViewHolder) radioConditionView).getConditionCode());
                } else if (data instanceof CompareConditionDialogInterface) {
                    ((CompareConditionDialogInterface) data).setCompareType(((CompareRadioGroupViewHolder) radioConditionView).getConditionCode());
                } else if (data instanceof TagChangeDialogItem) {
                    ((TagChangeDialogItem) data).setTagType(radioConditionView.getConditionCode());
                }
            }
            // The result is delivered before the dialog is dismissed, and OnDialogDismiss comes
            // after, so the callback sees the data before the dismiss notice.
            if(mCallBack != null)
            {
                mCallBack.OnDialogConfirm(data);
            }
            getDialog().dismiss();

            if(mCallBack != null)
            {
                mCallBack.OnDialogDismiss();
            }
        }

    }

    /**
     * The cancel path reads and delivers no data; it only dismisses and sends the dismiss notice.
     */
    protected void OnCancel()
    {
        getDialog().dismiss();
        if(mCallBack != null)
        {
            mCallBack.OnDialogDismiss();
        }
    }
    //----Abstract class define for search item layout

    private abstract class ConditionContentItemViewHolder
    {
        /**
         * The root of the holder's inflated layout. The text, tag, rating and list holders add
         * their views straight to the parent and leave this null.
         */
        protected View itemView = null;
        /**
         * Writes the on-screen values into the holder's working item and returns it. It marks the
         * item initialized only when a usable value was entered.
         */
        public abstract BaseDialogItem getCurrentData();
        public abstract void ResetData();
    }
    /**
     * Base for the radio-group holders. Each one updates its code in onCheckedChanged and hands it
     * out through getConditionCode.
     */
    private abstract class RadioConditionItemViewHolder
            implements RadioGroup.OnCheckedChangeListener
    {
        abstract int getConditionCode();
        protected RadioGroup itemView=null;
    }

    /**
     * Edits a width and a height as two integer text fields.
     */
    private class DimensionInputViewHolder extends ConditionContentItemViewHolder
    {
        EditText widthEditText = null;
        EditText heightEditText = null;
        DimensionInputDialogItem tempItem = null;
        public DimensionInputViewHolder(ViewGroup parent, DimensionInputDialogItem item)
        {
            itemView =  LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_input_dimension, parent, false);

            parent.addView(itemView);

            widthEditText = (EditText)itemView.findViewById(R.id.edittext_width_input);
            heightEditText = (EditText)itemView.findViewById(R.id.edittext_height_input);

            // Compare items are rebuilt as DimensionCompareDialogItem, so the compare code set on
            // confirm has a compare item to go into.
            if(item instanceof CompareConditionDialogInterface)
            {
                tempItem = new DimensionCompareDialogItem((DimensionCompareDialogItem)item);

            }
            else {
                tempItem = new DimensionInputDialogItem(item);
            }
            // Each field starts out showing the working item's current number.
            if(widthEditText != null)
            {
                widthEditText.setText(Integer.toString(tempItem.width));
            }
            if(heightEditText != null)
            {
                heightEditText.setText(Integer.toString(tempItem.height));
            }

        }

        /**
         * Parses both fields with Integer.parseInt. If either parse throws, both values become 0
         * and markInitialized is skipped. For example, width "12" with an empty height first
         * stores 12, then the height parse throws, and both end at 0.
         */
        public BaseDialogItem getCurrentData()
        {
            if(tempItem != null)
            {
                try
                {
                    if(widthEditText != null)
                    {
                        tempItem.width = Integer.parseInt(widthEditText.getText().toString());
                    }

                    if(heightEditText != null)
                    {
                        tempItem.height = Integer.parseInt(heightEditText.getText().toString());
                    }

                    tempItem.markInitialized();
                }
                catch (Exception ex)
                {
                    tempItem.width = 0;
                    tempItem.height = 0;
                }


            }

            return tempItem;
        }
        public void ResetData(){

        }
    }

    /**
     * Free-text tag entry, shown under a hint label. Both views are added directly to the parent.
     */
    private class TagInputViewHolder extends ConditionContentItemViewHolder
    {
        TagChangeDialogItem  tempItem = null;
        EditText mEditText = null;
        public TagInputViewHolder(ViewGroup parent, TagChangeDialogItem item)
        {
            TextView hintView = new TextView(parent.getContext());
            hintView.setText(R.string.edit_photo_add_tag_hint);
            mEditText = new EditText(parent.getContext());
            mEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            parent.addView(hintView);
            parent.addView(mEditText);

            // The holder edits a new item built from the argument, and that new item is what
            // OnConditionConfirm passes on.
            tempItem = new TagChangeDialogItem(item);

            if(tempItem.inputText != null && !tempItem.inputText.isEmpty())
            {
                mEditText.setText(tempItem.inputText);
            }
        }
        /**
         * Empty text resets the item instead of marking it, so an empty entry counts as no value.
         */
        public BaseDialogItem getCurrentData()
        {
            if(mEditText != null) {
                tempItem.inputText = mEditText.getText().toString();
                if (!tempItem.inputText.isEmpty()) {
                    tempItem.markInitialized();
                }
                else
                {
                    tempItem.resetData();
                }
            }

            return tempItem;
        }

        public void ResetData()
        {

        }
    }

    /**
     * Single free-text field, sized to fill the parent and added directly to it.
     */
    private class TextInputViewHolder extends ConditionContentItemViewHolder
    {
        TextInputDialogItem  tempItem = null;
        EditText mEditText = null;
        public TextInputViewHolder(ViewGroup parent, TextInputDialogItem item)
        {
            mEditText = new EditText(parent.getContext());
            mEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            parent.addView(mEditText);

            // A new item built from the argument becomes the working item returned on confirm.
            tempItem = new TextInputDialogItem(item);

            if(tempItem.inputText != null && !tempItem.inputText.isEmpty())
            {
                mEditText.setText(tempItem.inputText);
            }
        }
        /**
         * Non-empty text marks the item initialized. Empty text calls resetData, so a cleared
         * field is reported as no value.
         */
        public BaseDialogItem getCurrentData()
        {
            if(mEditText != null) {
                tempItem.inputText = mEditText.getText().toString();
                if (!tempItem.inputText.isEmpty()) {
                    tempItem.markInitialized();
                }
                else
                {
                    tempItem.resetData();
                }

            }

            return tempItem;
        }

        public void ResetData()
        {

        }
    }

    /**
     * Edits a size as an integer plus a unit from a spinner. Spinner positions 0, 1 and 2 stand
     * for KB, MB and GB, and refreshUI and onItemSelected both depend on that order.
     */
    private class  FileSizeInputItemViewHolder extends ConditionContentItemViewHolder
        implements AdapterView.OnItemSelectedListener{

        FileSizeInputDialogItem tempItem = null;

        EditText fileSizeEditText = null;
        Spinner sizeUitSpinner = null;

        FileSizeInputItemViewHolder(ViewGroup parent, FileSizeInputDialogItem item)
        {
            itemView =  LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_input_file_size, parent, false);
            parent.addView(itemView);

            fileSizeEditText = (EditText)itemView.findViewById(R.id.file_size_number_input_index);

            sizeUitSpinner = (Spinner)itemView.findViewById(R.id.file_size_unit_spinner);

            if(sizeUitSpinner != null)
            {//add spinner item for KB, MB , GB
                // The entries must stay in the order KB, MB, GB to match the position mapping used
                // below.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item);

                adapter.add("KB");
                adapter.add("MB");
                adapter.add("GB");
                sizeUitSpinner.setAdapter(adapter);
                // The listener is registered before tempItem exists, which is why onItemSelected
                // checks tempItem for null.
                sizeUitSpinner.setOnItemSelectedListener(this);
            }

            // Compare items keep their subtype in the working item, so a compare code can later be
            // set on it.
            if(item instanceof CompareConditionDialogInterface)
            {
                tempItem = new FileSizeCompareDialogItem((FileSizeCompareDialogItem)item);

            }
            else {
                tempItem = new FileSizeInputDialogItem(item);
            }
            refreshUI();

        }
        /**
         * Pushes the working item into the views. A unit string other than KB, MB or GB matches no
         * case and leaves the spinner selection as it was.
         */
        public void refreshUI()
        {
            if(tempItem != null)
            {
                if(fileSizeEditText != null)
                {
                    fileSizeEditText.setText(Integer.toString(tempItem.value));
                }

                if(sizeUitSpinner != null)
                {
                    switch (tempItem.unit)
                    {
                        case "KB":
                        {
                            sizeUitSpinner.setSelection(0);
                            break;
                        }
                        case "MB":
                        {
                            sizeUitSpinner.setSelection(1);
                            break;
                        }
                        case "GB":
                        {
                            sizeUitSpinner.setSelection(2);
                        }
                    }
                }
            }
        }
        /**
         * Maps the spinner position back to the unit string. Any position beyond 2 falls back to
         * KB.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            if(tempItem != null)
            {
                switch (position )
                {
                    case 0:
                    {
                        tempItem.unit = "KB";
                        break;
                    }
                    case 1:
                    {
                        tempItem.unit = "MB";
                        break;
                    }
                    case 2:
                    {
                        tempItem.unit = "GB";
                        break;
                    }
                    default:
                    {
                        tempItem.unit = "KB";
                        break;
                    }
                }
            }


        }
        public void  onNothingSelected (AdapterView<?> parent)
        {

        }



        /**
         * Text such as "20" stores 20 and marks the item. An empty field or text like "1.5" makes
         * parseInt throw, and then the catch sets value to 0 and resets the item. The catch takes
         * any exception, so a missing field view ends the same way.
         */
        public BaseDialogItem getCurrentData()
        {
            if(tempItem != null)
            {
                try
                {
                    tempItem.value = Integer.parseInt(fileSizeEditText.getText().toString());
                    tempItem.markInitialized();
                }
                catch (Exception ex)
                {
                    tempItem.value = 0;
                    tempItem.resetData();
                }

            }

            return tempItem;
        }
        public void ResetData()
        {
            if(tempItem != null)
            {
                tempItem.resetData();
            }
        }
    }
    private class CompareRadioGroupViewHolder extends RadioConditionItemViewHolder
    {
        // 0 = unset, 1 = equal, 2 = more than, 4 = less than
        int compareType = 0;
        /**
         * Inflates the compare radio group and checks the button for the given code. The listener
         * is set before check, so checking fires onCheckedChanged, which writes the same code
         * back. Code 0, or any code other than 1, 2 and 4, checks no button and leaves compareType
         * at that value.
         */
        public CompareRadioGroupViewHolder(ViewGroup parent, int compareTypeCode)
        {
            itemView =  (RadioGroup)LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_compare_item_radiogroup, parent, false);
            parent.addView(itemView);
            itemView.setOnCheckedChangeListener(this);

            compareType = compareTypeCode;
            if(compareTypeCode != 0 && itemView instanceof  RadioGroup)
            {
                switch (compareType)
                {
                    case 4:
                    {
                        itemView.check(R.id.widget_compare_radio_btn_less_than);
                        break;
                    }
                    case 2:
                    {
                        itemView.check(R.id.widget_compare_radio_btn_more_than);
                        break;
                    }
                    case 1:
                    {
                        itemView.check(R.id.widget_compare_radio_btn_equal);
                        break;
                    }
                }
            }

        }
        int getConditionCode()
        {
            return compareType;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch(checkedId){
                case R.id.widget_compare_radio_btn_equal:
                    compareType = 1;
                    break;
                case R.id.widget_compare_radio_btn_more_than:
                    compareType = 2;
                    break;
                case R.id.widget_compare_radio_btn_less_than:
                    compareType = 4;
                    break;
            }
        }
        /**
         * Hides the button for code 1, 2 or 4 with GONE, so it takes no space; any other code
         * hides nothing. Hiding does not uncheck the button, so a previously checked hidden button
         * keeps its code in compareType.
         */
        public  void hideRadioItem(int radioCode)
        {
            if(itemView != null) {

                View radioBtnView = null;
                switch (radioCode) {
                    case 4: {
                        radioBtnView = itemView.findViewById(R.id.widget_compare_radio_btn_less_than);
                        break;
                    }
                    case 2: {
                        radioBtnView = itemView.findViewById(R.id.widget_compare_radio_btn_more_than);
                        break;
                    }
                    case 1: {
                        radioBtnView = itemView.findViewById(R.id.widget_compare_radio_btn_equal);
                        break;
                    }
                }
                if (radioBtnView != null) {
                    ((RadioButton) radioBtnView).setVisibility(View.GONE);
                }
                itemView.invalidate();
            }
        }
    }

    private class MatchRadioGroupViewHolder extends RadioConditionItemViewHolder
    {

        // 1 = match any, 2 = match all
        int matchType = 1;
        /**
         * A code of 1 checks match-any. Any other nonzero code checks match-all, and because the
         * listener is already set, matchType becomes 2; for example, code 3 ends as 2. Code 0
         * checks nothing and leaves matchType at 0.
         */
        public MatchRadioGroupViewHolder(ViewGroup parent, int matchTypeCode)
        {
            itemView =  (RadioGroup)LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_match_item_radiogroup, parent, false);
            parent.addView(itemView);
            itemView.setOnCheckedChangeListener(this);

            matchType = matchTypeCode;
            if(matchTypeCode != 0 && itemView instanceof  RadioGroup)
            {
                switch (matchType)
                {
                    case 1:
                    {
                        itemView.check(R.id.widget_match_radio_btn_match_any);
                        break;
                    }
                    default:
                    {
                        itemView.check(R.id.widget_match_radio_btn_match_all);
                        break;
                    }
                }
            }

         }
        int getConditionCode()
        {
            return matchType;
        }
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A radio id outside the two match buttons leaves matchType unchanged.
            switch(checkedId){
                case R.id.widget_match_radio_btn_match_any:
                    matchType = 1;
                    break;
                case R.id.widget_match_radio_btn_match_all:
                    matchType = 2;
                    break;
            }
        }
    }

    private class TagTypeRadioGroupViewHolder extends RadioConditionItemViewHolder
    {

        // 0 = overwrite, 1 = append
        int tagType = 1;
        /**
         * Unlike the other radio holders, this switch also runs for code 0, which checks
         * overwrite. Codes other than 0 and 1 check nothing and are kept exactly as given.
         */
        public TagTypeRadioGroupViewHolder(ViewGroup parent, int tagTypeCode)
        {
            itemView =  (RadioGroup)LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_change_tag_action_radiogroup, parent, false);
            parent.addView(itemView);
            itemView.setOnCheckedChangeListener(this);

            tagType = tagTypeCode;

            if(itemView instanceof  RadioGroup)
            {
                switch (tagType)
                {
                    case 1:
                    {
                        itemView.check(R.id.widget_tag_action_radio_btn_append);
                        break;
                    }
                    case 0:
                    {
                        itemView.check(R.id.widget_tag_action_radio_btn_overwrite);
                        break;
                    }
                }
            }

        }
        int getConditionCode()
        {
            return tagType;
        }
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            switch (checkedId) {
                case R.id.widget_tag_action_radio_btn_overwrite: {
                    tagType = 0;
                    break;
                }
                case R.id.widget_tag_action_radio_btn_append: {
                    tagType = 1;
                    break;
                }
            }
        }
    }


    /**
     * Wires the OK and Cancel buttons of the shared bottom layout to this fragment's confirm and
     * cancel paths. A button missing from the layout simply gets no listener.
     */
    private class BottomPanelBtnViewHolder implements View.OnClickListener
    {
        Button BtnOk = null;
        Button BtnCancel = null;

        BottomPanelBtnViewHolder(ViewGroup parent )
        {
            View BottomBtnParentView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_general_dialog_bottom_layout, parent, false);
            parent.addView(BottomBtnParentView);

            BtnOk = (Button)BottomBtnParentView.findViewById(R.id.btn_ok);
            if(BtnOk != null)
            {
                BtnOk.setOnClickListener(this);
            }

            BtnCancel = (Button) BottomBtnParentView.findViewById(R.id.btn_cancel);
            if(BtnCancel != null)
            {
                BtnCancel.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v)
        {
            // Any click that is not from BtnOk takes the cancel path, and only Cancel also uses
            // this listener.
            if(v == BtnOk)
            {
                OnConditionConfirm();
            }
            else
            {
                OnCancel();
            }
        }
    }

    /**
     * Edits a from/to date pair shown as two clickable text views. A fromTime of -1 marks the
     * start as unset.
     */
    private class DateRangePickViewHolder extends ConditionContentItemViewHolder
            implements View.OnClickListener
    {
        public TextView TimeFrom = null;
        public TextView TimeTo = null;
        private DateRangePickDialogItem tempTimeCondition = null;
        public DateRangePickViewHolder(ViewGroup parent, DateRangePickDialogItem timeRange)
        {
             itemView =  LayoutInflater.from(parent.getContext())
                             .inflate(R.layout.widget_time_range_display_dialog, parent, false);
            parent.addView(itemView);
            TimeFrom = (TextView)itemView.findViewById(R.id.widget_time_range_from_textview);
            if(TimeFrom != null)
            {
                TimeFrom.setOnClickListener(this);
            }
            TimeTo = (TextView)itemView.findViewById(R.id.widget_time_range_to_textview);
            if(TimeTo != null)
            {
                TimeTo.setOnClickListener(this);
            }

            // The holder edits a new item built from the argument. The date picks update it, and
            // it is what confirm returns.
            tempTimeCondition =new DateRangePickDialogItem(timeRange);

            refreshUI();

        }

        /**
         * Runs again after every date pick. The to field is clickable only once a from date
         * exists, so the end date cannot be picked first.
         */
        public void refreshUI()
        {
            if(tempTimeCondition == null)
                return;

            if(TimeFrom != null)
            {
                TimeFrom.setText(tempTimeCondition.getFromTimeString());
            }

            if(TimeTo != null) {
                if (tempTimeCondition.fromTime != -1) {
                    TimeTo.setClickable(true);
                } else {
                    TimeTo.setClickable(false);
                }
                TimeTo.setText(tempTimeCondition.getToTimeString());
            }

        }
        @Override
        public  void onClick(View v)
        {
            if(TimeFrom == v)
            {
                // Opens a picker seeded with fromTime; the other two arguments are -1 and the
                // current toTime.
                DatePickerFragment.showDialog(getActivity(), tempTimeCondition.fromTime, (long)-1, tempTimeCondition.toTime, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Calendar.set with year, month and day keeps the time-of-day fields from
                        // getInstance, so the stored millis carry the current clock time on the
                        // picked date. The month is zero-based, as DatePicker reports it.
                        java.util.Calendar cal = GregorianCalendar.getInstance();
                        cal.set(year, month, dayOfMonth);

                        tempTimeCondition.fromTime = cal.getTimeInMillis();

                        refreshUI();
                    }
                });

            }
            else
            {

                // Any click that is not on TimeFrom opens the end picker. It is seeded with
                // toTime, and fromTime and -1 are passed as the other two arguments.
                DatePickerFragment.showDialog(getActivity(), tempTimeCondition.toTime, tempTimeCondition.fromTime, (long)-1, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        java.util.Calendar cal = GregorianCalendar.getInstance();
                        cal.set(year, month, dayOfMonth);

                        tempTimeCondition.toTime = cal.getTimeInMillis();
                        // An end date earlier than the picker's minimum date is raised to that
                        // minimum. For example, with a minimum on day 10 and day 8 picked, toTime
                        // becomes the minimum's millis.
                        if(tempTimeCondition.toTime < view.getMinDate())
                        {
                            tempTimeCondition.toTime = view.getMinDate();
                        }
                        else {
                            tempTimeCondition.toTime = cal.getTimeInMillis();
                        }
                        refreshUI();


                    }
                });
            }
        }

        @Override
        public BaseDialogItem getCurrentData()
        {
            // The item is marked initialized only when a start date exists; an end date alone does
            // not count.
            if(tempTimeCondition.fromTime != -1){
                tempTimeCondition.markInitialized();
            }

            return tempTimeCondition;
        }

        public void ResetData()
        {
            if(tempTimeCondition != null)
            {
                tempTimeCondition.resetData();
            }
        }

    }



    /**
     * Shared base for the text list holders. A vertical LinearLayout with dividers holds one
     * checkable row per entry, and ViewList keeps the row holders in the same order. A row's
     * position in ViewList is therefore its index in the selectable list.
     */
    private abstract class   ListCheckableItemViewHolder extends ConditionContentItemViewHolder
    implements  View.OnClickListener
    {
        final int LIST_ITEM_LAYOUT_ID = R.layout.widget_horizontal_text_checkable_item;
        LinearLayout listParentLinear = null;
        ArrayList<HorizontalCheckableTextViewHolder> ViewList = new ArrayList<HorizontalCheckableTextViewHolder>();

        /**
         * Must run before addListCheckItem, which does nothing while listParentLinear is null.
         */
        protected  void createLinearParent(ViewGroup parent)
        {
            listParentLinear = new LinearLayout(parent.getContext());
            listParentLinear.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listParentLinear.setOrientation(LinearLayout.VERTICAL);
            listParentLinear.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            listParentLinear.setDividerDrawable(parent.getContext().getResources().getDrawable(R.drawable.list_divider));

            parent.addView(listParentLinear);
        }
        protected void addListCheckItem(String itemText)
        {
            if(listParentLinear != null) {
                final View itemView = LayoutInflater.from(listParentLinear.getContext()).inflate(LIST_ITEM_LAYOUT_ID, listParentLinear, false);
                listParentLinear.addView(itemView);
                HorizontalCheckableTextViewHolder holder = new HorizontalCheckableTextViewHolder((ViewGroup) itemView);
                holder.itemText.setText(itemText);
                // Every row sends its clicks to this holder, and subclasses find the clicked row
                // by scanning ViewList for a matching itemView.
                holder.itemView.setOnClickListener(this);
                ViewList.add(holder);
            }
        }
        /**
         * Out-of-range indexes, including -1 for no selection, are ignored, so callers can pass an
         * unset index directly.
         */
        protected void setChecked(int index, boolean checked)
        {
            if(ViewList != null && index >= 0 && index < ViewList.size())
            {
                ViewList.get(index).itemCheckBox.setChecked(checked);
            }
        }
    }


    /**
     * Single-choice list. currentIndex is -1 while nothing is selected.
     */
    private class ListSingleSelectItemViewHolder extends ListCheckableItemViewHolder
    {
        ListTextSingleSelectDialogItem tItem = null;
        int currentIndex = -1;
        /**
         * Rows are built from the working item's list, then the row at selectIndex is checked. An
         * index of -1 checks nothing.
         */
        public ListSingleSelectItemViewHolder(ViewGroup parent, ListSingleSelectDialogItem<String> singleSelectItem)
        {
            super();
            createLinearParent(parent);

            tItem = new ListTextSingleSelectDialogItem(singleSelectItem);

            List<String> selectList = tItem.getSelectableList();
            for(String data : selectList)
            {
                 addListCheckItem(data);
            }

            currentIndex = tItem.selectIndex;

            setChecked(currentIndex,true);

        }

        public void ResetData()
        {

        }

        /**
         * Writes the held index into the item. An index of -1 leaves the item unmarked.
         */
        public BaseDialogItem getCurrentData()
        {
            if(tItem != null)
            {
                tItem.selectIndex = currentIndex;
                if(tItem.selectIndex != -1){
                    tItem.markInitialized();
                }

            }

            return tItem;
        }

        /**
         * Finds the clicked row by identity, unchecks the old row and then toggles the selection.
         * For example, with currentIndex 1, clicking row 2 sets the index to 2 and checks that
         * row. If no row matches, i ends equal to the list size, and setChecked ignores it.
         */
        @Override
        public void onClick(View v)
        {

            if(ViewList != null)
            {
                int i=0;
                for(HorizontalCheckableTextViewHolder holder : ViewList)
                {
                    if(holder.itemView == v)
                    {
                        break;
                    }
                    else
                    {
                        i++;
                    }
                }

                // clicking the selected item again clears the selection
                setChecked(currentIndex, false);
                if(currentIndex == i)
                {
                    currentIndex = -1;
                }
                else
                {
                    currentIndex = i;
                }
                setChecked(currentIndex, true);

            }
        }

    }

    /**
     * Multi-choice list that records checked rows as keys in the map returned by the working
     * item's getSeletIndexMap.
     */
    class ListMultiSelectItemViewHolder extends ListCheckableItemViewHolder
    {
        ListTextMultiSelectDialogItem tItem = null;
        TreeMap<Integer,Boolean> selectedMap = null;

        public ListMultiSelectItemViewHolder(ViewGroup parent, ListTextMultiSelectDialogItem multiSelectItem)
        {
            super();
            createLinearParent(parent);

            tItem = new ListTextMultiSelectDialogItem(multiSelectItem);

            List<String> selectList = tItem.getSelectableList();
            for(String data : selectList)
            {
                addListCheckItem(data);
            }

            // Checks each key already in the map on screen. Keys outside the row range are ignored
            // by setChecked.
            selectedMap = tItem.getSeletIndexMap();
            for(Integer intValue : selectedMap.keySet())
            {
                setChecked(intValue, true);
            }
        }
        public void ResetData()
        {

        }

        /**
         * Marks the item only when at least one row is checked, then returns tItem itself.
         */
        public BaseDialogItem getCurrentData()
        {
            if(selectedMap.size() > 0)
                tItem.markInitialized();

            return tItem;
        }

        /**
         * Toggles the clicked row. A key already in the map is removed and its row unchecked; an
         * absent key is checked and added with true. For example, from {0}, clicking row 2 gives
         * {0, 2}, and clicking row 0 then gives {2}.
         */
        @Override
        public void onClick(View v)
        {
            int i=0;
            if(ViewList != null)
            {
                for(HorizontalCheckableTextViewHolder holder : ViewList)
                {
                    if(holder.itemView == v)
                    {
                        break;
                    }
                    else {
                        i++;
                    }
                }

                Boolean checkedFlag = selectedMap.get(i);
                if(checkedFlag != null)
                {
                    selectedMap.remove(i);
                    setChecked(i, false);
                }
                else
                {
                    setChecked(i, true);
                    selectedMap.put(i,true);
                }

            }
        }
    }

    /**
     * Color label picker built on HorizontalColorLabelViewHolder, which reports taps back through
     * OnColorLabelSelect.
     */
    private class ColorLabelSelectViewHolder extends ConditionContentItemViewHolder
    implements HorizontalColorLabelViewHolder.ColorLabelSelectListener
    {
        HorizontalColorLabelViewHolder mHolder = null;
        ColorLabelSelectDialogItem tItem = null;
        TreeMap<Integer,Boolean> selectedMap = null;
        public ColorLabelSelectViewHolder(ViewGroup parent, ColorLabelSelectDialogItem item)
        {

             itemView =  LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_colorlabel_linear, parent, false);
            parent.addView(itemView);

            // Passes this holder as the selection listener, so taps reach OnColorLabelSelect.
            mHolder = new HorizontalColorLabelViewHolder((ViewGroup)itemView, true, this);

            tItem = new ColorLabelSelectDialogItem(item);
            selectedMap = tItem.getSeletIndexMap();
            // Shows the labels already recorded in the working item's map as selected.
            for(Integer select : selectedMap.keySet())
            {
                final int selectIndex = select;
                mHolder.setColoLabelSelect(selectIndex, true);
            }

        }
        /**
         * Marks the item only when the map holds a label.
         */
        public BaseDialogItem getCurrentData()
        {
            if(selectedMap.size() > 0)
                tItem.markInitialized();

            return tItem;
        }
        public void ResetData()
        {

        }

        /**
         * selectState is never read, so tapping the selected label again keeps it selected. The
         * map is cleared and refilled with the tapped index alone.
         */
        @Override
        public void OnColorLabelSelect(int colorLabelIndex, boolean selectState) {
            // only one color label can be selected at a time
            mHolder.clearAllColoLabelSelectState();
            mHolder.setColoLabelSelect(colorLabelIndex, true);
            selectedMap.clear();
            selectedMap.put(colorLabelIndex, true);

        }
    }

    /**
     * Five-star rating input built in code with the heart rating bar style, added directly to the
     * parent.
     */
    private class RatingSelectViewHolder extends ConditionContentItemViewHolder
        implements RatingBar.OnRatingBarChangeListener
    {
        RatingSelectDialogItem tempItem = null;
        RatingBar ratingBar;

        RatingSelectViewHolder(ViewGroup parent, RatingSelectDialogItem item)
        {
            // Rating compare items keep their subtype in the working item.
            if(item instanceof  RatingCompareDialogItem) {
                tempItem = new RatingCompareDialogItem((RatingCompareDialogItem)item);
            }
            else {
                tempItem = new RatingSelectDialogItem(item);
            }

            // The style is applied through a ContextThemeWrapper with no default style attribute,
            // so the wrapped theme sets the bar's look.
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(parent.getContext(), R.style.qbu_heart_ratingbar_large);
            ratingBar = new RatingBar(contextThemeWrapper,null,0);

            LinearLayout.LayoutParams ratingBarParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            ratingBarParams.gravity = Gravity.CENTER;
            ratingBar.setLayoutParams(ratingBarParams);



            // A step size of 1 limits the rating to whole stars.
            ratingBar.setStepSize(1f);
            ratingBar.setRating(tempItem.rating);
            ratingBar.setNumStars(5);
            ratingBar.setOnRatingBarChangeListener(this);


            parent.addView(ratingBar);


        }
        @Override
        public void onRatingChanged(RatingBar ratingBarPara, float rating, boolean fromUser) {
            // Only changes made by the user are stored. The listener is set after setRating, so
            // the initial value does not pass through here.
            if(fromUser)
            {
                tempItem.rating = rating;
            }

        }
        /**
         * A rating of 0 counts as no value and leaves the item unmarked.
         */
        public BaseDialogItem getCurrentData()
        {
            if(tempItem.rating != 0)
                tempItem.markInitialized();

            return tempItem;
        }
        public void ResetData()
        {
            if(tempItem != null)
            {
                tempItem.resetData();
            }
        }
    }

}
