/*
 * Builds the filter part of a listing query string from search criteria. Each add method formats
 * one criterion as an "&key=value" fragment and stores it in a map under its key prefix. Calling
 * the same method again replaces the earlier fragment, except addRating and addTAG, which append
 * to it. Build() concatenates the stored fragments in HashMap iteration order, not in call order.
 */
package com.zendavel.qphoto.wrapper.stationapi;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class PSQueryStringHelper {

    static public FilterStringBuilder createStringBuilder(){
        return new FilterStringBuilder();
    }

    static public class FilterStringBuilder{
        /**
         * Keyed by fragment prefix, and each value begins with that prefix; the dimension entry is
         * keyed by both of its prefixes together.
         */
        HashMap<String,String> filterStringSet;
        public FilterStringBuilder(){
            this.filterStringSet = new HashMap<String,String>();
        }

        public FilterStringBuilder addRating(float rate){
            return addRating(rate,1);
        }

        /**
         * The rate is scaled to 0 to 100, with the cast dropping any fraction: 3 gives 300/5 = 60
         * and 5 gives 100. A second call appends with a semicolon, so ratings 3 then 5 give
         * "&m=60;100".
         */
        public FilterStringBuilder addRating(float rate,int type){
            int numfive_stars = (int)((rate*100)/5f);
            String tmp = Integer.toString(numfive_stars);
            String staringString ="&m=";
            if(filterStringSet.get(staringString)!= null) {
                staringString = filterStringSet.get(staringString)+";"+tmp;
            }else{
                staringString = staringString + numfive_stars;
            }
            filterStringSet.put("&m=",staringString);
            return this;
        }

        /**
         * -1 means unset: with no start the call adds nothing, with only a start the fragment
         * holds just that date, and with both the two dates are joined by "-". Dates are formatted
         * as year/month/day in the device's default time zone.
         */
        public FilterStringBuilder addTimeRange(long startTime,long endTime){
            if(startTime!=-1){
                SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd");
                String staringString ="&r=";
                staringString +=formatter.format(new Date(startTime)).toString();
                if(endTime!=-1){
                    staringString = staringString +"-";
                    staringString+=formatter.format(new Date(endTime)).toString();
                }
                filterStringSet.put("&r=",staringString);
            }
            return this;
        }

        /**
         * The size is converted to bytes, and any unit other than "GB" or "MB" is treated as
         * kilobytes: 5 with "MB" gives 5 * 1048576 = 5242880, so compare 2 yields
         * "&fs=%3E5242880". BigInteger keeps gigabyte sizes from overflowing int. A null unit
         * throws NullPointerException in the string switch.
         */
        public FilterStringBuilder addFileSize(int num,String unit,int compare){
            BigInteger filesize = new BigInteger(Integer.toString(num));
            BigInteger baseValue = new BigInteger("1024");
            String compareString =getCompareString(compare);
            switch (unit){
                case "GB":
                    baseValue = baseValue.pow(3);
                    break;
                case "MB":
                    baseValue = baseValue.pow(2);
                    break;
            }
            filesize = filesize.multiply(baseValue);
            String fileSizeString ="&fs=";
            fileSizeString=fileSizeString+ compareString+filesize.toString();
            filterStringSet.put("&fs=",fileSizeString);
            return this;
        }

        /**
         * The title is URL-encoded as UTF-8, so a space becomes "+".
         */
        public FilterStringBuilder addTitle(String title){
            title = new String(title);
            try {
                title = URLEncoder.encode(title, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String filterString ="&mt=";
            filterString+=title;
            filterStringSet.put("&mt=",filterString);
            return this;
        }

        public FilterStringBuilder addCameraMaker(String makerName){
            try {
                makerName = URLEncoder.encode(makerName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String filterString = "&maker=";
            filterString+=makerName;
            filterStringSet.put("&maker=",filterString);
            return this;
        }

        /**
         * The color label goes into the fragment without URL encoding, unlike title, maker and
         * description.
         */
        public FilterStringBuilder addColorLabel(String colorlabel){
            String filterString = "&l=";
            filterString+=colorlabel;
            filterStringSet.put("&l=",filterString);
            return this;
        }


        /**
         * The markers //tagged and //untagged are stored unencoded, while other labels are
         * URL-encoded. For example "sea" then "sun" gives "&k=sea;sun", and "//tagged" followed by
         * "sea" gives "&k=//tagged;sea".
         */
        public FilterStringBuilder addTAG(String label){
            String encodedLabel;
            try {
                encodedLabel = URLEncoder.encode(label, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                encodedLabel = label;
            }
            String tag;
            if(filterStringSet.get("&k=")!= null) {
                // "//tagged" and "//untagged" replace any earlier tags. Other labels are appended
                // to the list, or start it when there is none.
                switch (label){
                    case "//tagged":
                        tag = "&k=//tagged";
                        break;
                    case "//untagged":
                        tag = "&k=//untagged";
                        break;
                    default:
                        tag = filterStringSet.get("&k=")+";"+encodedLabel;
                        break;
                }
            }else{
                tag = "&k="+(label.equals("//tagged") || label.equals("//untagged") ? label : encodedLabel);
            }
            filterStringSet.put("&k=",tag);
            return this;
        }

        public FilterStringBuilder addDescription(String description){
            try {
                description = URLEncoder.encode(description, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String des ="&md=";
            des+=description;
            filterStringSet.put("&md=",des);
            return this;
        }

        /**
         * Width and height share one comparison and one map entry, so a later call replaces both:
         * width 800 and height 600 with compare 2 give "&fw=%3E800&fh=%3E600".
         */
        public FilterStringBuilder addDimension(int width,int height,int compare){
            String compareString =getCompareString(compare);
            String dimension ="&fw=";
            dimension+=compareString+width;
            dimension+="&fh=";
            dimension+=compareString+height;
            filterStringSet.put("&fw=&fh=",dimension);
            return this;
        }

        /**
         * Codes 1, 2 and 4 map to "=", ">" and "<" and are then URL-encoded, so ">" becomes "%3E";
         * any other code gives an empty comparison.
         */
        private String getCompareString(int compare){
            String compareString = "";
            switch (compare){
                case 2:
                    compareString = ">";
                    break;
                case 4:
                    compareString = "<";
                    break;
                case 1:
                    compareString = "=";
                    break;
            }
            try {
                compareString = URLEncoder.encode(compareString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return compareString;
        }

        /**
         * A builder with nothing added returns an empty string.
         */
        public String Build(){
            String filterString = "";
            if(filterStringSet != null) {
                Collection<String> tmp = filterStringSet.values();
                Iterator<String> iter = tmp.iterator();
                while (iter.hasNext()) {
                    filterString += iter.next();
                }
            }
            return filterString;
        }
    }
}
