/*
 * Renders one file-list row by inflating a layout into itself and exposing setters for its name,
 * info, time, icon, colours, checkbox and background. Clicks on the checkbox and on the video-info
 * image are forwarded to two optional listener interfaces, together with the row's current
 * position and the view itself. Setting the text also reports the row height to ThumbnailLoader
 * once the view has been laid out.
 */
package org.talraren.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qphoto.R;

public class IconifiedTextView extends LinearLayout {
	private ImageView mIcon;
	private ImageView mIcon_Sub;
	private TextView mVideoInfoDummy;
	private ImageView mVideoInfo;
	private TextView mText;
	private TextView mInfo;
	private TextView mTime;
	private CheckBox mCbox;
	private LinearLayout mBg;
	private int mPosition;

	private IconifiedTextViewActionNotifyListener       mCheckBoxNotifyListener;
	private PupumMenuNotifyListener mPupumMenuNotifyListener;

    public IconifiedTextView(Context context, IconifiedText aIconifiedText, int position) {
        super(context);
        
		LayoutInflater li = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated views become children of this LinearLayout, which
		// lets the findViewById calls below search it.
		li.inflate(R.layout.filelist_item, this, true);
        mPosition = position;
		mBg = findViewById(R.id.filelist_bg);
		mCbox = findViewById(R.id.cBox);
		mIcon = findViewById(androidx.media.R.id.icon);
		mIcon_Sub = findViewById(R.id.icon_sub);
		mText = findViewById(androidx.media.R.id.text);
		mInfo = findViewById(androidx.media.R.id.info);
		mTime = findViewById(androidx.media.R.id.time);
		mVideoInfo = findViewById(R.id.imgVideoInfo);

		// Both click listeners read mPosition when the click happens, not when they are attached,
		// so a later setPosition changes the position they report.
		mCbox.setOnClickListener(new SelectCheckBoxOnClickListener());
		mVideoInfo.setOnClickListener(new OnDownloadVideoMenuItemClickListener());
    }

    public int getPosition() {
    	return mPosition;
    }
    
    /**
     * Update this when the row is reused for another list index, because the click callbacks
     * report this value.
     */
    public void setPosition(int position) {
    	mPosition = position;
    }

    public void setText(String words) {
    	mText.setText(words);
    	
    	// Pass the row height on to the thumbnail loader once the view is laid out.
    	int height = getHeight();
		if (height >0) ThumbnailLoader.setThumbnailHeight(height);    	
    }
    
    public void setInfo(String words) {
    	mInfo.setText(words);
    }

    public void setTime(String words) {
        mTime.setText(words);
    }
    
    public void setIcon(Drawable icon) {
    	mIcon.setImageDrawable(icon);
    }
    
    public ImageView getIconImageView() {
		return mIcon;
	}

    public void setTextColor(int color) {
        mText.setTextColor(color);
    }
    
    public void setInfoColor(int color) {
    	mInfo.setTextColor(color);
    	mTime.setTextColor(color);
    }
    
    /**
     * TextView.setTextSize takes the int as scaled pixels and applies it to info and time only;
     * the name keeps its own size.
     */
    public void setTextSize(int size) {
    	mInfo.setTextSize(size);
    	mTime.setTextSize(size);
    }

    public void setChecked(boolean select) {
    	mCbox.setChecked(select);
    }
    
    public void showCheckBox(int visibility) {
    	mCbox.setVisibility(visibility);
    }
    
    public void setCheckBoxClickable(boolean clickable) {
    	mCbox.setClickable(clickable);
    }

    public void setBg(int id) {
    	mBg.setBackgroundResource(id);
    }
    
    public void showActionPopupMenu(int visibility) {
    	mVideoInfo.setVisibility(visibility);
    }
 

	public void setIconifiedTextViewActionNotifyListener(IconifiedTextViewActionNotifyListener cboxNotifyListener) {
		mCheckBoxNotifyListener = cboxNotifyListener;
	}

	public void setPupumMenuNotifyListener(PupumMenuNotifyListener pupumMenuNotifyListener) {
		mPupumMenuNotifyListener = pupumMenuNotifyListener;
	}

	class SelectCheckBoxOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			if(mCheckBoxNotifyListener != null){
				// The checkbox always reports action ID 0.
				mCheckBoxNotifyListener.actionExecuted(0, mPosition, IconifiedTextView.this);
			}
		}
	}

	class OnDownloadVideoMenuItemClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// If no listener is registered, the click does nothing.
			if(mPupumMenuNotifyListener != null){
				mPupumMenuNotifyListener.onItemClick(mPosition, IconifiedTextView.this, v);
			}
		}
	}
	
	public interface IconifiedTextViewActionNotifyListener{
		void actionExecuted(int actionID, int position, IconifiedTextView itv);
	}
	public interface PupumMenuNotifyListener{
		void onItemClick(int position, IconifiedTextView itv, View clickedView);
	}

	/**
	 * Show/Hide Icon_Sub*/
	public void showSubImg(boolean isVisable)
	{
		// findViewById returns null when the inflated layout has no view with that id, and in that
		// case this call has no effect.
		if(mIcon_Sub != null)
		{
			mIcon_Sub.setVisibility(isVisable ? VISIBLE : GONE);
		}
	}
}
