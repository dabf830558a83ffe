/*
 * Shows one discovered server as a list row with its name, host address and model icon, and
 * reports taps by sending a Message whose arg1 is the row position to a handler supplied by the
 * adapter. Child views are looked up lazily on the first name or host update, which also attaches
 * the click and touch listeners. The touch listener swaps in a pressed background on press and
 * restores the normal one on any other action. A nested AsyncTask can resolve the model icon off
 * the main thread and post it back.
 */
package com.zendavel.qphoto.uicomponent;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.lanmetro.base.wrapper.utility.QBW_ServerDisplayHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

public class AutoScanListItem extends LinearLayout {
    private View previousTouchItemView;
    private ImageView iconView;
    private TextView tv_name_autoscan;
    private Handler mClickItemNotifyHandler;
    private int position;
    private TextView tv_hostip;
    private decodeResourceBitmapAsyncTask mDecodeTask = null;

    public AutoScanListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run after the layout's children exist, so it is put off until the first setter rather
     * than the constructor; both setters call it while their view is still null.
     */
    private void init() {
        tv_name_autoscan = (TextView) findViewById(R.id.tv_name_autoscan);
        tv_hostip = (TextView) findViewById(R.id.tv_hostip);
        iconView = (ImageView) findViewById(R.id.iv_icon_autoscan);
        setOnClickListener(onClickEvent);
        setOnTouchListener(new ItemOnTouchListener());
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setServerName(String servername) {
        if (null == tv_name_autoscan) {
            init();
        }
        tv_name_autoscan.setText(servername);
    }

    public void setServerHost(String serverhostip) {
        if (null == tv_hostip) {
            init();
        }
        tv_hostip.setText(serverhostip);
    }


    private View.OnClickListener onClickEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(mClickItemNotifyHandler != null){
                Message msg = Message.obtain();
                if (msg != null) {
                    // arg1 carries the adapter position set by setPosition, which lets one handler
                    // serve every row.
                    msg.arg1 = position;
                    mClickItemNotifyHandler.sendMessage(msg);
                }
            }
        }
    };

    public void setClickItemNotifyHandler(Handler clickHandler) {
        mClickItemNotifyHandler = clickHandler;
    }

    class ItemOnTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch( event.getAction()) {
                case (MotionEvent.ACTION_DOWN):
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // setBackground needs API 16; older versions use setBackgroundDrawable for
                        // the same effect.
                        setBackground(getResources().getDrawable(R.drawable.transferItemBackgroundColor_press));
                    } else {
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.transferItemBackgroundColor_press));
                    }
                    // Records the pressed row so that the next non-down event resets it along with
                    // this row.
                    previousTouchItemView = AutoScanListItem.this;
                    break;
                }default:
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        previousTouchItemView.setBackground(getResources().getDrawable(R.drawable.transferItemBackgroundColor));
                        setBackground(getResources().getDrawable(R.drawable.transferItemBackgroundColor));
                    } else {
                        previousTouchItemView.setBackgroundDrawable(getResources().getDrawable(R.drawable.transferItemBackgroundColor));
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.transferItemBackgroundColor));
                    }

                    break;
                }
            }
            // Returning false leaves the event unconsumed, so the click listener still fires on
            // release.
            return false;
        }
    }

    private class decodeResourceBitmapAsyncTask extends AsyncTask<String, Void, Boolean> {
        AutoScanListItem target=null;
        QCL_Server mServer;
        int iconResourceId;

        public decodeResourceBitmapAsyncTask(AutoScanListItem listItem, QCL_Server server){
            target = listItem;
            mServer = server;
        }

        @Override
        protected void onPreExecute() {
            DebugLog.log("decodeBitmapAsyncTask - onPreExecute()");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            DebugLog.log("decodeBitmapAsyncTask - onPostExecute()");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            DebugLog.log("decodeBitmapAsyncTask - doInBackground()");
            // Falls back to the display model name when the model name maps only to the unknown
            // icon, as the adapter does.
            iconResourceId = QBW_ServerDisplayHelper.getImageIdFromModelName(mServer.getModelName());
            if(iconResourceId == R.drawable.qbu_ic_nas_unknown) {
                iconResourceId = QBW_ServerDisplayHelper.getImageIdFromModelName(mServer.getDisplayModelName());
            }

            // The image view may only be touched on the UI thread, so the resolved id is posted to
            // the main looper instead of being set here.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable(){

                @Override
                public void run() {
                    target.setImageResource(iconResourceId);
                }});
            return null;
        }
    }

    public void setImageResource(int resid) {
        // iconView is assigned only in init, so a name or host must be set before this is called.
        iconView.setImageResource(resid);
    }
}
