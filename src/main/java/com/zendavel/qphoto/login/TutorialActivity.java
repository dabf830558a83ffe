/*
 * Runs the swipeable introduction: a ViewPager of five picture pages with a row of dots that
 * tracks the current page and can select one. Launched with the action "aboutpage", it is a
 * read-only viewer with an up button and a feedback menu. Otherwise it hides the action bar and,
 * on the last page, swaps the skip text for a start button. The start button, the skip text and
 * the button frame share one listener. Only on the first tutorial run recorded in shared
 * preferences does that listener open the next screen before finishing, and the same flag makes
 * the back key end the process in onDestroy. Screen size and orientation are recorded in static
 * Constants fields.
 */
package com.zendavel.qphoto.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.common.boxremotesercer.BoxServerHelper;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.servermanager.SearchLocalServerList;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TutorialActivity extends ActionBarActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	public static final int REQUESTCODE_SYSTEMSETTING = 0;
	public static final int REQUESTCODE_EDITSERVER = 1;
	public static final int REQUESTCODE_SERVERSEARCH = 2;
	public static final int REQUESTCODE_ADDSERVERMANUALLY = 3;
	
	private final static int DIALOG_CONFIRM_EXIT = 0;
	private ViewPager mViewPager;
	private ImageView[] dots;

	private ViewPagerAdapter mVPAdapter;
	/**
	 * Index of the selected dot, kept in step with the pager by setCurDot and used to restore the
	 * page after an orientation change.
	 */
	private int currentIndex;
	private static final int[] pics = { R.drawable.img_p1_inroduction, R.drawable.img_p2_inroduction,
		R.drawable.img_p3_inroduction, R.drawable.img_p4_inroduction, R.drawable.img_p5_inroduction };
	SharedPreferences preferences;
	/**
	 * Holds the stored flag as read in onCreate, so the 1 written there affects only later runs.
	 */
	private int secondLaunch = 0;
	/**
	 * Set by the back key on a first run; onDestroy then calls System.exit(0).
	 */
	private boolean mSystemExit= false;
	
	/**
	 * Side length in pixels of each square tutorial image.
	 */
	private int mImageWidth=0;
	private int mImageHeight=0;
	/**
	 * True when launched with the "aboutpage" action; keeps start and skip hidden on every page.
	 */
	public boolean isFromAboutPage = false;

	Button btnStart = null;
	TextView btnSktip = null;

	private View.OnClickListener startbtnEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// On the first run the next screen is QPhotoLogin on a TAS device and
			// SearchLocalServerList otherwise; on later runs this only closes the tutorial.
			if (secondLaunch != 1){
				Intent intent = new Intent();
				if(BoxServerHelper.isTASDevice()) {
					intent.setClass(TutorialActivity.this, QPhotoLogin.class);
				}else {
					intent.setClass(TutorialActivity.this, SearchLocalServerList.class);
				}
				startActivity(intent);
			}
			finish();
		}
	};

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
		// Computed before the adapter is built because the adapter sizes every page image from it.
		mImageWidth = calcGridViewColumnWidth();
		TutkTunnelWrapper.acquireSingletonObject();
		// A diagonal of 5 inches or more counts as large, so 5.5 is large and 4.7 is normal.
		if(getScreenInch() >= 5.0){
			Constants.SCREEN_SIZE = "large";
		}else{
			Constants.SCREEN_SIZE = "normal";
		}

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// Decodes all page bitmaps now; the same width is passed for both image sides, and the
		// diagonal lets the adapter shrink text on small screens.
		mVPAdapter = new ViewPagerAdapter(TutorialActivity.this, pics, mImageWidth, mImageWidth,getScreenInch());
		mViewPager.setAdapter(mVPAdapter);
		mViewPager.setOnPageChangeListener(TutorialActivity.this);

		RelativeLayout layourStart = (RelativeLayout) findViewById(R.id.btnFrame);
		layourStart.setOnClickListener(startbtnEvent);

		btnStart = (Button)findViewById(R.id.button_Start);
		btnStart.setOnClickListener(startbtnEvent);

		btnSktip = (TextView) findViewById(R.id.jump_tutorial_text);
		btnSktip.setOnClickListener(startbtnEvent);
		
		// The null check comes first so a launch intent without an action takes the first-run
		// layout.
		if(getIntent().getAction() != null && getIntent().getAction().equals("aboutpage"))
		{
			isFromAboutPage = true;
			btnStart.setVisibility(View.GONE);
			btnSktip.setVisibility(View.GONE);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setIcon(R.drawable.ic_qphoto_actionbar);
			getSupportActionBar().setTitle(R.string.str_introduction);
		}
		else
		{
			getSupportActionBar().hide();
		}
		mSystemExit = false;

		preferences = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
		initDots();
		// Reads the flag and then writes 1 right away, so only the first tutorial run ever sees 0.
		// The flag is read here, before the screen takes input; only the write runs on this thread.
		secondLaunch = preferences.getInt("second_launch", 0);
		new Thread(new Runnable() {
			public void run() {
				preferences.edit().putInt("second_launch", 1).commit();				
			}
		}).start();
		
		// Records the starting orientation so onConfigurationChanged can tell whether a later
		// change differs; any other orientation value leaves the field as it was.
		Configuration cf = getResources().getConfiguration();
		int ori = cf.orientation ;
		if ( ori == Configuration.ORIENTATION_LANDSCAPE) {
			Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
		} else if ( ori == Configuration.ORIENTATION_PORTRAIT) {
			Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
		}
	}
	
	@Override
	  public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the pages only when the orientation differs from the recorded mode; the new
		// adapter decodes its bitmaps again and starts the pager at page 0.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (Constants.SCREEN_DISPLAY_MODE != "LANDSCAPE") {
				mImageWidth = calcGridViewColumnWidth();
				mVPAdapter = new ViewPagerAdapter(TutorialActivity.this, pics, mImageWidth, mImageWidth,getScreenInch());
				mViewPager.setAdapter(mVPAdapter);
				mViewPager.setOnPageChangeListener(TutorialActivity.this);
				// setCurDot returns early here because currentIndex is unchanged; setCurView moves
				// the new pager back to the page that was showing.
				setCurDot(currentIndex);
				setCurView(currentIndex);
			}
			Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Same rebuild as the landscape case, for portrait.
			if (Constants.SCREEN_DISPLAY_MODE != "PORTRAIT") {
				mImageWidth = calcGridViewColumnWidth();
				mVPAdapter = new ViewPagerAdapter(TutorialActivity.this, pics, mImageWidth, mImageWidth,getScreenInch());
				mViewPager.setAdapter(mVPAdapter);
				mViewPager.setOnPageChangeListener(TutorialActivity.this);
				setCurDot(currentIndex);
				setCurView(currentIndex);
			}
			Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
		}
	}
	/**
	 * Up finishes the activity, the feedback item opens a mail chooser, and any other item goes to
	 * the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.feedback:
			sendFeedbackMail();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.about_page_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Builds an email with a timestamped subject and a body listing the app version, device maker
	 * and model, and Android release; if the package lookup throws NameNotFoundException, the
	 * trace is printed and no chooser opens.
	 */
	public void sendFeedbackMail() {
		try {

			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			Log.i("Status", "Send Email");

			Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"[yyyy/MM/dd HH:mm:ss]");
			String stringDateFormat = dateFormat.format(new Date());
			String subject = "Qphoto issue report " + stringDateFormat;
			String contents = "";
			contents += "[Qphoto Version: " + pInfo.versionName + "]\n";
			contents += "[Device Information: " + Build.MANUFACTURER
					+ " " + Build.MODEL + "]\n";
			contents += "[Android version: "
					+ Build.VERSION.RELEASE + "]\n";

			sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendEmailIntent.putExtra(Intent.EXTRA_TEXT, contents);
			String[] emailTo = { "feedback@vendor.example" };
			sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);
			// The message/rfc822 type steers the chooser toward apps that handle email.
			sendEmailIntent.setType("message/rfc822");

			startActivity(Intent.createChooser(sendEmailIntent, null));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Recycles each bitmap the current adapter decoded, then empties the list so it keeps no
		// recycled bitmaps.
		for(int i=0; i<mVPAdapter.mBitmapList.size();i++)
		{
			mVPAdapter.mBitmapList.get(i).recycle();
		}
		mVPAdapter.mBitmapList.clear();
		if (mSystemExit == true)
		{
			DebugLog.log("onDestroy   System.exit(0)");
			System.exit(0);
		}
	}
	
	/**
	 * Returns the shorter screen edge in pixels, so a 1080 by 1920 screen gives 1080 in either
	 * orientation.
	 */
	private int calcGridViewColumnWidth(){
		int vWidth=0;
		int vHeight=0;
		int vColumnWidth=0;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		vWidth = dm.widthPixels;
		vHeight = dm.heightPixels;
		if (vHeight > vWidth) {
			vColumnWidth = vWidth;
		} else
			vColumnWidth = vHeight;
		return vColumnWidth;
	}
	
	/**
	 * Estimates the diagonal twice and returns the larger; the first estimate uses per-axis
	 * physical dpi, so 480 by 800 pixels at 240 dpi gives 2 and 3.33 inches, about 3.89
	 * diagonally.
	 */
	private double getScreenInch(){
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// 宽度  
		int screenWidth = dm.widthPixels; 
		// 高度  
		int screenHeight = dm.heightPixels; 
		float smallWidth = dm.widthPixels / dm.xdpi;
		float smallHeight = dm.heightPixels / dm.ydpi;
		double screenInches1 = Math.sqrt(Math.pow(smallWidth, 2) + Math.pow(smallHeight, 2));
		// The same from densityDpi: 1080/480 = 2.25 and 1920/480 = 4 give about 4.59. The
		// larger of the two estimates is returned.
		double screenInches2 = Math.sqrt(Math.pow(((double) screenWidth/dm.densityDpi), 2) + Math.pow(((double) screenHeight/dm.densityDpi), 2));
		return (screenInches1>screenInches2)?screenInches1:screenInches2;
	}
	
	/**
	 * Returns the logical density scale factor, for example 2.0 on a 320 dpi screen, not a
	 * dots-per-inch value.
	 */
	private float getScreenDpi(){
		float density = getResources().getDisplayMetrics().density;
		return density;
	}

	/**
	 * Back always closes the tutorial and, on the first run only, also marks the process to exit
	 * in onDestroy; the event still goes to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ( secondLaunch != 1 )
				mSystemExit = true;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** 
	 * 初始化小点
	 */
	private void initDots() { 
		// Expects the first pics.length children of docFrame to be ImageViews, one per page, in
		// page order.
		LinearLayout ll = (LinearLayout) findViewById(R.id.docFrame);

		dots = new ImageView[pics.length];

		// 循环取得小点图片  
		for (int i = 0; i < pics.length; i++) {
			dots[i] = (ImageView) ll.getChildAt(i);
			// An enabled dot is unselected; the selected dot is the disabled one.
			dots[i].setEnabled(true);
			dots[i].setOnClickListener(this);
			dots[i].setTag(i);// 设置位置tag，方便取出与当前位置对应  
		}

		currentIndex = 0;
		dots[currentIndex].setEnabled(false);// 选中状态  
	}

	/** 
	 * 设置当前的引导页  
	 */
	private void setCurView(int position) {
		// Ignores indexes outside the pages.
		if (position < 0 || position >= pics.length) {
			return;
		}
		mViewPager.setCurrentItem(position);
	}

	/** 
	 * 设置当前引导小点的选中  
	 */
	private void setCurDot(int positon) {
		// Ignores out-of-range pages and the already selected one, so a second call for the same
		// page does nothing.
		if (positon < 0 || positon > pics.length - 1 || currentIndex == positon) {
			return;
		}

		// currentIndex still holds the old index here, so the old dot can be re-enabled before the
		// index moves.
		dots[positon].setEnabled(false);
		dots[currentIndex].setEnabled(true);

		currentIndex = positon;
	}

	// 当滑动状态改变时调用  
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	// 当当前页面被滑动时调用  
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	// 当新的页面被选中时调用  
	@Override
	public void onPageSelected(int arg0) {
		// Keeps the dots in step with swipes; on the first-run layout, start shows only on the
		// last page, index 4 with five pictures.
		setCurDot(arg0);		
		if(!isFromAboutPage)
		{
			if (arg0 == (pics.length - 1)) {			
				btnSktip.setVisibility(View.GONE);
				btnStart.setVisibility(View.VISIBLE);
			} else {
				btnSktip.setVisibility(View.VISIBLE);
				btnStart.setVisibility(View.GONE);
			}
		}
	}

	// 实现OnClickListener接口，响应ImageView的点击事件  
	@Override
	public void onClick(View v) {
		// Each dot's tag is its page index, set in initDots; if the pager reports the change
		// through onPageSelected first, the following setCurDot returns early.
		int position = (Integer) v.getTag();
		setCurView(position);
		setCurDot(position);
	}
}
