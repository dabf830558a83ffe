/*
 * Holds shared constants: four folder paths under one common root, and three distinct integer
 * codes for folder-picking and list modes.
 */
package org.talraren.util;

public class UtilString {
	public static final String LOCAL_TEMP_FOLDER_PATH = "/Qphoto/tmp/";
	public static final String LOCAL_DOWNLOAD_FOLDER_PATH = "/Qphoto/localfolder/";
	public static final String SYNC_FOLDER_PATH = "/Qphoto/syncfolder/";
	public static final String FB_FOLDER_PATH = "/Qphoto/FBfolder/";

	/**
	 * The three codes differ only by value, so any two that are equal would become
	 * indistinguishable.
	 */
	public static final int PICK_FOLDER = 0;
	public static final int LOCAL_LIST = 1;
	public static final int SYNC_LIST = 2;
}
