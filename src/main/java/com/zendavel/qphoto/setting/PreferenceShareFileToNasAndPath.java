/*
 * Provides a preference row with a fixed custom layout that shows a server name and an upload
 * path. The row also has change and reset buttons, and subclasses supply what those buttons do.
 * setNasNameAndPath stores the two strings and asks for a rebind, and onBindView then writes them
 * into the text views and wires both buttons to onClick.
 */
package com.zendavel.qphoto.setting;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendavel.qphoto.R;

public abstract class PreferenceShareFileToNasAndPath extends Preference implements View.OnClickListener {

    public PreferenceShareFileToNasAndPath(Context context) {
        super(context);
        init();
    }

    public PreferenceShareFileToNasAndPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreferenceShareFileToNasAndPath(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    public PreferenceShareFileToNasAndPath(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * All four constructors call this, so every instance uses the same layout whatever XML
     * attributes it was given.
     */
    private void init() {
        setLayoutResource(R.layout.custom_preference_app_share_nas_and_path);
    }


    /**
     * Both fields start empty, so the text views show nothing until setNasNameAndPath is called.
     */
    String mServerName = "";
    String mPath = "";

    public void setNasNameAndPath(String mServerName, String mPath){
        this.mServerName = mServerName;
        this.mPath = mPath;
        // notifyChanged makes the preference framework rebind the view, which is how the new
        // strings reach the screen.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        TextView txt = (TextView) view.findViewById(R.id.prefer_nas_name);
        txt.setText(mServerName);
        txt = (TextView) view.findViewById(R.id.prefer_upload_path_name);
        txt.setText(mPath);
        Button bttn = (Button) view.findViewById(R.id.prefer_btn_change);
        bttn.setOnClickListener(this);
        bttn = (Button) view.findViewById(R.id.prefer_btn_reset);
        bttn.setOnClickListener(this);
        // The super call comes after the custom views are set.
        super.onBindView(view);
    }

    @Override
    public void onClick(View v) {
        // The button ids must match those in the layout set by init, or the switch does nothing
        // for a click.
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
