/*
 * Shows a screen of share links that the user can tick, then copy to the clipboard.
 * initMainFrameControl reads the WAN and LAN URL lists from the intent built by createIntent. It
 * inflates a title row and then one CheckedTextView row per link, WAN rows first. Each row gets a
 * sequential view id starting at 1, and that id is recorded in mulCheckedTextViewIdArray. The
 * select-all and copy menu actions later find the rows again through these ids with findViewById,
 * so the list must match the rows that were added.
 */
package com.zendavel.qphoto.sharelink;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.BaseActivity;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class SelectCopyLinkActivity extends BaseActivity {
    /**
     * Builds the intent that opens this screen; either list may be null or empty, and its section
     * is then left out.
     */
    public static Intent createIntent(Context context, ArrayList<String> wanUrlList, ArrayList<String> lanUrlList)
    {
        Intent intent = new Intent();
        intent.setClass(context, SelectCopyLinkActivity.class);
        intent.putStringArrayListExtra("WanUrlList", wanUrlList);
        intent.putStringArrayListExtra("LanUrlList", lanUrlList);

        return intent;
    }

    public String mShareLinkURL = "";

    //layout variable
    private LinearLayout mLinearLayoutCopyLinkContent = null;
    LayoutInflater mInflater;
    private CheckBox mCopyCheckBox;
    private ClipboardManager mClipBoard = null;

    /**
     * Ids of the link rows in the order they were added, WAN before LAN; select-all and copy walk
     * this list.
     */
    private ArrayList<Integer> mulCheckedTextViewIdArray = new ArrayList<Integer>();
    ArrayList<String> mWanUrlList = null;
    ArrayList<String> mLanUrlList = null;

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_select_copy_link;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        mInflater=LayoutInflater.from(this);
        mClipBoard=(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        mLinearLayoutCopyLinkContent = (LinearLayout)findViewById(R.id.linearLayout_CopyLinkContent);
        // Without the container no rows are added, so the id list stays empty and both menu
        // actions do nothing; setup still reports success.
        if (mLinearLayoutCopyLinkContent == null)
            return true;

        Intent intent = getIntent();
        if(intent == null)
            return true;

        mWanUrlList = intent.getStringArrayListExtra("WanUrlList");
        mLanUrlList = intent.getStringArrayListExtra("LanUrlList");

        //add wan url list
        ArrayList<String> urlList = mWanUrlList;
        // The "internet" title row is added only when at least one WAN link exists.
        if (urlList != null && urlList.size() > 0) {
            View viewCopyLinkInternetTitle = mInflater.inflate(R.layout.component_copy_link_internet_title, null);
            mLinearLayoutCopyLinkContent.addView(viewCopyLinkInternetTitle);
            for (int i = 0; i < mWanUrlList.size(); i++) {
                String wanLink = mWanUrlList.get(i);

                View viewCopyLink = mInflater.inflate(R.layout.component_copy_link, null);

                CheckedTextView linkCheckBox = (CheckedTextView) viewCopyLink.findViewById(R.id.copy_checkedtextview);
                // WAN rows take ids 1..n in list order, e.g. three WAN links get ids 1, 2 and 3.
                linkCheckBox.setId(i + 1);
                mulCheckedTextViewIdArray.add(linkCheckBox.getId());
                linkCheckBox.setText(wanLink);
                linkCheckBox.setOnClickListener(onClickCheckEvent);
                mLinearLayoutCopyLinkContent.addView(viewCopyLink);
            }
        }

        //add lan url list
        ArrayList<String> lanUrlList = mLanUrlList;
        // The LAN title and rows follow the WAN section, and only when the LAN list has entries.
        if (lanUrlList != null && lanUrlList.size() > 0) {
            View viewCopyLinkLanTitle = mInflater.inflate(R.layout.component_copy_link_lan_title, null);
            mLinearLayoutCopyLinkContent.addView(viewCopyLinkLanTitle);
            for (int i = 0; i < mLanUrlList.size(); i++) {
                String lanLink = mLanUrlList.get(i);

                View viewCopyLink = mInflater.inflate(R.layout.component_copy_link, null);

                CheckedTextView linkCheckBox = (CheckedTextView) viewCopyLink.findViewById(R.id.copy_checkedtextview);
                // LAN rows continue the numbering after the WAN rows, e.g. with two WAN links the
                // third LAN link gets id 5.
                linkCheckBox.setId(mulCheckedTextViewIdArray.size() + 1);
                mulCheckedTextViewIdArray.add(linkCheckBox.getId());
                linkCheckBox.setText(lanLink);
                linkCheckBox.setOnClickListener(onClickCheckEvent);
                mLinearLayoutCopyLinkContent.addView(viewCopyLink);
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.copy_link_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                // The Up button finishes the screen with RESULT_OK and no result data.
                setResult(RESULT_OK);
                finish();
                return true;
            case R.id.copy_menu:
                loopCopyLinks();
                return true;
            case R.id.select_all_menu:
                selectAllAction();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean processBackPressed() {
        // Returning false leaves back handling to the base activity.
        return false;
    }

    /**
     * Shared by every link row; each tap flips that row's checked state.
     */
    private View.OnClickListener onClickCheckEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            DebugLog.log("[Qphoto]---SelectCopyLinkActivity mulCheckedTextViewIdArray size:"+mulCheckedTextViewIdArray.size());
            CheckedTextView mCircularCheckedTextView = (CheckedTextView) v;

            if(mCircularCheckedTextView.isChecked())
            {
                mCircularCheckedTextView.setChecked(false);
            }
            else
            {
                mCircularCheckedTextView.setChecked(true);
            }
        }
    };

    /**
     * Marks every recorded row checked; there is no matching deselect-all.
     */
    private void selectAllAction() {
        for (int i=0; i < mulCheckedTextViewIdArray.size(); i++)
        {
            CheckedTextView linkCheckBox = (CheckedTextView)findViewById(mulCheckedTextViewIdArray.get(i));
            linkCheckBox.setChecked(true);
        }
    }

    /**
     * Joins the text of each checked row, in row order, with " \n" after each, e.g. checked "a"
     * and "b" give "a \nb \n". With nothing checked the clipboard is set to an empty string, and
     * the toast still appears.
     */
    private void loopCopyLinks() {
        String text="";
        for (int i=0; i < mulCheckedTextViewIdArray.size(); i++)
        {
            CheckedTextView linkCheckBox = (CheckedTextView)findViewById(mulCheckedTextViewIdArray.get(i));
            if(linkCheckBox.isChecked() == true)
            {
                DebugLog.log("[Qphoto]---?\ufffd\u52fe?\ufffdcheckbox?\ufffd\u662f" + linkCheckBox.getText());
                text += (String)linkCheckBox.getText() +" \n";
            }
        }

        mClipBoard.setText(text);
        Toast.makeText(this, R.string.copy_clipboard,  Toast.LENGTH_SHORT).show();

    }
}
