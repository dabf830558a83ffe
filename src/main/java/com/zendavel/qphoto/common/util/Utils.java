/*
 * Static helpers for an Android photo and video browser. They format dates, sizes and durations,
 * check and encode strings, and parse XML with DOM. They also download files and open GET
 * connections for a server session, pick local folders for camera, download and temp files, and
 * convert media entries into FileItem or XMLFileItem objects. Several methods share static state:
 * toMediaList and clearMediaList fill and empty the lists in Constants, addGPSData appends to its
 * GPS list, and getCurrentFolderPath reads what setCurrentFolderPath stored. Many methods report
 * failure by returning null, "", false or 0 rather than throwing.
 */
package com.zendavel.qphoto.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.zendavel.qdk.qtshttpapi.photostation.XMLFileItem;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.component.FileItem;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Utils {

	public static final String DATE_FORMAT_1 = "yyyy-MM-dd";
	public static final String DATE_FORMAT_2 = "yyyy/MM/dd";
	/**
	 * Thirty seconds, expressed in milliseconds.
	 */
	public static final int TIMEOUT = 30 * 1000;
	public static final int COUNT_ONE_PAGE = 99;
	public static final int COUNT_ONE_PAGE_PRELOAD = 9;
	public static final int VIDEO_HD_VALUE = 720; //720p
	private static final String RANDOM_TEMPLATE_NUMERNIC = "1234567890";
	/**
	 * Shared folder path kept by reference; set through setCurrentFolderPath and read by both
	 * getCurrentFolderPath methods.
	 */
	private static LinkedList<String> currentFolderPath;
	
	public static Date getDate() {
		return Calendar.getInstance().getTime();
	}

	public static int countChar(String chk, char t) {
		// Counts by removing every occurrence and comparing lengths; e.g. "a/b/c" with '/' leaves
		// "abc", so 5 - 3 = 2.
		String temp = chk.replace(String.valueOf(t), "");
		return chk.length() - temp.length();
	}

	public static String getTodayStringInFormat(String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.format(Calendar.getInstance().getTime());
	}
	

	/**
	 * Sizes of zero or below print as "0" with no unit.
	 */
	public static String readableFileSize(long size) {
		if (size <= 0)
			return "0";
		
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// The unit index is the whole part of log base 1024 of the size. For 1536, log1024 is
		// about 1.06, giving 1, so 1536 / 1024 prints as "1.5 KB"; 1023 gives index 0 and prints
		// "1,023 B".
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	public static String convertTime(long timestamp) {
		// The timestamp is taken as seconds and scaled to milliseconds; formatting uses the
		// device's default time zone, as in the two methods below.
		Date parsed = new Date( timestamp * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
		return sdf.format(parsed).toString();
	}

	public static String convertTimeToDate(long timestamp) {
		Date parsed = new Date( timestamp * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(parsed).toString();
	}	

	public static String convertTimeOfDay(long timestamp) {
		Date parsed = new Date( timestamp * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(parsed).toString();
	}	
	
	public static Date stringToDate(String theTime, String format) {
		Date d = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			// Returns null when the text does not match the format, because the ParseException is
			// swallowed.
			d = sdf.parse(theTime);
		} catch (ParseException e) {
		}

		return d;
	}

	public static String toFormatTime(Date inTime, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(inTime);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isStringEmpty(String inputString) {
		// Trims before comparing, so whitespace-only input counts as empty; the literal "null" is
		// matched case-sensitively here, unlike avoidNullString below.
		if (inputString == null || "".equals(inputString.trim()) || "null".equals(inputString.trim())) {
			return true;
		} else {
			return false;
		}
	}

	public static String avoidNullString(String inputString, String newString) {
		if (inputString == null) {
			return newString;
		} else if ("null".equals(inputString.toLowerCase().trim())) {
			return newString;
		} else if ("".equals(inputString.trim())) {
			return newString;
		} else {
			return inputString;
		}
	}

	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	public static String noCRLF(String inputString) {
		// replaceAll treats the separator as a regular expression; on Android the property is
		// "\n", so each newline is dropped.
		return inputString.replaceAll(getLineSeparator(), "");
	}

	public static String toMD5String(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the same text can hash differently
			// under another charset.
			md.update(str.getBytes());
			// The signum of 1 keeps the digest positive, and %032x left-pads with zeros so the
			// result is always 32 hex digits even when the digest starts with zero bytes.
			return String.format("%032x", new BigInteger(1, md.digest()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return "";
	}

	public static String toBase64String(String str) {
		Base64 encoder = new Base64();
		String encodeString = "";
		try {

			byte[] encodeBytes = str.getBytes("UTF-8");

			encodeBytes = encoder.encode(encodeBytes);
			encodeString = new String(encodeBytes);

		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("Error on toBase64String, " + e.toString());
		} finally {
			// Returning from finally means any failure yields the initial "" instead of
			// propagating.
			return encodeString;
		}
	}

	public static String getRandomNo() {
		Random rnd = new Random();
		// Produces six characters drawn from the digits, so leading zeros are possible, e.g.
		// "048213".
		return generateString(rnd, RANDOM_TEMPLATE_NUMERNIC, 6);
	}

	public static String generateString(Random rng, String characters, int length) {
		char[] text = new char[length];
		for (int i = 0; i < length; i++) {
			// Each position is picked independently, so characters may repeat.
			text[i] = characters.charAt(rng.nextInt(characters.length()));
		}
		return new String(text);
	}

	public static void toMediaList(ArrayList<QCL_MediaEntry> entries) {
		// Both shared lists are emptied first, so each call replaces the previous listing rather
		// than appending to it.
		clearMediaList();
		int countPhoto = -1;
		QCL_MediaEntry item;
		for (int i = 0; i < entries.size(); i++) {
			item = entries.get(i);
			if ("video".equals(item.getMediaType()) || "photo".equals(item.getMediaType())) {
				// Positions count only photos and videos. For [folder, photo, video] the photo
				// gets 0, the video 1, and the folder goes to FOLDER_LIST with no position set.
				countPhoto++;
				// setPos is applied to a newly built entry, not the caller's object.
				item = new QCL_MediaEntry(item);
				item.setPos(countPhoto);
				Constants.MEDIA_LIST.add(item);
			} else {
				item = new QCL_MediaEntry(item);
				Constants.FOLDER_LIST.add(item);
			}
		}
	}

	/**
	 * Takes a duration in whole seconds as text and returns "mm:ss", or "hh:mm:ss" when there is
	 * at least one hour; empty input is returned unchanged.
	 */
	public static String convertDuration(String durationTime) {
		if (durationTime.isEmpty()) {
			return durationTime;
		}
		// Non-numeric text makes Integer.valueOf throw NumberFormatException.
		long tempduring = Integer.valueOf(durationTime);
		if (tempduring < 0) {
			tempduring = 0;
		}
		long h = 0;
		long min = 0;
		long sec = 0;
		if (tempduring >= 3600) {
			h = (tempduring / 3600);
		}
		// Example: 3725 gives h = 1, leaving 125, so min = 2 and sec = 5; the result is
		// "01:02:05". For 65 it is "01:05".
		tempduring -= (h * 3600);
		min = (tempduring % 3600) / 60;
		if (min < 0) {
			min = 0;
		}
		if (h < 0) {
			h = 0;
		}

		sec = tempduring - (min * 60);
		if (sec < 0) {
			sec = 0;
		}
		String ret = "";
		String secStr = "";
		if (sec < 10) {
			secStr += "0" + String.valueOf(sec);
		} else {
			secStr += String.valueOf(sec);
		}

		if (min < 10) {
			ret += "0" + String.valueOf(min) + ":" + secStr;
		} else {
			ret += String.valueOf(min) + ":" + secStr;
		}

		if (h > 0) {
			// Hours are zero-padded only below 10, so 100 hours prints as "100:...".
			ret = (h < 10 ? "0" : "") + h + ":" + ret;
		}

		return ret;
	}

	public static String getUploadStatus(Context context, int status) {
		String ret = "";
		// Status codes map to text: 101 to txtUpload00, 102 to txtUpload01, 1 to txtUpload02, and
		// any other value to txtUpload03.
		switch (status) {
		case 101:
			ret = context.getString(R.string.txtUpload00);
			break;
		case 1:
			ret = context.getString(R.string.txtUpload02);
			break;
		case 102:
			ret =  context.getString(R.string.txtUpload01);
			break;
		default:
			ret = context.getString(R.string.txtUpload03);
			break;
		}
		return ret;
	}	
	
	public static int parseStringToIntegerForGeoPoint(String valueString) {
		int returnValue;
		try {
			double doubleValue = Double.parseDouble(valueString);
			// Scales degrees to integer micro-degrees, so "25.033" becomes 25033000; null or
			// unparsable text yields 0.
			returnValue = (int) (doubleValue * 1E6);
		} catch (Exception e) {
			returnValue = 0;
		}

		return returnValue;
	}

	public static String getCameraFolder(Context context) {

		// The public DCIM path, when non-empty, is returned as is without a trailing slash; the
		// fallback paths below end with "/".
		String isExternalDCIMPathWriteable = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
		
		// Use the public DCIM directory when its path is available
		if(isExternalDCIMPathWriteable != null && !isExternalDCIMPathWriteable.isEmpty()){
			return isExternalDCIMPathWriteable;
		}else{
		
			boolean photoFolder = false;
			String[] columns = {
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.ImageColumns.DATE_MODIFIED
	
			};
	
			String selection;
	
			Cursor cursor = null;
			try {
				// SQLite LIKE is case-insensitive for ASCII, so this matches "DCIM" or "dcim"
				// anywhere in the stored file path.
				selection = MediaStore.Images.Media.DATA + " LIKE '%dcim%'";
	
				cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, null, MediaStore.Images.ImageColumns._ID);
				if (cursor != null) {
					int countPhoto = cursor.getCount();
					cursor.moveToFirst();
					photoFolder = false;
					// Keeps the parent directory, with trailing slash, of the first image whose
					// directory contains uppercase "DCIM". If none matches, the last row's
					// directory is left in the variable.
					for (int i = 0; !photoFolder && i < countPhoto; i++) {
						photoFolder = true;
						isExternalDCIMPathWriteable = cursor.getString(1);
						isExternalDCIMPathWriteable = isExternalDCIMPathWriteable.substring(0, isExternalDCIMPathWriteable.lastIndexOf('/') + 1);
						if (isExternalDCIMPathWriteable.indexOf("DCIM") == -1) {
							photoFolder = false;
						}
						cursor.moveToNext();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
	
			DebugLog.log("getCameraFolder Current Write Path parse from Media.EXTERNAL_CONTENT_URI: " + isExternalDCIMPathWriteable);
	
			// When the found directory is not writable and external storage is mounted read-write,
			// the public DCIM directory plus "/" is used instead. It is returned even if still not
			// writable; that case is only logged.
			boolean canWrite = QCL_StorageHelper.canWrite(isExternalDCIMPathWriteable);
			if (!canWrite) {
				boolean mExternalStorageAvailable = false;
				boolean mExternalStorageReadOnly = false;
				mExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				mExternalStorageReadOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
	
				if (mExternalStorageAvailable && !mExternalStorageReadOnly) {
					// use sdcard
					File DCIM = Environment.getExternalStorageDirectory();
					File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
					if (DCIM != null) {
						DebugLog.log("getCameraFolder getExternalStorageDirectory():  " + DCIM.toString());
					}
					if (dcim != null) {
						DebugLog.log("getCameraFolder getExternalStoragePublicDirectory(DCIM):  " + dcim.toString());
						isExternalDCIMPathWriteable = dcim.toString() + "/";
					}
				}
	
				canWrite = QCL_StorageHelper.canWrite(isExternalDCIMPathWriteable);
				if (!canWrite) {
					DebugLog.log("getCameraFolder isExternalDCIMPathWriteable = false");
				}
	
			}
	
			DebugLog.log("getCameraFolder Current Write Path: " + isExternalDCIMPathWriteable);
	
			return isExternalDCIMPathWriteable;
		}
	}
	
	public static String getDownloadFolder(Context context) {
		String onlyPathTest = QBW_ChooseFolderWithPermission.getDownloadPath(context, null);
		DebugLog.log("Only Path: "+onlyPathTest);
		return onlyPathTest;
	}
	
	public static String getDownloadTempFolder(Context context) {
		
		// Uses the app's external cache directory plus a fixed tmp subfolder; the returned path
		// ends with "/".
		String onlyPathTest = context.getExternalCacheDir().getPath()+"/Qphoto/tmp/";
		// For a path ending in "/", FilenameUtils.getFullPath keeps the whole path, so the tmp
		// folder itself is created when missing.
		QCL_File downloadFile = new QCL_File(context, FilenameUtils.getFullPath(onlyPathTest));
		if(!downloadFile.exists()) {
	        downloadFile.mkdirs();
	    }
		
		DebugLog.log("Only Path: "+onlyPathTest);
		
		return onlyPathTest;
	}
	
	public static String getFBFolder(Context context) {
		File sdCard = Environment.getExternalStorageDirectory();
		// Creates the folder under the external storage root when absent; the returned absolute
		// path gets a trailing "/".
		File dir = new File(sdCard,"/Qphoto/FBfolder/");
		if(!dir.exists()) {
	        dir.mkdirs();
	    }
		DebugLog.log("getFBFolder Path: " + dir.getAbsolutePath());
		return dir.getAbsolutePath() + "/";
	}

	public static boolean checkDownloadStatus(Context context, boolean isSlideShowActivity) {
		// Only the network check decides the result. When it fails, a toast is shown and false is
		// returned; the slideshow flag does not change the outcome.
		if (!QCL_NetworkCheck.networkIsAvailable(context)) {
			Toast.makeText(context, R.string.noNetwork, Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	public static void showAlertDialog(Context context, String title, String optionString, String btnString) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(optionString);
		// The listener does nothing; AlertDialog dismisses itself when the neutral button is
		// pressed.
		builder.setNeutralButton(btnString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	public static boolean saveFileIntoCameraRoll(String fileLink, String filePath) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		String apiURL = fileLink;
		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			// Allows 5 seconds to connect and 180 seconds between reads, since the body may be a
			// large file.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 180000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);

			httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);

			((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials("", ""));

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("Connection", "close"));
			nameValuePairs.add(new BasicNameValuePair("Accept", "image/jpeg"));
			nameValuePairs.add(new BasicNameValuePair("Authorization", "Basic"));

			HttpPost httpPost = new HttpPost(apiURL);
			// The three pairs are sent as a URL-encoded form body of the POST.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			bis = new BufferedInputStream(httpResponse.getEntity().getContent());
			int index = 0;
			// The file at filePath is created or overwritten. The body is then copied one byte at
			// a time through the buffered streams.
			bos = new BufferedOutputStream(new FileOutputStream(new File(filePath)));
			while ((index = bis.read()) != -1) {
				bos.write(index);
			}
			bos.flush();
			// True is returned only after the full body is written and flushed. Any exception
			// yields false, and a partial file may stay on disk.
			return true;
		} catch (Exception e) {
			DebugLog.log("Error on saveFileIntoCameraRoll: [" + fileLink + "], " + e.toString());
			return false;

		} finally {
			try {
				if (bos != null) bos.close();
			} catch (Exception e) {
			}
			try {
				if (bis != null) bis.close();
			} catch (Exception e) {
			}
		}

	}

	public static HttpURLConnection getAndGetConnection(String link, QCL_Session session) throws IOException {
		HttpURLConnection con;

		if (session.getSSL().equals("http://")) {
			con = (HttpURLConnection) (new URL(link).openConnection());
		} else {
			
			con = (HttpsURLConnection) (new URL(link).openConnection());
			// The HTTPS connection is configured from the server's unique ID and its
			// certificate-pass flag before any request settings are applied.
			CommonResource.setConnectionInfo((HttpsURLConnection)con, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass() ,null);
		}
		
		con.setDoInput(true);
		con.setDoOutput(false);
		con.setUseCaches(false);
		con.setRequestMethod("GET");
		
		// Login methods 5 and 6 get a longer timeout
		if(session.getLoginMethod() != 5 && session.getLoginMethod() != 6)
		{
			con.setReadTimeout(60000);
			con.setConnectTimeout(60000);
		} else
		{
			con.setReadTimeout(120000);
			con.setConnectTimeout(120000);
		}
		

		// The connection is already open on return; the caller reads the response and must
		// disconnect it.
		con.connect();

		return con;
	}

	public static void clearMediaList() {
		Constants.MEDIA_LIST.clear();
		Constants.FOLDER_LIST.clear();
	}

	/**
	 * Returns null when the text cannot be parsed; the error is printed and logged.
	 */
	public static Document getDomElementByXML(String xml) {
		DocumentBuilder builder;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// If the parser does not support these features, the exception is ignored and parsing
			// goes on with default settings.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		Document doc = null;
		try {
			builder = factory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));

			doc = builder.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("Error on getDomElementByXML, " + e.toString());
		} finally {
			return doc;
		}
	}

	/**
	 * Searches all descendants and returns the full text of the first element with the tag,
	 * including nested text; returns "" when no element has it.
	 */
	public static String getValue(Element item, String str) {
		NodeList n = item.getElementsByTagName(str);
		if (n == null || n.getLength() == 0) {
			DebugLog.log("Node is null !");
			return "";
		}

		return n.item(0).getTextContent();
	}

	/**
	 * Only direct children are checked, and the first TEXT_NODE wins. CDATA sections have a
	 * different node type and are skipped, and "" is returned for null or when no text child
	 * exists.
	 */
	public static String getElementValue(Node elem) {
		Node kid;
		if (elem != null) {
			if (elem.hasChildNodes()) {
				for (kid = elem.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
					if (kid.getNodeType() == Node.TEXT_NODE) {
						return kid.getNodeValue();
					}
				}
			}
		}
		return "";
	}

	/**
	 * Expects the tag to be present with at least one child; the first child's node value is
	 * returned, which is null for element nodes.
	 */
	public static String getTagValue(String sTag, Element eElement) {
		NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
		Node nValue = nlList.item(0);
		return nValue.getNodeValue();
	}

	public static Bitmap getScaledBMP(File f) {
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the image dimensions and allocates no pixels.
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(fis, null, o);
			} finally {
				fis.close();
			}

			// Find the scale value
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Halves the size while both halves stay at least 100. A 1600x1200 image steps to
			// 800x600, 400x300 and 200x150; the next halving would give 75 rows, so scale is 8.
			while (true) {
				if (width_tmp / 2 < 100 || height_tmp / 2 < 100) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inPurgeable = true;
			o2.inInputShareable = true;
			o2.inSampleSize = scale;

			// A new stream is opened because the first one was consumed by the bounds pass.
			fis = new FileInputStream(f);
			try {
				b = BitmapFactory.decodeStream(fis, null, o2);
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns null if the file cannot be opened or read.
		return b;
	}

	public static void cleanSlideshowInfo() {
		// -1 marks both slideshow positions as unset.
		Constants.CURRNETPAGE = -1;
		Constants.CURRNETDISPLAYIDX = -1;
	}

	public static String replaceBlank(String str) {
		if (str.contains("+")){
			// Turns every "+" into "%20", e.g. "a+b" becomes "a%20b"; a literal plus is replaced
			// too.
			return str.replace("+", "%20");
		}		
		return str;
	}

	public static String removeExtention(String str) {
		if (str.length() >0) {
			// 46 is the character code of '.'. A dot at index 0 (".hidden") or at the end
			// ("name.") leaves the string unchanged, while "a.b.jpg" becomes "a.b".
			int dot = str.lastIndexOf(46);
			if (dot >0&& dot <(str.length() -1)) {
				str =str.substring(0, dot);
			}
		}
		return str;
	}
	public static void setCurrentFolderPath(LinkedList<String> folderPath){
		// The list is stored by reference, so later changes by the caller show up here.
		currentFolderPath = folderPath;
	}
	
	public static LinkedList<String> getCurrentFolderPathList(){
		// Returns a new list filled from the stored one, so callers cannot change the shared path
		// through it; it is empty when nothing has been set.
		LinkedList<String> folderPath = new LinkedList<String>();
		folderPath.clear();
		
		if (currentFolderPath == null) {
			return folderPath;
		}
		
		for(String name: currentFolderPath){
			folderPath.add(name);
		}
		
		return folderPath;
	}
	
	public static String getCurrentFolderPath(){
		// Joins the names with no separator, so ["a/", "b/"] gives "a/b/". setCurrentFolderPath
		// must have been called with a non-null list first.
		String folderPath = "";
		for(String name: currentFolderPath){
			folderPath = folderPath+name;
		}
		
		return folderPath;
	}
	
	public static FileItem toFileItem(QCL_MediaEntry mediaItem){
		FileItem fileItem = new FileItem();
		fileItem.setName(mediaItem.getFileName());
		fileItem.setConvertFileExist(false);
		String extension = "";
		// The extension is the text after the last dot, or "" when there is none.
		if (mediaItem.getFileName().lastIndexOf(".")>=0) {
			extension = mediaItem.getFileName()
					.substring(mediaItem.getFileName().lastIndexOf(".") + 1);
		}
		fileItem.setExtention(extension);
		fileItem.setHasSubFolder(false);
		String prefix = "/";
		// With prefix "Photos/trip/" and name "a.jpg", the original path is "/Photos/trip/" and
		// the path is "/Photos/trip/a.jpg"; the prefix is assumed to end with "/".
		prefix += mediaItem.getPrefix();
		fileItem.setOriginalPath(prefix);
		prefix += mediaItem.getFileName();
		fileItem.setPath(prefix);
		// Only the media type "photo" maps to "image"; every other type, folders included, becomes
		// "video".
		if ("photo".equals(mediaItem.getMediaType())){
			fileItem.setType("image");
		} else{
			fileItem.setType("video");
		}
		fileItem.setSize(mediaItem.getFileSize());
		fileItem.setFileId(mediaItem.getId());
		fileItem.setImageUrl(mediaItem.getImageUrl());
		fileItem.setImageloader_FileID(mediaItem.getImageloader_FileID());
		fileItem.setUserPolicy(SystemConfig.NOW_SELECT_POLICY);
		
		return fileItem;
	}

	public static String changeVideoFileName(String fileName){
		String[] s = new String[] { ".mp4", ".mkv", ".avi" };
		// Suffixes are tried in order and only the first one found is replaced, case-sensitively.
		// String.replace changes every occurrence of it, e.g. "clip.mp4" becomes "clip.JPG".
		for (int i = 0; i < s.length; i++) {
			if (fileName.contains(s[i])) {
				fileName=fileName.replace(s[i], ".JPG");
				break;
			}
		}	
		return fileName;
	}	
	
	public static void addGPSData(String latitude, String longitude, boolean isRefreshMap) {
		QCL_MediaEntry item = new QCL_MediaEntry();
		// Both values must be non-null, non-empty, and not a single space; otherwise nothing is
		// added, and the list is not cleared even when a refresh is requested.
		if (latitude != null && !latitude.equals("") && !latitude.equals(" ") && longitude != null && !longitude.equals("") && !longitude.equals(" ")) {
			item.setLatitude(latitude);
			item.setLongitude(longitude);
			if (isRefreshMap) {
				// A refresh clears the shared list first, so the new point replaces the old ones.
				Constants.GPSINFO_LIST.clear();
			}
			Constants.GPSINFO_LIST.add(item);
		}
	}
	
	public static String getSelectMenuString(Context context, int type) {
		String tmpString = "";
		if (context!=null && context.getResources()!=null){
			String[] arrays = context.getResources().getStringArray(R.array.nas_menu_arrays);
			// Types within the array index into it; beyond it, only 14 and 16 have dedicated
			// strings and any other type yields "".
			if (type<arrays.length) {
				tmpString = arrays[type];
			} else if (type == 14) {
				tmpString = context.getResources().getString(R.string.menu_download_folder);
			}else if (type == 16) {
				tmpString = context.getResources().getString(R.string.qbu_about);
			}
		}
		return tmpString;
	}

	public static boolean checkMenuIsSelect(boolean isExChange, int type) {
		if (isExChange) {
			// In exchange mode menu types are offset by 8, so type 2 matches a selected type of
			// 10.
			return (type+8)==SystemConfig.SELECTMENU_TYPE;
		}else {
			return type==SystemConfig.SELECTMENU_TYPE;
		}
	}

	public static boolean checkIsParentGroup(int type){
		return (type == 13) || (type == 15);
	}
	
	/**
	 * Copies each field from the entry one by one; a field added to either class is not carried
	 * over until it is added here.
	 */
	public static XMLFileItem convertEntryToData(QCL_MediaEntry entry){
		XMLFileItem item = new XMLFileItem();
		item.setAddToDbTime(entry.getAddToDbTime());
		item.setAperture(entry.getAperture());
		item.setColorLevel(entry.getColorLevel());
		item.setComment(entry.getComment());
		item.setDateCreated(entry.getDateCreated());
		item.setDateModified(entry.getDateModified());
		item.setDateTime(entry.getDateTime());
		item.setDuration(entry.getDuration());
		item.setExposure(entry.getExposure());
		item.setFileName(entry.getFileName());
		item.setFileSize(entry.getFileSize());
		item.setFlashFiring(entry.getFlashFiring());
		item.setFocalLength(entry.getFocalLength());
		item.setFolderImage(entry.getFolderImage());
		item.setHeight(entry.getHeight());
		item.setiAlbumCover(entry.getAlbumCover());
		item.setId(entry.getId());
		item.setImageloader_FileID(entry.getImageloader_FileID());
		item.setImageUrl(entry.getImageUrl());
		item.setImportYearMonthDay(entry.getImportYearMonthDay());
		item.setISO(entry.getISO());
		item.setKeywords(entry.getKeywords());
		item.setLatitude(entry.getLatitude());
		item.setLensInfo(entry.getLensInfo());
		item.setLocalFile(entry.isLocalFile());
		item.setLocation(entry.getLocation());
		item.setLongitude(entry.getLongitude());
		item.setMaker(entry.getMaker());
		item.setMediaType(entry.getMediaType());
		item.setMeteringMode(entry.getMeteringMode());
		item.setMime(entry.getMime());
		item.setModel(entry.getModel());
		item.setNew(entry.getNew());
		item.setOrientation(entry.getOrientation());
		item.setPath(entry.getPath());
		item.setPictureTitle(entry.getPictureTitle());
		item.setPos(entry.getPos());
		item.setPrefix(entry.getPrefix());
		item.setProtectionStatus(entry.getProtectionStatus());
		item.setRating(entry.getRating());
		item.setSelect(entry.isSelect());
		item.setUid(entry.getUid());
		item.setWhiteBalance(entry.getWhiteBalance());
		item.setWidth(entry.getWidth());
		item.setYearMonth(entry.getYearMonth());
		item.setYearMonthDay(entry.getYearMonthDay());
		
		return item;
	}
	
	public static void updateGridNumber(boolean isLandScape) {
        // Stores the result in the shared grid count, using the saved screen size.
        Constants.GRID_NUMBER = getGridNumberWithLayoutSize(isLandScape, Constants.SCREEN_SIZE);
    }
	
	public static int getGridNumberWithLayoutSize(boolean isLandScape, String layoutSize) {
        // Landscape gives 5, 6 or 7 columns plus the shared modifier, and portrait gives 3, 4 or 5
        // with no modifier. Any size other than "normal" or "large" takes the extra-large value,
        // and layoutSize must be non-null.
        if(isLandScape == true) {
        	DebugLog.log("updateGridNumber -- isLandScape:" + isLandScape);
            if(layoutSize.equals("normal")) {
            	DebugLog.log("updateGridNumber -- SCREEN_SIZE: NORMAL_SCREEN");
                return (5+Constants.GRID_NUMBER_CONDITION_MODIFIER);
            } else if(layoutSize.equals("large")) {
                return (6+Constants.GRID_NUMBER_CONDITION_MODIFIER);
            } else {//XLARGE
            	DebugLog.log("updateGridNumber -- SCREEN_SIZE: GRID_NUMBER_XLARGE_LANDSCAPE");
                return (7+Constants.GRID_NUMBER_CONDITION_MODIFIER);
            }
        } else {
        	DebugLog.log("updateGridNumber -- isLandScape:" + isLandScape);
            if(layoutSize.equals("normal")) {
            	DebugLog.log("updateGridNumber -- SCREEN_SIZE: GRID_NUMBER_LARGE_LANDSCAPE");
                return 3;
            } else if(layoutSize.equals("large")) {
            	DebugLog.log("updateGridNumber -- SCREEN_SIZE: GRID_NUMBER_LARGE_PORTRAIT");
                return 4;
            } else//XLARGE
            {
            	DebugLog.log("updateGridNumber -- SCREEN_SIZE: GRID_NUMBER_XLARGE_PORTRAIT");
                return 5;
            }
        }
    }
	
	public static String getPhotoVideoExtention(String str){
		
		String extension = "";
		// null returns null, and "" or a name with no dot returns "". "a.b.mp4" returns "mp4", and
		// "name." returns "".
		if(str == null){
			return null;
		}else if(str.isEmpty()){
			return extension;
		}
		
		
		if (str.lastIndexOf(".")>=0) {
			extension = str.substring(str.lastIndexOf(".") + 1);
		}
		
		return extension;
		
	}
	
	public static int getCurrentSelectMenuItem (int itemID) {
		int currentID;
		// Parent group IDs (13 and 15) are not selectable themselves, so the last selected menu
		// type is kept instead.
		if (checkIsParentGroup(itemID)){
			currentID = Constants.LAST_SELECTMENU_TYPE;
		}else{
			currentID = itemID;
		}
		
		return currentID;
	}
	
	// Checks whether the entry's top-level folder is writable in this session
	public static boolean getFileWritableAuthority(QCL_Session session, QCL_MediaEntry entry){
		
		boolean result = false;
		
		String mediaPrefix = entry.getPrefix();
		// Takes the top-level folder before the first "/", e.g. "Multimedia/trip/" gives
		// "Multimedia"; the prefix must contain "/".
		String foldeName = mediaPrefix.substring(0, mediaPrefix.indexOf("/"));
		
		if( session.getWritable().contains(foldeName) ){
			result = true;
		}
		
		
		return result;
	}
	
	
	public static final boolean  getSharedPreferenceBoolean(Context context, String group_name, String key_name, boolean default_value){
		SharedPreferences appP = context.getSharedPreferences(group_name, Context.MODE_PRIVATE);
		// The group name picks a private preferences file; default_value is returned when the key
		// is absent.
		return appP.getBoolean(key_name, default_value);
	}
	
	public static final boolean updateSharedPreferenceBoolean(Context context, String group_name, String key_name, boolean value){
		SharedPreferences appP = context.getSharedPreferences(group_name, Context.MODE_PRIVATE);
		// commit writes synchronously and returns whether the write succeeded.
		return appP.edit().putBoolean(key_name, value).commit();
	}

    /* Static method - find object index in array */
    public static <T> int findArrayIndex(T[] array, T obj) {
        // Returns array.length when nothing matches, e.g. searching 9 in [3, 5, 7] gives 3;
        // callers must check for that.
        int ret = 0;
        for (T o : array) {
            if (o.equals(obj)) break;
            ret++;
        }
        return ret;
    }

    /**
     * Same contract as the generic version, comparing with == and returning array.length when the
     * value is absent.
     */
    public static int findArrayIndex(int[] array, int obj) {
        int ret = 0;
        for (int o : array) {
            if (o == obj) break;
            ret++;
        }
        return ret;
    }

}
