/*
 * Runs the about screen. It builds a version line from the package info, a build-date string and
 * an alpha flag, and makes five text rows tappable. All rows share one touch listener, which
 * highlights a row while it is pressed, and one click listener, which maps the view id to the
 * activity it starts. The action bar's home item closes the screen, and its feedback item builds a
 * pre-filled email report offered through a chooser. ininLayout has to run after setContentView
 * because it finds the rows by id in that layout.
 */
package com.zendavel.qphoto.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.login.TutorialActivity;
import com.zendavel.tutkcontroller.VlinkController;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutQphoto extends ActionBarActivity{
	
	public static final String ACTION_ABOUT_PAGE = "aboutpage";
	private TextView mTextViewIntroduction=null;
	private TextView mTextViewRequirements=null;
	private TextView mTextViewDisclaimer=null;
	private TextView mTextViewAboutQnap=null;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_qphoto);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_qphoto_actionbar);
		getSupportActionBar().setTitle(R.string.aboutTitle);
		ininLayout();
		try {		
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String aboutVersion = getResources().getString(R.string.aboutVersion);
			String versionName = aboutVersion + pInfo.versionName;	
			TextView versionInfo = (TextView) findViewById(R.id.versionText);			
			// With versionName 1.2, the text is the about-version prefix, then 1.2, a dot and the
			// build-date string, with .alpha appended only when VlinkController.useAlphaSite()
			// returns true.
			versionInfo.setText(versionName + "." + getResources().getString(R.string.build_date) + (VlinkController.useAlphaSite()?".alpha":""));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds each row and attaches the shared touch and click listeners; findViewById returns null
	 * if this runs before the layout is set.
	 */
	private void ininLayout(){
		mTextViewIntroduction = (TextView) findViewById(R.id.introductionText);
		mTextViewIntroduction.setOnTouchListener(layoutTouch);
		mTextViewIntroduction.setOnClickListener(infoClickEvent);
		
		mTextViewRequirements = (TextView) findViewById(R.id.requirementText);
		mTextViewRequirements.setOnTouchListener(layoutTouch);
		mTextViewRequirements.setOnClickListener(infoClickEvent);	
		
		mTextViewDisclaimer = (TextView) findViewById(R.id.disclaimerText);
		mTextViewDisclaimer.setOnTouchListener(layoutTouch);
		mTextViewDisclaimer.setOnClickListener(infoClickEvent);
		
		mTextViewAboutQnap = (TextView) findViewById(R.id.aboutqnapText);
		mTextViewAboutQnap.setOnTouchListener(layoutTouch);
		mTextViewAboutQnap.setOnClickListener(infoClickEvent);
		
		mTextViewAboutQnap = (TextView) findViewById(R.id.licenseText);
		mTextViewAboutQnap.setOnTouchListener(layoutTouch);
		mTextViewAboutQnap.setOnClickListener(infoClickEvent);			
	}
		
	/**
	 * Paints the highlight colour on press and white again on release or on any move, so a slight
	 * drag clears the highlight.
	 */
	private View.OnTouchListener layoutTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			DebugLog.log("[Qphoto]---event: " + event);
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(getResources().getColor(R.color.about_page_text_highlight_color));
					break;
				case MotionEvent.ACTION_UP:	
				case MotionEvent.ACTION_MOVE:					
					v.setBackgroundColor(getResources().getColor(R.color.white));
					break;					
			}
			// Returning false leaves the event unconsumed, so the view's own handling still runs
			// and the click listener fires.
			return false;
		}
	};
	
	
	@Override
	protected void onResume() {		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Chooses the target activity from the clicked view's id; an id not listed here does nothing.
	 */
	private View.OnClickListener infoClickEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DebugLog.log("[Qphoto]---infoClickEvent, v.getId(): " + v.getId());
			
			switch(v.getId()){
				case R.id.introductionText:
					// The introduction row is the only one whose intent carries ACTION_ABOUT_PAGE
					// as its action.
					Intent intent = new Intent();
					intent.setAction(ACTION_ABOUT_PAGE);
					intent.setClass(AboutQphoto.this, TutorialActivity.class);
					
					startActivity(intent);
					break;
				case R.id.requirementText:					
					Intent requirementIntent = new Intent();					
					requirementIntent.setClass(AboutQphoto.this, RequirementsActivity.class);
					
					startActivity(requirementIntent);					
					break;
					
				case R.id.disclaimerText:	
					Intent disclaimerIntent = new Intent();
					disclaimerIntent.setClass(AboutQphoto.this, DisclaimerActivity.class);
					
					startActivity(disclaimerIntent);
					break;
					
				case R.id.aboutqnapText:
					Intent aboutQnapIntent = new Intent();
					aboutQnapIntent.setClass(AboutQphoto.this, AboutQnapActivity.class);
					
					startActivity(aboutQnapIntent);
					break;
					
				case R.id.licenseText:				
					Intent license = new Intent();
					license.setClass(AboutQphoto.this, LicenseActivity.class);
					
					startActivity(license);
					break;				
			}
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the home and feedback items; any other item is passed to the
		// superclass, which supplies the result.
		boolean retValue = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.feedback:
				sendFeedbackMail();
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return retValue;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Subclasses such as LicenseActivity inherit this menu along with the feedback handling.
		getMenuInflater().inflate(R.menu.about_page_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Fills the subject with a bracketed timestamp and the body with three lines: app version,
	 * manufacturer and model, and Android release.
	 */
	public void sendFeedbackMail(){		
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Log.i("Status", "Send Email");
			Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
			// SimpleDateFormat uses the device's default locale and time zone, so the timestamp
			// follows local time.
			SimpleDateFormat formatter = new SimpleDateFormat ("[yyyy/MM/dd HH:mm:ss]");
    		Date curDate = new Date(System.currentTimeMillis());
    		String stringDateFormat = formatter.format(curDate);			
			String subject = "Qphoto issue report " + stringDateFormat;			
			String body = "[Qphoto Version: " + pInfo.versionName + "]\n";
			body += "[Device Information: " + Build.MANUFACTURER + " " + Build.MODEL + "]\n";			
			body += "[Android version: " + Build.VERSION.RELEASE + "]\n";				

			sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
			String[] sendTo={"feedback@support.example"};
			sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, sendTo);

			// With the message/rfc822 type, the chooser offers apps that handle email; its title
			// argument is null.
			sendEmailIntent.setType("message/rfc822");
			startActivity(Intent.createChooser(sendEmailIntent, null));
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
