/*
 * Renders one row of a transfer list: the NAS name, target folder, file name, transferred and
 * total sizes, average speed, start time, a status string, a progress bar, and retry, pause, play
 * and remove buttons. Child views are looked up in init, which runs the first time any setter
 * finds its own view field still null. init also attaches the row click listener, a touch listener
 * that swaps the pressed background, and one click listener per button. Each show...Status method
 * applies a fixed mix of button and progress-bar visibility. Each button click reports an action
 * code, the position stored by setData and this row to the listener registered for that button,
 * and a row click goes to the selected listener.
 */
package com.zendavel.qphoto.uicomponent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.transferstatus.SelectedListener;
import com.zendavel.qphoto.transferstatus.TransferItemActionNotifyListener;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;

public class TransferListItem extends RelativeLayout {
	/**
	 * These codes are the first argument of actionExecuted, so a receiver can tell which button
	 * fired.
	 */
	public static final int		ACTION_CANCEL=1;
	public static final int		ACTION_REMOVE=2;
	public static final int		ACTION_RETRY=3;
	public static final int		ACTION_OPEN=4;
	public static final int		ACTION_PLAY=5;
	public ImageView 	itemImage;				
	private TextView	textViewNASName;
	private TextView	textViewAverageSpeed;
	private TextView	textViewFileNameInfo;
	private TextView	textViewFolderPathInfo;
	private TextView	textViewTransferSize;
	private TextView	textViewTotalSize;
	private TextView	textViewStartTime;
	private TextView	textViewItemStatus;
	private ProgressBar	progressBar;
	private FileItem	data;
	/**
	 * Set by setData and reported by every button callback, so a recycled row must be rebound
	 * through setData before its buttons are clicked.
	 */
	private int			position;
	private TransferItemActionNotifyListener 		actionNotifyListener;
	private TransferItemActionNotifyListener 		removeItemActionNotifyListener;
	private TransferItemActionNotifyListener 		retryItemActionNotifyListener;
	private TransferItemActionNotifyListener		openItemActionNotifyListener;
	private TransferItemActionNotifyListener 		pauseItemActionNotifyListener;
	private TransferItemActionNotifyListener 		playItemActionNotifyListener;
	private SelectedListener						selectedListener;
	/**
	 * The layout that last got the pressed background on ACTION_DOWN, kept so the next non-down
	 * event can restore it.
	 */
	private View previousTouchItemView;
	private int status;
	public TransferListItem(Context context) {
		super(context);
	}
	public TransferListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TransferListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// Views are looked up lazily, once the layout has been inflated into this item
	private void init() {
		// Every lookup needs the row layout to be inflated already; if a view is missing, the
		// following setText or cast call throws. Because each setter checks only its own field,
		// whichever setter runs first fills every field.
		itemImage = (ImageView) findViewById(R.id.imageView_ListItem_Icon);
		this.textViewNASName = (TextView)findViewById(R.id.textView_NASName);
		this.textViewAverageSpeed = (TextView)findViewById(R.id.textView_AverageSpeed);
		textViewFolderPathInfo = (TextView)findViewById(R.id.textView_MainInfo);
		textViewFileNameInfo = (TextView)findViewById(R.id.textView_SlaveInfo);
		this.textViewTransferSize = (TextView)findViewById(R.id.textView_TransferSize);
		// Both size labels start at the formatted value of zero bytes until setTextTransferedSize
		// and setTextTotalSize are called.
		textViewTransferSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(this.getContext(), 0L));
		this.textViewTotalSize= (TextView)findViewById(R.id.textView_TotalSize);
		textViewTotalSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(this.getContext(), 0L));
		this.textViewStartTime = (TextView)findViewById(R.id.textView_ItemStartTime);
		this.textViewItemStatus = (TextView)findViewById(R.id.textView_ItemStatus);
		// The whole row reports selection on click, while the touch listener on the inner layout
		// only changes its background.
		this.setOnClickListener(new ItemOnClickListener());
		RelativeLayout layout1 = (RelativeLayout)this.findViewById(R.id.relativeLayout_TransferListItem);
		layout1.setOnTouchListener(new ItemOnTouchListener());
		progressBar = (ProgressBar)findViewById(R.id.progressBar_Transfer);
		// Any of these four ids missing from the layout is skipped, so a layout variant can leave
		// out buttons without breaking init.
		int[] buttonIds = new int[]{R.id.imageview_Retry,R.id.imageview_Pause,R.id.imageview_Play,R.id.imageview_Remove};
		int length = buttonIds.length;
		for(int index = 0;index<length;index++) {
			View button = findViewById(buttonIds[index]);
			if(button!=null) {
				switch(buttonIds[index]) {
					case R.id.imageview_Retry:
						button.setOnClickListener(new ButtonRetryOnClickListener());
						break;
					case R.id.imageview_Remove:
						button.setOnClickListener(new BtnRemoveOnClickListener());
						break;
					case R.id.imageview_Pause:
						button.setOnClickListener(new ButtonPauseOnClickListener());
						break;
					case R.id.imageview_Play:
						button.setOnClickListener(new ButtonPlayOnClickListener());
						break;
				}
			}
		}
	}
	public void setNasName(String name) {
		if(textViewNASName==null)init();
		textViewNASName.setText(name);
	}
	public void setAverageSpeed(float bytePerSec) {
		if(textViewAverageSpeed==null)init();
		// The cast drops the fraction, so 1536.7 bytes per second is formatted as 1536 and then
		// wrapped as "(size/s)".
		textViewAverageSpeed.setText("("+QCL_FileSizeConvert.convertToStringRepresentation(this.getContext(), (long)bytePerSec)+"/s)");
	}
	public void setImage(Drawable image) {
		if(itemImage==null) {
			init();
		}
		itemImage.setImageDrawable(image);
	}
	public ImageView getItemImageView() {
		if(itemImage==null) {
			init();
		}
		return itemImage;
	}
	public void setFileName(String filename){
		if(textViewFileNameInfo==null)init();
		this.textViewFileNameInfo.setText(filename);
	}
	public void showProgress(boolean v) {
		if(progressBar==null)init();
		// The hidden bar uses INVISIBLE rather than GONE, so it keeps its space and the row does
		// not reflow, unlike the buttons, which use GONE.
		if(v) {
			progressBar.setVisibility(View.VISIBLE);
		}else {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setProgress(int progress) {
		if(progressBar==null)init();
		// The value is measured against the bar's maximum, which is the layout's setting or 100 by
		// default.
		progressBar.setProgress(progress);
	}
	public void setTextTransferedSize(long size) {
		if(textViewTransferSize==null) init();
		textViewTransferSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), size));
	}
	public void setTextTotalSize(long size) {
		if(textViewTotalSize==null) init();
		textViewTotalSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), size));
	}
	public void setTextStartTime(String date) {
		if(textViewStartTime==null) init();
		textViewStartTime.setText(date);	
	}
	public void setTextTargetPath(String path) {
		if(textViewFolderPathInfo==null)init();
		textViewFolderPathInfo.setText(path);
	}
	public void setTextStatus(int statusRes) {
		if(textViewItemStatus==null)init();
		// statusRes is a string resource id, and TextView.setText(int) resolves it to text.
		textViewItemStatus.setText(statusRes);
	}
	/**
	 * Hides play, pause, retry, remove and the progress bar.
	 */
	public void showDefaultButtonStatus() {
		this.showPlayButton(false);
		this.showPauseButton(false);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(false);
		this.showProgress(false);
	}
	/**
	 * Waiting differs from the transferring state below only in keeping the progress bar hidden.
	 */
	public void showWaitingStatus() {
		this.showPlayButton(false);
		this.showPauseButton(true);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(false);
	}
	public void showTransferringStatus() {
		this.showPlayButton(false);
		this.showPauseButton(true);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(true);
	}
	public void showUploadSuccessStatus() {
		this.showPlayButton(false);
		this.showPauseButton(false);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(false);
	}
	public void showDownloadSuccessStatus() {
		this.showPlayButton(false);
		this.showPauseButton(false);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(false);
	}
	/**
	 * The paused, stopped, skipped and Wi-Fi-only failure states all show the same set: play and
	 * remove, with no progress bar.
	 */
	public void showTransferPausedStatus() {
		this.showPlayButton(true);
		this.showPauseButton(false);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(false);
	}
	public void showTransferStoppedStatus() {
		this.showPlayButton(true);
		this.showPauseButton(false);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(false);
	}
	
	public void showTransferSkippedStatus() {
		this.showPlayButton(true);
		this.showPauseButton(false);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(false);
	}
	/**
	 * A failed transfer shows pause, retry and remove together.
	 */
	public void showTransferFailedStatus() {
		this.showPlayButton(false);
		this.showPauseButton(true);
		this.showOpenButton(false);
		this.showRetryButton(true);
		this.showRemoveButton(true);
		this.showProgress(false);
	}
	public void showTransferFailedWifiOnlyStatus() {
		this.showPlayButton(true);
		this.showPauseButton(false);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(false);
	}
	/**
	 * These helpers look up the button on every call instead of using cached fields, so they work
	 * before init has run, and a button absent from the layout is ignored.
	 */
	public void showPauseButton(boolean v) {
		View playbtn = findViewById(R.id.imageview_Pause);
		if(playbtn!=null)playbtn.setVisibility(v?View.VISIBLE:View.GONE);
	}
	public void showPlayButton(boolean v) {
		View playbtn = findViewById(R.id.imageview_Play);
		if(playbtn!=null)playbtn.setVisibility(v?View.VISIBLE:View.GONE);
	}
	public void showRetryButton(boolean v) {
		View retrybtn = findViewById(R.id.imageview_Retry);
		if(retrybtn!=null)retrybtn.setVisibility(v?View.VISIBLE:View.GONE);
	}
	public void showOpenButton(boolean v) {
	}
	public void showRemoveButton(boolean v) {
		View removebtn = findViewById(R.id.imageview_Remove);
		if(removebtn!=null)removebtn.setVisibility(v?View.VISIBLE:View.GONE);
	}
	/**
	 * Calling init here makes sure the button listeners are attached even if the row is only ever
	 * given data, before a click can report position.
	 */
	public void setData(FileItem data,int position,int status) {
		if(this.textViewFolderPathInfo==null)init();
		this.data = data;
		this.position = position;
	}
	public FileItem getData() {
		return this.data;
	}
	public int getPosition() {
		return this.position;
	}
	/**
	 * Each button has its own listener slot, and the generic action listener set here is separate.
	 * A null slot makes that button's click do nothing.
	 */
	public void setTransferItemActionNotifyListener(TransferItemActionNotifyListener listener) {
		this.actionNotifyListener = listener;
	}
	public void setTransferItemRemoveActionNotifyListener(TransferItemActionNotifyListener listener) {
		this.removeItemActionNotifyListener = listener;
	}
	public void setTransferItemRetryActionNotifyListener(TransferItemActionNotifyListener listener) {
		this.retryItemActionNotifyListener = listener;
	}
	public void setTransferItemOpenActionNotifyListener(TransferItemActionNotifyListener listener) {
		this.openItemActionNotifyListener = listener;
	}
	public void setTransferItemPauseActionNotifyListener(TransferItemActionNotifyListener listener) {
		this.pauseItemActionNotifyListener = listener;
	}
	
	public void setTransferItemPlayActionNotifyListener(TransferItemActionNotifyListener listener) {
		this.playItemActionNotifyListener = listener;
	}
	class BtnRemoveOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// position is whatever the last setData stored, not looked up at click time.
			if(removeItemActionNotifyListener!=null)removeItemActionNotifyListener.actionExecuted(ACTION_REMOVE, position,TransferListItem.this);
		}
	}
	
	class ButtonRetryOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if(retryItemActionNotifyListener!=null)retryItemActionNotifyListener.actionExecuted(ACTION_RETRY, position,TransferListItem.this);
		}
	}
	class ButtonPauseOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if(pauseItemActionNotifyListener!=null)pauseItemActionNotifyListener.actionExecuted(ACTION_CANCEL, position,TransferListItem.this);
		}
	}
	class ButtonPlayOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if(playItemActionNotifyListener!=null)playItemActionNotifyListener.actionExecuted(ACTION_PLAY, position,TransferListItem.this);
		}
	}
	class ButtonOpenOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {			
			if(openItemActionNotifyListener!=null)openItemActionNotifyListener.actionExecuted(ACTION_OPEN, position,TransferListItem.this);
		}
	}
	public void setSelectedListener(SelectedListener listener) {
		this.selectedListener = listener;
	}
	class ItemOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The listener gets the row itself, so it can read getData and getPosition.
			if(selectedListener!=null)selectedListener.notifyItemSelected(TransferListItem.this);
			
		}
	}
	
	// Shows the pressed background on touch down and restores the normal one afterwards
	class ItemOnTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_DOWN shows the pressed look. Every other action, including MOVE, UP and
			// CANCEL, restores the normal background.
			if(event.getAction()==MotionEvent.ACTION_DOWN){	
				
				// setBackground exists only from API 16, so older releases fall back to
				// setBackgroundDrawable.
				if(Build.VERSION.SDK_INT>=16) {
					((RelativeLayout)v.findViewById(R.id.relativeLayout_TransferListItem)).setBackground(getResources().getDrawable(R.drawable.transferItemBackgroundColor_press));
				} else {
					((RelativeLayout)v.findViewById(R.id.relativeLayout_TransferListItem)).setBackgroundDrawable(getResources().getDrawable(R.drawable.transferItemBackgroundColor_press));
				}
				// Kept so a later event can restore this view even if it arrives for a different
				// touch.
				previousTouchItemView = v.findViewById(R.id.relativeLayout_TransferListItem);
				
				
			}else{
				// The remembered view is restored first, then the layout of the view that got this
				// event, which covers both when they differ.
				if(previousTouchItemView!=null) {
					if(Build.VERSION.SDK_INT>=16) {
						previousTouchItemView.setBackground(getResources().getDrawable(R.drawable.transferItemBackgroundColor));	
					} else {
						previousTouchItemView.setBackgroundDrawable(getResources().getDrawable(R.drawable.transferItemBackgroundColor));	
					}
				}
				if(Build.VERSION.SDK_INT>=16) {
					((RelativeLayout)v.findViewById(R.id.relativeLayout_TransferListItem)).setBackground(getResources().getDrawable(R.drawable.transferItemBackgroundColor));
				} else {
					((RelativeLayout)v.findViewById(R.id.relativeLayout_TransferListItem)).setBackgroundDrawable(getResources().getDrawable(R.drawable.transferItemBackgroundColor));
				}
			}
			// Returning false leaves the event unconsumed, so the layout's normal touch and click
			// handling still runs.
			return false;
		}  		
	}
	
}
