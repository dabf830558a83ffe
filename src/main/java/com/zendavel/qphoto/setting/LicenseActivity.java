/*
 * Shows the open-source licence screen: a heading formatted with the app name, then seven rows
 * that each pair a library name with a tappable licence link. Because it extends AboutQphoto, the
 * parent's onCreate runs first, inflates the about layout and wires its rows, and then this layout
 * replaces it. The options menu and feedback mail come from the parent, with the media route item
 * hidden.
 */
package com.zendavel.qphoto.setting;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zendavel.qphoto.R;

public class LicenseActivity extends AboutQphoto {
	public static final String APACHE20_LINK = "http://www.apache.org/licenses/LICENSE-2.0.html";
	public static final String BSD_LINK = "http://opensource.org/licenses/BSD-2-Clause";
	public static final String LGPL_LINK = "http://www.gnu.org/licenses/lgpl-2.1.txt";
	public static final String MIT_LINK = "http://opensource.org/licenses/mit-license.php";
	private TextView mTextLicense1=null;
	private TextView mTextLicense2=null;
	private TextView mTextLicense3=null;
	private TextView mTextLicense4=null;
	private TextView mTextLicense5=null;
	private TextView mTextLicense6=null;
	private TextView mTextLicense7=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_license);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.license);
		initUI();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//always hide the media route menu item
		MenuItem menuItem = menu.findItem(R.id.media_route_menu_item);
		// findItem returns null when the inflated menu has no such item, so this check avoids a
		// NullPointerException.
		if(menuItem != null)
			menuItem.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}
	
	private void initUI() {		
		// The license_content string is used as a format pattern, and the app name fills its
		// placeholder.
		String contentTextTitle = String.format(getResources().getString(R.string.license_content), getResources().getString(R.string.app_name));
		TextView textLicense = (TextView)findViewById(R.id.contentText);
		textLicense.setText(contentTextTitle);
		mTextLicense1 = (TextView)findViewById(R.id.contentText1);		
		setHyberLink(R.string.oi_file_manager,R.string.apache2, APACHE20_LINK, mTextLicense1);		
		
		mTextLicense2 = (TextView)findViewById(R.id.contentText2);		
		setHyberLink(R.string.clink210,R.string.bsd, BSD_LINK, mTextLicense2);

		mTextLicense3 = (TextView)findViewById(R.id.contentText3);		
		setHyberLink(R.string.commonscodec15,R.string.apache2, APACHE20_LINK, mTextLicense3);
		
		mTextLicense4 = (TextView)findViewById(R.id.contentText4);		
		setHyberLink(R.string.commonsio14,R.string.apache2, APACHE20_LINK, mTextLicense4);
		
		mTextLicense5 = (TextView)findViewById(R.id.contentText5);		
		setHyberLink(R.string.microlog4android,R.string.apache2, APACHE20_LINK, mTextLicense5);

		mTextLicense6 = (TextView)findViewById(R.id.contentText6);		
		setHyberLink(R.string.universal_image_loader_library,R.string.apache2, APACHE20_LINK, mTextLicense6);
		
		mTextLicense7 = (TextView)findViewById(R.id.contentText7);		
		setHyberLink(R.string.libvlc,R.string.lgpl21, LGPL_LINK, mTextLicense7);
	}

	/**
	 * Joins the library name and licence text into one string, but links only the licence part.
	 * For example, a 4-character name followed by a 10-character licence text puts the URLSpan
	 * over characters 4 to 14. Without LinkMovementMethod the span would be drawn but taps would
	 * not open the link. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the
	 * link.
	 */
	private void setHyberLink(int nameId, int linkId, String licenseLink, TextView textviewLicense) {
		String textName = getResources().getString(nameId);
		String textLicense = getResources().getString(linkId);
		String allText = textName + textLicense;
		SpannableString sp = new SpannableString(allText);
		sp.setSpan(new URLSpan(licenseLink), textName.length(), allText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textviewLicense.setText(sp);
		textviewLicense.setMovementMethod(LinkMovementMethod.getInstance());		
	}
}
