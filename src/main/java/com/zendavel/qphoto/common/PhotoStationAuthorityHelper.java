/*
 * Decides whether the current user may write (upload) in a photo view, using the session's
 * writable-path string, the server's firmware version and its home-folder and Qsync flags. The
 * writable string wraps its paths in a pattern like "/^(Multimedia\/|homes\/bob\/)/". Both methods
 * strip the "/^(", ")/" and "\/" markers to get plain paths separated by "|". The menu-level
 * method handles menu types 0, 1, 2 and 4 itself, sends type 3 to the folder-level method with the
 * shared current folder path, and returns false for type 9.
 */
package com.zendavel.qphoto.common;

import com.zendavel.qphoto.common.util.Constants;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

public class PhotoStationAuthorityHelper {
	/**
	 * Menu types not listed below keep the default of true.
	 */
	public static boolean getWritableAuthority(QCL_Session session, QCL_Server selServer, int currentMenuType) {
		DebugLog.log("getWritableAuthority() :"+session.getWritable() );
		boolean writable = true;
		if((currentMenuType == 0) || 
			(currentMenuType == 2) ||
			(currentMenuType == 1) || 
			(currentMenuType == 4)){

			// When the firmware passes the 4.2.0 check, the home-folder and Qsync flags grant
			// write access at once.
			if ( QCL_FirmwareParserUtil.validNASFWversion("4.2.0", selServer.getFWversion()) ){
				if ( selServer.isUserHome() == true ) {
					return true;
				}
				if ( selServer.isQsyncFolderEnable() == true ) {
					return true;
				}
				String writablePathCollection = session.getWritable();
				String AvailableSharePhoto = session.getPhotoShares(); 			
				writablePathCollection = writablePathCollection.replace("/^(","");
				writablePathCollection = writablePathCollection.replace(")/","");
				writablePathCollection = writablePathCollection.replace("\\/","/");
				AvailableSharePhoto = AvailableSharePhoto.replace("/^(","");
				AvailableSharePhoto = AvailableSharePhoto.replace(")/","");
				AvailableSharePhoto = AvailableSharePhoto.replace("\\/","/");
				
				// Only one bare "/^X//" entry is tested against the photo shares, for example
				// "/^Multimedia//" reduces to "Multimedia". Several "|"-separated entries, or any
				// other form, leave writable true.
				if ( writablePathCollection.contains("|") == false ) {
					if ( writablePathCollection.startsWith("/^") && writablePathCollection.endsWith("//") ) {
						String singleFolder = writablePathCollection.replace("/^","");
						singleFolder = singleFolder.replace("//","");
						// This is a substring test against the whole stripped photo-shares string,
						// not a per-share match.
						if ( AvailableSharePhoto.contains(singleFolder) == false ) {
							writable = false;
						}
					}
				}
			}else if ( QCL_FirmwareParserUtil.validNASFWversion("4.0.7", selServer.getFWversion()) ){
				// On firmware that passes only the 4.0.7 check, writing needs a default upload
				// path, and that path must appear as a substring of the stripped writable string.
				if( ( session.getDefaultUploadPath() == null ) || ( session.getDefaultUploadPath().equals("") ) ){
					writable = false;
				}else{
					String wirtablePathCollection = session.getWritable().replace("/^(","");
					wirtablePathCollection = wirtablePathCollection.replace(")/","");
					wirtablePathCollection = wirtablePathCollection.replace("\\/","/");
	
					if(wirtablePathCollection.contains(session.getDefaultUploadPath()) == false){
						writable = false;
					}
				}
			}else{
				// On older firmware, the raw writable string only needs to mention either share
				// name.
				if(session.getWritable().contains("Multimedia") || session.getWritable().contains("Qmultimedia")){
					writable = true;
				}else{
					writable = false;
				}
			}
		}else if(currentMenuType == 3){
			// Reads the folder path from the shared static in Constants, so that value must
			// already be set for the folder being shown.
			writable = getFolderWritableAuthority(session, selServer, new String(Constants.FOLDERVIEW_CURRENT_PATH));			
		}else if(currentMenuType == 9){
			writable = false;
		}
		
		return writable;
	}
	
	/**
	 * Firmware that fails the 4.2.0 check is not examined here at all, and the method returns
	 * true.
	 */
	public static boolean getFolderWritableAuthority(QCL_Session session, QCL_Server selServer, String folderPath) {
		
		boolean writable = true;
		String wirtablePathCollection;
		
		if ( QCL_FirmwareParserUtil.validNASFWversion("4.2.0", selServer.getFWversion()) ){
			String targetUploadPath = new String(folderPath);
			// The leading slash is removed so the path can match the relative entries, for example
			// "/homes/bob/a" becomes "homes/bob/a".
			if ( folderPath.startsWith("/") ) {
				targetUploadPath = targetUploadPath.substring(1);
			}
			DebugLog.log("getFolderWritableAuthority() TargetPath :"+targetUploadPath );
			if ( selServer.isUserHome() == true ) {
				String PrivateCollectionPrefix = "homes/"+selServer.getUsername()+"/";
				if ( targetUploadPath.startsWith(PrivateCollectionPrefix) ) {
					return true;
				}
			}
			if ( selServer.isQsyncFolderEnable() == true ) {
				String QsyncPathPrefix = "homes/"+selServer.getUsername()+"/.Qsync/";
				if ( targetUploadPath.startsWith(QsyncPathPrefix) ) {
					return true;
				}
			}
			
			wirtablePathCollection = session.getWritable();
			wirtablePathCollection = wirtablePathCollection.replace("/^(","");
			wirtablePathCollection = wirtablePathCollection.replace(")/","");
			wirtablePathCollection = wirtablePathCollection.replace("\\/","/");
			
			String uploadFolders[]; 
			if ( wirtablePathCollection.contains("|") == true ) {
				 uploadFolders = wirtablePathCollection.split("\\|");
				 for ( int x = 0; x < uploadFolders.length; x++ ) {
					 DebugLog.log("getFolderWritableAuthority() uploadFolders :"+uploadFolders[x] );
					 // Empty entries are skipped, because every path starts with "" and would
					 // otherwise match.
					 if ( uploadFolders[x].length() > 0 ) {
						 // This is a prefix match: with entries "Multimedia/|homes/bob/", the path
						 // "Multimedia/2020/x" matches the first entry.
						 if ( targetUploadPath.startsWith(uploadFolders[x]) ) {
							 DebugLog.log("getFolderWritableAuthority() "+uploadFolders[x]+" matched!");
							 return true;
						 }
					 }
				 }
				
				writable = false;
			} else {
				String singleFolder;
				if ( wirtablePathCollection.startsWith("/^") && wirtablePathCollection.endsWith("//") ) {
					singleFolder = wirtablePathCollection.replace("/^","");
					singleFolder = singleFolder.replace("//","");
				} else {
					// Any other single value is used whole as the prefix, so an empty stripped
					// string matches every path.
					singleFolder = wirtablePathCollection;
				}
				DebugLog.log("getFolderWritableAuthority() singleFolder :"+singleFolder );
				if ( targetUploadPath.startsWith(singleFolder) == false ) {
					writable = false;
				}
				
			}
				
		}
		
		return writable;
	}

}
