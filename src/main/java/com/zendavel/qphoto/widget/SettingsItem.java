/*
 * A settings row with a title, a value and an image button. Tapping the button sends an empty
 * Message to the handler given by setOnClickHandler. Child views are looked up lazily on the first
 * setter call, so the layout's children must already be attached by then.
 */
package com.zendavel.qphoto.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qphoto.R;

public class SettingsItem extends RelativeLayout {
	private TextView mTitle;
	private TextView mValue;
	private ImageButton mButton;
	private Handler mClickItemNotifyHandler;

	public SettingsItem(Context context) {
		super(context);
	}

	public SettingsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Does nothing until a handler is set. The message keeps the default `what` of 0, so a
	 * receiver shared by several rows cannot tell them apart from the message alone.
	 */
	private OnClickListener onClickEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mClickItemNotifyHandler != null) {
				Message msg = Message.obtain();
				if (msg != null) {
					mClickItemNotifyHandler.sendMessage(msg);
				}
			}
		}
	};

	public void setOnClickHandler(Handler handler) {
		mClickItemNotifyHandler = handler;
	}

	public void setTitle(String title) {
		if (mTitle == null)
			init();
		mTitle.setText(title);
	}

	public void setValue(String value) {
		if (mValue == null)
			init();
		mValue.setText(value);
	}

	/**
	 * A true value switches the value text to the password variation so it displays masked; false
	 * restores plain text input.
	 */
	public void enablePasswordMode(boolean enable) {
		if (mValue == null)
			init();

		if (enable) {
			mValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			mValue.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}

	/**
	 * Each setter calls this lazily while its field is still null. R.id.imgbtn must exist, because
	 * the click listener is attached to it unconditionally, and only that button sends messages,
	 * not the rest of the row.
	 */
	private void init() {
		mButton = findViewById(R.id.imgbtn);
		mTitle = findViewById(R.id.textview_title);
		mValue = findViewById(R.id.textview_value);
		mButton.setOnClickListener(onClickEvent);
	}
}
