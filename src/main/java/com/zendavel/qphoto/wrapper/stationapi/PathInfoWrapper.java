/*
 * Records the folder being browsed as a list of path segments, plus a second list of display
 * names, and derives the access policy value for a folder path. getfullPathFromList joins segments
 * with no separator, so each segment must carry its own slashes. The two compiled patterns for the
 * policy check are held in static soft references and compiled again when the garbage collector
 * has cleared them.
 */
package com.zendavel.qphoto.wrapper.stationapi;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathInfoWrapper implements Parcelable{
    String path ="";
    ArrayList<String> pathList =new ArrayList<String>();
    ArrayList<String> displayPathList = new ArrayList<String>();

    public PathInfoWrapper(){}



    /**
     * Copies the two lists, so later edits to either object's lists stay separate; input.path must
     * not be null.
     */
    public PathInfoWrapper(PathInfoWrapper input){
        this.path = new String(input.path);
        pathList.addAll(input.pathList);
        displayPathList.addAll(input.displayPathList);
    }

    /**
     * The parcel holds path, segment list and display list in this order, matching writeToParcel.
     */
    protected PathInfoWrapper(Parcel in) {
        this.path = in.readString();
        this.pathList = in.createStringArrayList();
        this.displayPathList = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeStringList(pathList);
        dest.writeStringList(displayPathList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PathInfoWrapper> CREATOR = new Creator<PathInfoWrapper>() {
        @Override
        public PathInfoWrapper createFromParcel(Parcel in) {
            return new PathInfoWrapper(in);
        }

        @Override
        public PathInfoWrapper[] newArray(int size) {
            return new PathInfoWrapper[size];
        }
    };

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the live list, so a caller editing it changes this object.
     */
    public ArrayList<String> getPathList() {
        return pathList;
    }

    /**
     * Segments "homes/", "user/" and ".Qsync/" give "homes/user/.Qsync/"; an empty list gives "".
     */
    public String getfullPathFromList(){
        String fullPath ="";
        if(pathList!=null&&pathList.size()>0) {
            Iterator<String> iter = pathList.iterator();
            while (iter.hasNext()) {
                fullPath = fullPath + iter.next();
            }
        }
        return fullPath;
    }

    /**
     * Replaces the contents rather than keeping the caller's list, so later edits to the argument
     * do not reach this object; a null argument throws.
     */
    public void setPathList(ArrayList<String> pathList) {
        this.pathList.clear();
        this.pathList.addAll(pathList);
    }

    public void setDisplayPathList(ArrayList<String> pathList){
        this.displayPathList.clear();
        this.displayPathList.addAll(pathList);
    }

    public ArrayList<String> getDisplayPathList() {
        return this.displayPathList;
    }


    // "2" for Qsync folders in a home, "1" for other home folders, "0" otherwise
    public static String getUserPolicyByPath(String path){
        Matcher qsyncMatcher;
        Pattern PSqsyncPattern;
        String qsyncPatternStr = "^homes/.*/\\.Qsync/.*";
        String normalHomeStr = "^homes/.*/";
        // A cleared soft reference returns null, which triggers a fresh compile and a new
        // reference.
        PSqsyncPattern = qsyncPattenRef == null ? null : qsyncPattenRef.get();
        if(PSqsyncPattern == null) {
            PSqsyncPattern = Pattern.compile(qsyncPatternStr);
            qsyncPattenRef = new SoftReference<>(PSqsyncPattern);
        }
        qsyncMatcher = PSqsyncPattern.matcher(path);

        Matcher pathMatcher;
        Pattern PSPathPattern;
        PSPathPattern = homePattenRef == null ? null : homePattenRef.get();
        if(PSPathPattern == null) {
            PSPathPattern = Pattern.compile(normalHomeStr);
            homePattenRef = new SoftReference<>(PSPathPattern);
        }
        pathMatcher = PSPathPattern.matcher(path);

        // Qsync is tested first because every Qsync path also matches the home pattern:
        // "homes/user/.Qsync/a.jpg" gives "2", "homes/user/a.jpg" gives "1" and "Public/a.jpg"
        // gives "0". "homes/user" gives "0" because the home pattern needs a slash after the user
        // folder.
        if(qsyncMatcher.find()){
            Log.i("hk0426", "matcherqsync");
            return "2";
        } else if(pathMatcher.find()) {
            return "1";
        }else{
            return "0";
        }
    }

    private static SoftReference<Pattern> qsyncPattenRef;
    private static SoftReference<Pattern> homePattenRef;
}
