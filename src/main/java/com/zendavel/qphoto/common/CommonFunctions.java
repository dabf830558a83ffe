/*
 * Parses an XML string once, in the constructor, into a DOM Document held in a field, and the
 * instance getters then read text, attribute values or counts from elements found by tag name. The
 * static helpers are separate from the parsed document: one returns to the QPhoto activity with a
 * chosen server, one clears notifications and kills the app process, and two trim and check file
 * names.
 */
package com.zendavel.qphoto.common;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zendavel.qphoto.QPhoto;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class CommonFunctions {
	
	/**
	 * Set only by the constructor; a failed parse throws instead of leaving an instance behind.
	 */
	Document doc;
	String xmlString;
	DocumentBuilderFactory factory;
	DocumentBuilder db;
	InputSource inStream;
	
	public CommonFunctions(String xmlStringInput){
		xmlString = xmlStringInput;
		try {
			factory = DocumentBuilderFactory.newInstance();
			db = factory.newDocumentBuilder();
			// never resolve external entities
			db.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// An empty source makes any external entity reference expand to nothing, so
					// the parser reads only the given string.
					return new InputSource(new StringReader(""));
				}
			});
			inStream = new InputSource();
	        inStream.setCharacterStream(new StringReader(xmlStringInput));
	        // If parsing throws, the error reaches the caller as an IllegalArgumentException.
	        doc = db.parse(inStream);
		} catch (Exception e) {
			// The original parser exception is kept as the cause.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
	
	/**
	 * Only the first element with the tag is read, and only its first child node; the result is
	 * trimmed, so "<name> x </name>" gives "x", and a missing, childless or empty element gives
	 * "".
	 */
	public final String getTagValue(String tag_name){
		String rValue = "";
		Element docEle;
		if (doc != null){
			docEle = (Element)doc.getElementsByTagName(tag_name).item(0);			
			if(docEle != null){
				if (docEle.hasChildNodes()){
					if (docEle.getFirstChild().getNodeValue().length() != 0){
						rValue = docEle.getFirstChild().getNodeValue().trim();
					}
				}
			}
		}
		if(rValue == null)
			rValue = "";
		return rValue;
	}
	
	/**
	 * Only the first element with the tag is checked, and its attributes are matched by exact
	 * name; a missing element or attribute gives "".
	 */
	public final String getAttribute(String tag_name, String attr_name){
		String rValue = "";
		Node tagNode = doc.getElementsByTagName(tag_name).item(0);
		if (tagNode == null)
			return rValue;
		NamedNodeMap attrNodes = tagNode.getAttributes();		
		for (int i = 0; i < attrNodes.getLength(); i++) {
			if(attrNodes.item(i).getNodeName().equals(attr_name)){
				rValue = attrNodes.item(i).getNodeValue();
			}
		}		
		return rValue;
	}
	
	public final Document getDoc(){
		return doc;
	}
	
	public final int getXMLNodeCount(String keyStr){
		NodeList nList = doc.getElementsByTagName(keyStr);
		if (nList != null){
			return nList.getLength();
		}
		return 0;
	}
	
	/**
	 * An index past the end falls back to the first match, so with two matches index 5 reads item
	 * 0. The result is null when nothing matches, "" when the element has no child, and otherwise
	 * the untrimmed value of the first child.
	 */
	public final String getTagValueByIndex(String tag_name, int index){
		NodeList nList = doc.getElementsByTagName(tag_name);
		Node rNode = null;
		
		if (nList != null){
			if (index < nList.getLength()){
				rNode = nList.item(index);
			}else{
				rNode = nList.item(0);
			}				
		}
		
		return (rNode != null)?(rNode.getFirstChild() != null)?rNode.getFirstChild().getNodeValue():"":null;
		
	}

	public static void backToLogin(Context ct, QCL_Server SelServer) {
		Intent intent = new Intent();
		intent.setClass(ct, QPhoto.class);
		// With CLEAR_TOP, an existing QPhoto activity in the task is brought forward and the
		// activities above it are closed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("server", SelServer);
		ct.startActivity(intent);
	}
	
	public static void killProcess(Context ct){
		NotificationManager notificationManager = (NotificationManager)ct.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are cleared first, because no code runs after the process is killed.
		notificationManager.cancelAll();
		int processId = android.os.Process.myPid();
	    android.os.Process.killProcess(processId);
	}
	
	public static String getRefinedFileName(String fileName) {
		return fileName.trim();
	}
	
	/**
	 * Returns false for a name that is empty after trimming, or that contains any of / | \ : ? * <
	 * > or a double quote. For example, "  " and "a:b" both fail, while " a b " passes, because
	 * spaces are allowed.
	 */
	public static boolean validateFileName(String fileName) {
		boolean validateResult = true;
		String refinedFileName = CommonFunctions.getRefinedFileName(fileName);
		if (refinedFileName.equals("")) {
			validateResult = false;
		} else {
			if (fileName.contains("/") ||
					fileName.contains("|") ||
					fileName.contains("\\") ||
					fileName.contains(":") ||
					fileName.contains("?") ||
					fileName.contains("*") ||
					fileName.contains("<") ||
					fileName.contains(">") ||
					fileName.contains("\"") 
					) validateResult = false;
		}
		return validateResult;
	}

}
