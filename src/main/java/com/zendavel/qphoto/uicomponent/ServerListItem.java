/*
 * A list row view that shows one server and reports user actions as Messages whose arg1 is the
 * row's position field. Child views are found lazily: a text setter or showEditButton that finds
 * its view field null runs init, which also attaches the click, long-click and edit-button
 * listeners. The adapter must set position and the handlers before the user acts; with no handler
 * set, an event sends nothing.
 */
package com.zendavel.qphoto.uicomponent;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.lanmetro.base.ui.widget.listener.QBU_OnSingleClickListener;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class ServerListItem extends RelativeLayout {
	/**
	 * Written by the adapter on every bind and read only when an event fires, so a recycled row
	 * reports its current index.
	 */
	public int position;	

	
	private TextView mTextViewServerName;	 
	private TextView mTextViewHostIp;	
	private TextView mTextViewUserName;
	private ImageView mServerMoreEdit;
    private RelativeLayout mRelativeLayoutServerMoreEdit;
    private ImageView mIconView;
	
	
    private QCL_Server mServerData;
    
	private Handler mServerMoreEditNotifyHandler;
	private Handler mClickItemNotifyHandler;
    private Handler mLongClickItemNotifyHandler;
     

    /**
     * Posts a Message carrying the position in arg1 to the edit handler; nothing is sent when no
     * handler is set.
     */
    private OnClickListener serverMoreEditEvent = new QBU_OnSingleClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
            if(mServerMoreEditNotifyHandler != null){
                Message msg = Message.obtain();
                if(msg!=null){
                    msg.arg1 = position;
                    mServerMoreEditNotifyHandler.sendMessage(msg);
                }
            }
            
        }
    });
    
    private OnClickListener onClickEvent = new QBU_OnSingleClickListener(new OnClickListener() {
        
        @Override
        public void onClick(View v) {
                
            if(mClickItemNotifyHandler != null){
                Message msg = Message.obtain();
                if(msg!=null){
                    msg.arg1 = position;
                    mClickItemNotifyHandler.sendMessage(msg);
                }
            }
        }
    });

	
    /**
     * Returns true, consuming the long press, only when a message was sent; otherwise false lets
     * the press go on to other handling.
     */
    private OnLongClickListener onLongClickEvent = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if(mLongClickItemNotifyHandler != null){
				Message msg = Message.obtain();
				if(msg!=null){
					msg.arg1 = position;
					mLongClickItemNotifyHandler.sendMessage(msg);
					return true;
				}
			}
			return false;
		}
    };
	
	public ServerListItem(Context context) {
		super(context);
	}

	public ServerListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ServerListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	/**
	 * Each setter checks only its own view field, so this can run more than once; each run looks
	 * up the same views and sets the same listeners again.
	 */
	private void init() {
		mTextViewServerName = (TextView) findViewById(R.id.textview_servername);
		mTextViewHostIp = (TextView) findViewById(R.id.textview_hostip);
		mTextViewUserName = (TextView) findViewById(R.id.textview_username);
		mServerMoreEdit = (ImageView) findViewById(R.id.button_ServerMoreEdit);
        // The edit button may be missing from the layout, so its listener is attached only when it
        // is found.
        if(mServerMoreEdit!=null)
            mServerMoreEdit.setOnClickListener(serverMoreEditEvent);
        setOnClickListener(onClickEvent);
        setOnLongClickListener(onLongClickEvent);
        
        mIconView = (ImageView) findViewById(R.id.img_serverlogin_server);
	}
	public void setServerName(String servername) {
		if (mTextViewServerName == null)
			init();
		mTextViewServerName.setText(servername);
	}

	public void setServerHostIP(String serverhostip) {
		if (mTextViewHostIp == null)
			init();
		mTextViewHostIp.setText(serverhostip);
	}
	
	public void setServerUsername(String serverusername) {
		if (mTextViewUserName == null)
			init();
		mTextViewUserName.setText(serverusername);
	}
	
	public void setServerData(QCL_Server data){
	    mServerData = data;
	}
	

	public void showEditButton(boolean isSet){
		if(mServerMoreEdit == null)
			init();
		// INVISIBLE keeps the button's space, so the row's text does not shift between modes.
		if(isSet)
			mServerMoreEdit.setVisibility(View.VISIBLE);
		else					
			mServerMoreEdit.setVisibility(View.INVISIBLE);
	}
	

	public QCL_Server getServerData(){
	    return mServerData;
	}

	public void setServerMoreEditNotifyHandler(Handler servermoreeditnotifiyhandler){
		mServerMoreEditNotifyHandler = servermoreeditnotifiyhandler;
	}
	
    public void setClickItemNotifyHandler(Handler clickhandler){
        mClickItemNotifyHandler = clickhandler;
    }

    public void setLongClickItemNotifyHandler(Handler longclickhandler){
        mLongClickItemNotifyHandler = longclickhandler;
    }
    
    /**
     * Unlike the other setters this does not call init, so a text setter or showEditButton must
     * have run first, as the adapter does before calling it.
     */
    public void setImageResource(int resid){
        mIconView.setImageResource(resid);
    }
}
