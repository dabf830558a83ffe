/*
 * Does the same job as the other server name and upload path preference row, but on AndroidX
 * Preference. Binding goes through onBindViewHolder and holder.itemView instead of onBindView. It
 * uses the same layout and button ids, so a caller can switch between the two classes without
 * touching the layout. setNasNameAndPath stores the strings and calls notifyChanged to trigger a
 * rebind, and the change and reset clicks go to the abstract handlers.
 */
package com.zendavel.qphoto.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.zendavel.qphoto.R;

public abstract class PreferenceShareFileToNasAndPathV2 extends Preference implements View.OnClickListener {

    public PreferenceShareFileToNasAndPathV2(Context context) {
        super(context);
        init();
    }

    public PreferenceShareFileToNasAndPathV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreferenceShareFileToNasAndPathV2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    public PreferenceShareFileToNasAndPathV2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Each constructor calls this so the layout is fixed for all instances.
     */
    private void init() {
        setLayoutResource(R.layout.custom_preference_app_share_nas_and_path);
    }


    /**
     * Both start as empty strings until setNasNameAndPath sets them.
     */
    String mServerName = "";
    String mPath = "";

    public void setNasNameAndPath(String mServerName, String mPath){
        this.mServerName = mServerName;
        this.mPath = mPath;
        // This asks the adapter to rebind the row, which calls onBindViewHolder with the new
        // values.
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // A recycled holder may carry an older row, so the text and listeners are set again on
        // every bind.
        View view = holder.itemView;
        TextView txt = (TextView) view.findViewById(R.id.prefer_nas_name);
        txt.setText(mServerName);
        txt = (TextView) view.findViewById(R.id.prefer_upload_path_name);
        txt.setText(mPath);
        Button bttn = (Button) view.findViewById(R.id.prefer_btn_change);
        bttn.setOnClickListener(this);
        bttn = (Button) view.findViewById(R.id.prefer_btn_reset);
        bttn.setOnClickListener(this);
        super.onBindViewHolder(holder);
    }

    @Override
    public void onClick(View v) {
        // A click from any other view is ignored.
        switch (v.getId()){
            case R.id.prefer_btn_change:
                onChangeCLick();
                break;
            case R.id.prefer_btn_reset:
                onResetCLick();
                break;
        }

    }

    public abstract void onChangeCLick();
    public abstract void onResetCLick();
}
