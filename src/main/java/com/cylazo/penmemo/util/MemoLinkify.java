package com.cylazo.penmemo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.cylazo.penmemo.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every MemoLinkify field is static, so each addLinks call replaces the context, reference time
 * and western patterns left by the previous call.
 */
public class MemoLinkify {

    /**
     * Bit in the addLinks mask that enables date and time detection. A non-zero mask without it
     * still stores the context and rebuilds the western patterns, but gathers no links and returns
     * false.
     */
    public static final int DATE_TIME = 0x10;
    
    /**
     * Set to true by showPopup and back to false only by the dialog's yes or no buttons; nothing
     * in this class reads it.
     */
    public static boolean isShoingDlg = false;
    
    /**
     * Used for string resources, the dialog, the edit intent and the system date-format lookup.
     * Written by addLinks and set to null by clearInfo.
     */
    private static Context mContext;

    /**
     * Reference time for relative dates. Keyword and weekday branches of applyLink add days to
     * this field in place, so addLinks sets it back to the memo's time before each link.
     */
    private static long mModifiedTime;

    // Scheme prefixes marking which pattern produced a link
    private static final String STANDARD_DATE_TIME_1_SCHEME = "standard_date_time_1://";
    /**
     * Each prefix ends in a digit followed by "://", so none is a prefix of another and the
     * startsWith chain in applyLink picks exactly one branch for a url.
     */
    private static final String STANDARD_DATE_TIME_2_SCHEME = "standard_data_time_2://";
    private static final String STANDARD_DATE_TIME_3_SCHEME = "standard_date_time_3://";
    private static final String STANDARD_DATE_TIME_4_SCHEME = "standard_date_time_4://";
    private static final String ENGLISH_DATE_TIME_1_SCHEME = "english_date_time_1://";
    private static final String ENGLISH_DATE_TIME_2_SCHEME = "english_date_time_2://";
    private static final String ENGLISH_DATE_TIME_3_SCHEME = "english_date_time_3://";
    private static final String ENGLISH_DATE_TIME_4_SCHEME = "english_date_time_4://";
    private static final String ENGLISH_DATE_TIME_5_SCHEME = "english_date_time_5://";
    private static final String KOREAN_DATE_TIME_1_SCHEME = "korean_date_time_1://";
    private static final String KOREAN_DATE_TIME_2_SCHEME = "korean_date_time_2://";
    private static final String KOREAN_DATE_TIME_3_SCHEME = "korean_date_time_3://";
    private static final String KOREAN_DATE_TIME_4_SCHEME = "korean_date_time_4://";
    private static final String KOREAN_DATE_TIME_5_SCHEME = "korean_date_time_5://";
    private static final String KOREAN_DATE_TIME_6_SCHEME = "korean_date_time_6://";
    private static final String WESTERN_DATE_TIME_1_SCHEME = "western_date_time_1://";
    private static final String WESTERN_DATE_TIME_2_SCHEME = "western_date_time_2://";
    private static final String WESTERN_DATE_TIME_3_SCHEME = "western_date_time_3://";
    private static final String WESTERN_DATE_TIME_4_SCHEME = "western_date_time_4://";
    private static final String WESTERN_DATE_TIME_5_SCHEME = "western_date_time_5://";

    // doesn't have to declare again in ResourceString class
    static String[] arrDayOfWeek = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
    

    // Locale-dependent formats and patterns, built from string resources
    private static String WESTERN_MONTH_DAY_FORMAT;
    private static String WESTERN_DAY_MONTH_FORMAT;
    private static String WESTERN_DATE_KEYWORD_FORMAT;
    private static String WESTERN_DAY_KEYWORD_FORMAT;
    private static String WESTERN_TIME_KEYWORD_FORMAT;

    /**
     * Null until setWesternDateTimeFormat first runs, then recompiled on every addLinks call with
     * a non-zero mask. The WESTERN branches of applyLink expect text shaped by these patterns.
     */
    public static Pattern WESTERN_ONLY_DATE_PATTERN;
    public static Pattern WESTERN_DATE_TIME_PATTERN;
    public static Pattern WESTERN_TIME_DATE_PATTERN;
    public static Pattern WESTERN_DATE_KEYWORD_PATTERN;
    public static Pattern WESTERN_TIME_KEYWORD_PATTERN;
    
    /**
     * Loads the current locale's month, weekday and time-of-day words through ResourceString and
     * splices them into the WESTERN regexes. The words are inserted unescaped, so a translation
     * containing a character such as '.' or '(' acts as regex syntax. Day ranges follow month
     * lengths: up to 31 for the seven long months, 30 for the four short ones and 28 for February.
     * A 29 in February is accepted only when a lookahead sees a leap year after it, so 2000 and
     * 2024 pass while 1900 and 2100 do not.
     */
    static private void setWesternDateTimeFormat() {
    	ResourceString.init(mContext); 
    	
        String english_month01                  = ResourceString.month01;
        String english_month02                  = ResourceString.month02;
        String english_month03                  = ResourceString.month03;
        String english_month04                  = ResourceString.month04;
        String english_month05                  = ResourceString.month05;
        String english_month06                  = ResourceString.month06;
        String english_month07                  = ResourceString.month07;
        String english_month08                  = ResourceString.month08;
        String english_month09                  = ResourceString.month09;
        String english_month10                  = ResourceString.month10;
        String english_month11                  = ResourceString.month11;
        String english_month12                  = ResourceString.month12;                         
        String english_month_abb01              = ResourceString.month01_abb;
        String english_month_abb02              = ResourceString.month02_abb;
        String english_month_abb03              = ResourceString.month03_abb;
        String english_month_abb04              = ResourceString.month04_abb;
        String english_month_abb05              = ResourceString.month05_abb;
        String english_month_abb06              = ResourceString.month06_abb;
        String english_month_abb07              = ResourceString.month07_abb;
        String english_month_abb08              = ResourceString.month08_abb;
        String english_month_abb09              = ResourceString.month09_abb;
        String english_month_abb10              = ResourceString.month10_abb;
        String english_month_abb11              = ResourceString.month11_abb;
        String english_month_abb12              = ResourceString.month12_abb;

        // 1st
        WESTERN_MONTH_DAY_FORMAT       = "(((" + english_month01     + "|" + english_month07     + "|" + english_month03     + "|" + english_month05     + "|" 
                                               + english_month08     + "|" + english_month10     + "|" + english_month12     + ")|" 
                                               + "((" + english_month_abb01 + "|" + english_month_abb07 + "|" + english_month_abb03 + "|" + english_month_abb05 + "|" 
                                                      + english_month_abb08 + "|" + english_month_abb10 + "|" + english_month_abb12 + ")[\\.\\,]?))" + " " 
                                               + "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|3(0(th)?|1(st)?))"    + "|" 
                                               + "((" + english_month04     + "|" + english_month06     + "|" + english_month09     + "|"  + english_month11     + ")|"
                                               + "((" + english_month_abb04 + "|" + english_month_abb06 + "|" + english_month_abb09 + "|"  + english_month_abb11 + ")[\\.\\,]?))" + " "
                                               + "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|30(th)?)"                + "|"  
                                               + "("   + english_month02     + "|"  + english_month_abb02 + "[\\.\\,]?)"                                    + " "                 
                                               + "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?))"                      + "|"  
                                               + "("   + english_month02     + "|"  + english_month_abb02 + "[\\.\\,]?)" + " 29(th)?"       + "(?= "
                                               + "((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26]))"                       + "))";

        // 2nd
        WESTERN_DAY_MONTH_FORMAT       = "((0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|3(0(th)?|1(st)?)) ((" 
                                               + english_month01     + "|" + english_month07     + "|" + english_month03     + "|" + english_month05     + "|" 
                                               + english_month08     + "|" + english_month10     + "|" + english_month12     + ")|" 
                                               + "((" + english_month_abb01 + "|" + english_month_abb07 + "|" + english_month_abb03 + "|" + english_month_abb05 + "|" 
                                                      + english_month_abb08 + "|" + english_month_abb10 + "|" + english_month_abb12 + ")[\\.\\,]?))" + "|"
                                               + "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|30(th)?)"                + " " 
                                               + "((" + english_month04     + "|" + english_month06     + "|" + english_month09     + "|" + english_month11     + ")|"
                                               + "((" + english_month_abb04 + "|" + english_month_abb06 + "|" + english_month_abb09 + "|" + english_month_abb11 + ")[\\.\\,]?))"  + "|"
                                               + "(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?))"                 + " " 
                                               + "(" + english_month02     + "|"  + english_month_abb02 + "[\\.\\,]?)"                                         + "|"
                                               + "29(th)?"                                                                                                          + " "
                                               + "(" + english_month02     + "|"  + english_month_abb02 + "[\\.\\,]?)"                                            + "(?= "
                                               + "((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26]))"                                   + "))";
        
        // 3rd
        WESTERN_DATE_KEYWORD_FORMAT = "((" + ResourceString.tonight               + "|" + ResourceString.today               + "|" + ResourceString.tomorrow            + "|"
                                           + ResourceString.tonight.toLowerCase() + "|" + ResourceString.today.toLowerCase() + "|" + ResourceString.tomorrow.toLowerCase() + "))";

        // 4th
        WESTERN_DAY_KEYWORD_FORMAT = "((" + ResourceString.day01 + "|" + ResourceString.day02 + "|" + ResourceString.day03 + "|" 
                                          + ResourceString.day04 + "|" + ResourceString.day05 + "|" + ResourceString.day06 + "|" + ResourceString.day07 + "))";
        
        // 5th
        WESTERN_TIME_KEYWORD_FORMAT = "((("  + ResourceString.morning      + "|" + ResourceString.morning.toLowerCase()      + ") ([0][6-9]|[1][0-1]|[6-9])(\\:)([0-5][0-9]|[1-9]))|"   // 06:00 ~ 11:59
                                          + "(("  + ResourceString.afternoon    + "|" + ResourceString.afternoon.toLowerCase()    + ") ([0][1-5]|[1][2]|[1-5])(\\:)([0-5][0-9]|[1-9]))|"   // 12:00 ~ 05:59
                                          + "(("  + ResourceString.evening      + "|" + ResourceString.evening.toLowerCase()      + ") ([0][6-9]|[1][0]|[6-9])(\\:)([0-5][0-9]|[1-9]))|"   // 06:00 ~ 10:59
                                          + "(("  + ResourceString.night        + "|" + ResourceString.night.toLowerCase()        + ") ([0][8-9]|[1][0-2]|[8-9])(\\:)([0-5][0-9]|[1-9]))" + ")";  // 08:00 ~ 12:59
        
        // Month and day in either order, then a space and a four-digit year from 1800 to 2199. The
        // leap-year lookahead inside the formats reads the same year digits this pattern then
        // consumes.
        WESTERN_ONLY_DATE_PATTERN  = Pattern.compile("((" + WESTERN_MONTH_DAY_FORMAT + "|" + WESTERN_DAY_MONTH_FORMAT + ") (18|19|20|21)\\d{2})");
        // The same date, then a space or comma, an optional extra space and a time: 13:00 to
        // 23:59, an hour with am or pm, or hour:minute with optional am or pm.
        WESTERN_DATE_TIME_PATTERN  = Pattern.compile("((" + WESTERN_MONTH_DAY_FORMAT + "|" + WESTERN_DAY_MONTH_FORMAT + ") (18|19|20|21)\\d{2}[ \\,][ ]?(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))");
        // Time first, then the same separator and a date with its year. The WESTERN_DATE_TIME_3
        // branch of applyLink relies on the year being the last token.
        WESTERN_TIME_DATE_PATTERN  = Pattern.compile("((((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))[ \\,][ ]?(" + WESTERN_MONTH_DAY_FORMAT + "|" + WESTERN_DAY_MONTH_FORMAT + ") (18|19|20|21)\\d{2})");

        // A today, tonight or tomorrow word, in its resource spelling or in lower case, optionally
        // followed by a time.
        WESTERN_DATE_KEYWORD_PATTERN         = Pattern.compile("(" + WESTERN_DATE_KEYWORD_FORMAT + "([ \\,][ ]?(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))?)");
        // A localized weekday followed by either a clock time or a time-of-day word with
        // hour:minute, limited to the hour ranges noted in WESTERN_TIME_KEYWORD_FORMAT.
        WESTERN_TIME_KEYWORD_PATTERN         = Pattern.compile("(" + WESTERN_DAY_KEYWORD_FORMAT + "[ \\,][ ]?" + "((((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))|" + WESTERN_TIME_KEYWORD_FORMAT + "))");
    }
    
    /**
     * Static cache of localized month names, abbreviations, weekday names and time words, filled
     * by init. Comparisons in getMonth and getEnglishWeekDay are exact and case-sensitive, so a
     * token must match the resource spelling.
     */
    static class ResourceString {
    	static Context mContext;
    	
        // STRING CONST
        static String month01;
        static String month02;
        static String month03;
        static String month04;
        static String month05;
        static String month06;
        static String month07;
        static String month08;
        static String month09;
        static String month10;
        static String month11;
        static String month12;
        static String month01_abb;
        static String month02_abb;
        static String month03_abb;
        static String month04_abb;
        static String month05_abb;
        static String month06_abb;
        static String month07_abb;
        static String month08_abb;
        static String month09_abb;
        static String month10_abb;
        static String month11_abb;
        static String month12_abb;            
        static String day01;
        static String day02;
        static String day03;
        static String day04;
        static String day05;
        static String day06;
        static String day07;
        static String tonight;
        static String today;
        static String tomorrow;
        static String morning;
        static String afternoon;
        static String evening;
        static String night;

        /**
         * Must run before the lookups and before the WESTERN formats are built, because every
         * field stays null until then. setWesternDateTimeFormat calls it on each addLinks, so a
         * locale change takes effect on the next call.
         */
        public static void init (Context context) {       
        	mContext = context;
        	
        	month01 = mContext.getString(R.string.month01);
        	month02 = mContext.getString(R.string.month02);
        	month03 = mContext.getString(R.string.month03);
        	month04 = mContext.getString(R.string.month04);
        	month05 = mContext.getString(R.string.month05);
        	month06 = mContext.getString(R.string.month06);
        	month07 = mContext.getString(R.string.month07);
        	month08 = mContext.getString(R.string.month08);
        	month09 = mContext.getString(R.string.month09);
        	month10 = mContext.getString(R.string.month10);
        	month11 = mContext.getString(R.string.month11);
        	month12 = mContext.getString(R.string.month12);
        	
        	month01_abb = mContext.getString(R.string.month01_abb);
        	month02_abb = mContext.getString(R.string.month02_abb);
        	month03_abb = mContext.getString(R.string.month03_abb);
        	month04_abb = mContext.getString(R.string.month04_abb);
        	month05_abb = mContext.getString(R.string.month05_abb);
        	month06_abb = mContext.getString(R.string.month06_abb);
        	month07_abb = mContext.getString(R.string.month07_abb);
        	month08_abb = mContext.getString(R.string.month08_abb);
        	month09_abb = mContext.getString(R.string.month09_abb);
        	month10_abb = mContext.getString(R.string.month10_abb);
        	month11_abb = mContext.getString(R.string.month11_abb);
        	month12_abb = mContext.getString(R.string.month12_abb);
        	
        	day01 = mContext.getString(R.string.day01);
        	day02 = mContext.getString(R.string.day02);
        	day03 = mContext.getString(R.string.day03);
        	day04 = mContext.getString(R.string.day04);
        	day05 = mContext.getString(R.string.day05);
        	day06 = mContext.getString(R.string.day06);
        	day07 = mContext.getString(R.string.day07);
        	
            tonight = mContext.getString(R.string.tonight);
            today = mContext.getString(R.string.today);
            tomorrow = mContext.getString(R.string.tomorrow);
            
            morning = mContext.getString(R.string.morining);
            afternoon = mContext.getString(R.string.afternoon);
            evening = mContext.getString(R.string.evening);
            night = mContext.getString(R.string.night);
        }   
        
        /**
         * Returns 1 to 12 for a month's full name, its abbreviation, or the abbreviation followed
         * by '.' or ','; returns -1 otherwise. Branches are tried from January on, so if two
         * resources share a spelling, the earlier month wins. Example: the October abbreviation
         * followed by ',' gives 10.
         */
        static public int getMonth(String sMonth) {
            int iMonth = -1;

            // if need to add element, must add its own abb after abb plus ".", "," format

            if (sMonth.equals(month01) || sMonth.equals(month01_abb)
                    || sMonth.equals(month01_abb + ".") || sMonth.equals(month01_abb + ",")) {
                iMonth = 1;
            } else if (sMonth.equals(month02) || sMonth.equals(month02_abb)
                    || sMonth.equals(month02_abb + ".") || sMonth.equals(month02_abb + ",")) {
                iMonth = 2;
            } else if (sMonth.equals(month03) || sMonth.equals(month03_abb)
                    || sMonth.equals(month03_abb + ".") || sMonth.equals(month03_abb + ",")) {
                iMonth = 3;
            } else if (sMonth.equals(month04) || sMonth.equals(month04_abb)
                    || sMonth.equals(month04_abb + ".") || sMonth.equals(month04_abb + ",")) {
                iMonth = 4;
            } else if (sMonth.equals(month05) || sMonth.equals(month05_abb)
                    || sMonth.equals(month05_abb + ".") || sMonth.equals(month05_abb + ",")) {
                iMonth = 5;
            } else if (sMonth.equals(month06) || sMonth.equals(month06_abb)
                    || sMonth.equals(month06_abb + ".") || sMonth.equals(month06_abb + ",")) {
                iMonth = 6;
            } else if (sMonth.equals(month07) || sMonth.equals(month07_abb)
                    || sMonth.equals(month07_abb + ".") || sMonth.equals(month07_abb + ",")) {
                iMonth = 7;
            } else if (sMonth.equals(month08) || sMonth.equals(month08_abb)
                    || sMonth.equals(month08_abb + ".") || sMonth.equals(month08_abb + ",")) {
                iMonth = 8;
            } else if (sMonth.equals(month09) || sMonth.equals(month09_abb)
                    || sMonth.equals(month09_abb + ".") || sMonth.equals(month09_abb + ",")) {
                iMonth = 9;
            } else if (sMonth.equals(month10) || sMonth.equals(month10_abb)
                    || sMonth.equals(month10_abb + ".") || sMonth.equals(month10_abb + ",")) {
                iMonth = 10;
            } else if (sMonth.equals(month11) || sMonth.equals(month11_abb)
                    || sMonth.equals(month11_abb + ".") || sMonth.equals(month11_abb + ",")) {
                iMonth = 11;
            } else if (sMonth.equals(month12) || sMonth.equals(month12_abb)
                    || sMonth.equals(month12_abb + ".") || sMonth.equals(month12_abb + ",")) {
                iMonth = 12;
            }

            return iMonth;
        }
        
        /**
         * Maps day01 to day07 onto arrDayOfWeek positions 0 to 6, so day01 is paired with sunday.
         * A word matching none of them is returned unchanged.
         */
        static String getEnglishWeekDay(String weekday) {
            if (weekday.equals(day01)) {
                weekday = arrDayOfWeek[0];
            } else if (weekday.equals(day02)) {
                weekday = arrDayOfWeek[1];
            } else if (weekday.equals(day03)) {
                weekday = arrDayOfWeek[2];
            } else if (weekday.equals(day04)) {
                weekday = arrDayOfWeek[3];
            } else if (weekday.equals(day05)) {
                weekday = arrDayOfWeek[4];
            } else if (weekday.equals(day06)) {
                weekday = arrDayOfWeek[5];
            } else if (weekday.equals(day07)) {
                weekday = arrDayOfWeek[6];
            }
            return weekday;
        }
    }

    /**
     * After this, and until addLinks runs again, there is no context for showPopup (including
     * clicks on spans already attached) or for the ambiguous-date path of toDate.
     */
    public static final void clearInfo() {
        mContext = null;
    }
    
    /**
     * Returns true when at least one link was attached. The context and reference time are stored
     * before the mask check, so even a zero mask replaces them. The order of the gather calls does
     * not decide which link survives; pruneOverlaps ranks all matches by position and length.
     */
    public static final boolean addLinks(Spannable text, int mask, Context context, long modifiedTime ) {
    	mContext = context;
    	mModifiedTime = modifiedTime;

        if (mask == 0) return false;

    	setWesternDateTimeFormat();
        
        // Captured before any new span is added. InternalURLSpan is a ClickableSpan rather than a
        // URLSpan, so this array holds only the URL spans the text carried on entry, such as tel:
        // links.
        URLSpan[] old = text.getSpans(0, text.length(), URLSpan.class);
        ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();

        if ((mask & DATE_TIME) != 0) {
        	gatherLinks(links, text, STANDARD_ONLY_DATE_PATTERN, new String[] {
        		STANDARD_DATE_TIME_1_SCHEME
            });
        	
        	gatherLinks(links, text, STANDARD_ONLY_TIME_PATTERN, new String[] {
        		STANDARD_DATE_TIME_2_SCHEME
        	});        	
        	
        	gatherLinks(links, text, STANDARD_DATE_TIME_PATTERN, new String[] {
        		STANDARD_DATE_TIME_3_SCHEME
            });
        	gatherLinks(links, text, STANDARD_TIME_DATE_PATTERN, new String[] {
        		STANDARD_DATE_TIME_4_SCHEME
        		});
        	
            gatherLinks(links, text, ENGLISH_ONLY_DATE_PATTERN, new String[] {
            		ENGLISH_DATE_TIME_1_SCHEME,
            });            
            
            gatherLinks(links, text, ENGLISH_DATE_TIME_PATTERN, new String[] {
            		ENGLISH_DATE_TIME_2_SCHEME,
            });
            
            gatherLinks(links, text, ENGLISH_TIME_DATE_PATTERN, new String[] {
            		ENGLISH_DATE_TIME_3_SCHEME,
            });            
                        
            gatherLinks(links, text, ENGLISH_DATE_KEYWORD_PATTERN, new String[] {
            		ENGLISH_DATE_TIME_4_SCHEME,
            });
            
            gatherLinks(links, text, ENGLISH_TIME_KEYWORD_PATTERN, new String[] {
            		ENGLISH_DATE_TIME_5_SCHEME,
            });
           
            
            // Only the language code is compared, so every country variant of French or Korean
            // gets those patterns.
            String currentLanguage = mContext.getResources().getConfiguration().locale.getLanguage();           	

            // Of these branches, only French and Korean gather anything. The other listed
            // languages, and any language not listed, keep just the slash and English patterns.
            if ("cs".equals(currentLanguage)) {    
            } else if ("da".equals(currentLanguage)) {    
            } else if ("de".equals(currentLanguage)) {    
            } else if ("es".equals(currentLanguage)) {    
            } else if ("fr".equals(currentLanguage)) {
       			
                gatherLinks(links, text, WESTERN_ONLY_DATE_PATTERN, new String[] {
        	    	   WESTERN_DATE_TIME_1_SCHEME,
        	    });
        	
                gatherLinks(links, text, WESTERN_DATE_TIME_PATTERN, new String[] {
        	       WESTERN_DATE_TIME_2_SCHEME,
        	    }); 
        
                gatherLinks(links, text, WESTERN_TIME_DATE_PATTERN, new String[] {
                	WESTERN_DATE_TIME_3_SCHEME,
        	    });                        
                
                gatherLinks(links, text, WESTERN_DATE_KEYWORD_PATTERN, new String[] {
                	WESTERN_DATE_TIME_4_SCHEME,
    	    	});

                gatherLinks(links, text, WESTERN_TIME_KEYWORD_PATTERN, new String[] {
                	WESTERN_DATE_TIME_5_SCHEME,
    	    	});
                
            } else if ("hr".equals(currentLanguage)) {    
            } else if ("it".equals(currentLanguage)) {
               	
            } else if ("lv".equals(currentLanguage)) { 
            } else if ("lt".equals(currentLanguage)) { 
            } else if ("hu".equals(currentLanguage)) { 
            } else if ("nl".equals(currentLanguage)) { 
            } else if ("pl".equals(currentLanguage)) { 
            } else if ("pt".equals(currentLanguage)) { 
            } else if ("ro".equals(currentLanguage)) { 
            } else if ("sk".equals(currentLanguage)) { 
            } else if ("sl".equals(currentLanguage)) { 
            } else if ("fi".equals(currentLanguage)) {
            } else if ("sv".equals(currentLanguage)) { 
            } else if ("tr".equals(currentLanguage)) { 
            } else if ("el".equals(currentLanguage)) { 
            } else if ("bg".equals(currentLanguage)) { 
            } else if ("ru".equals(currentLanguage)) { 
            } else if ("sr".equals(currentLanguage)) { 
            } else if ("uk".equals(currentLanguage)) { 
            } else if (currentLanguage.equals(Locale.KOREAN.getLanguage())) { 
                           	
                // The Korean patterns are fixed literals and, unlike the WESTERN ones, need no
                // resource loading.
                gatherLinks(links, text, KOREAN_ONLY_DATE_PATTERN, new String[] {
                	KOREAN_DATE_TIME_1_SCHEME,
        	    });            

                gatherLinks(links, text, KOREAN_DATE_TIME_PATTERN, new String[] {
	            	KOREAN_DATE_TIME_2_SCHEME,
    	    	});
                
                gatherLinks(links, text, KOREAN_TIME_DATE_PATTERN, new String[] {
                	KOREAN_DATE_TIME_3_SCHEME,
    	    	});                        
                
                gatherLinks(links, text, KOREAN_DATE_KEYWORD_PATTERN, new String[] {
                	KOREAN_DATE_TIME_4_SCHEME,
    	    	});

                gatherLinks(links, text, KOREAN_TIME_KEYWORD_PATTERN, new String[] {
                	KOREAN_DATE_TIME_5_SCHEME,
                });
                
                // Runs after the longer Korean patterns; a bare time inside a longer Korean match
                // is later dropped by pruneOverlaps because it lies inside that match.
                gatherLinks(links, text, KOREAN_ONLY_TIME_PATTERN, new String[] {
                	KOREAN_DATE_TIME_6_SCHEME,
    	    	});
            }
        }
        
        // By this point, any link lying inside a longer one has been removed, so each such date is
        // converted once.
        pruneOverlaps(links);
        // Nothing survived, so the text's existing spans are left as they were.
        if (links.size() == 0) {
            return false;
        }
        
        
        for (LinkSpec link: links) {
            // Example: with memo time 2013/10/02, "tomorrow 3pm" followed by "today 9am" makes
            // applyLink move the reference to 10/03 for the first link; without this reset the
            // second link would also land on 10/03.
            mModifiedTime = modifiedTime;
            applyLink(link.url, link.start, link.end, text);
            // Drop phone number links that overlap a detected date
            for (int i = old.length - 1; i >= 0; i--) {
                String oldLink = old[i].getURL();
                if (oldLink.startsWith("tel:")) {
                    // Two spans overlap when each starts before the other ends, so a tel: span
                    // ending exactly where the date starts is kept. Example: a tel span from 0 to
                    // 10 and a date from 5 to 15 overlap, so the tel span is removed.
                    if (text.getSpanStart(old[i]) < link.end && text.getSpanEnd(old[i]) > link.start) {
                        text.removeSpan(old[i]);
                    }
                }
            }
        }

        return true;
    }
    
    
   ///////////////////////////////////////////////////////////////////////////////////////////////
   // Define Pattern
   ///////////////////////////////////////////////////////////////////////////////////////////////
   // <DATE_TIME_PATTERN> : <ONLY_DATE_PATTERN> + [, ] + <ONLY_TIME_PATTERN>
   // <TIME_DATE_PATTERN> : <ONLY_TIME_PATTERN> + [, ] + <ONLY_DATE_PATTERN>
   ///////////////////////////////////////////////////////////////////////////////////////////////   
   public final static Pattern STANDARD_ONLY_DATE_PATTERN = Pattern.compile("(((18|19|20|21)\\d{2}\\/([1][0-2]|[1-9]|[0][1-9])\\/([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9]))" + "|"
			                                                                + "(([1][0-2]|[1-9]|[0][1-9])\\/([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])\\/(18|19|20|21)\\d{2})" + "|"
			                                                                + "(([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])\\/([1][0-2]|[1-9]|[0][1-9])\\/(18|19|20|21)\\d{2})" + ")");

   /**
    * Matches times such as "19:05", "7pm", "7 PM", "7:05", "11:30am" and "7:5"; a bare hour such
    * as "7" is not a time. The hour:minute alternative accepts hours 00 to 19 and 1 to 9.
    */
   public final static Pattern STANDARD_ONLY_TIME_PATTERN = Pattern.compile("(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))"           +  // 13:00 ~ 23:59
                                                                              "|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])"               +  // hour with am / pm
                                                                              "|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)" + ")"); // hour:minute with optional am / pm

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////   
   public final static Pattern STANDARD_DATE_TIME_PATTERN = Pattern.compile("(((18|19|20|21)\\d{2}\\/([1][0-2]|[1-9]|[0][1-9])\\/([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])[ \\,][ ]?(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))" + "|"
			                                                            + "(([1][0-2]|[1-9]|[0][1-9])\\/([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])\\/(18|19|20|21)\\d{2}[ \\,][ ]?(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))" + "|"
		                                                                + "(([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])\\/([1][0-2]|[1-9]|[0][1-9])\\/(18|19|20|21)\\d{2}[ \\,][ ]?(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))" + ")");
                                                                     
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public final static Pattern STANDARD_TIME_DATE_PATTERN = Pattern.compile("(((((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))[ \\,][ ]?(18|19|20|21)\\d{2}\\/([1][0-2]|[1-9]|[0][1-9])\\/([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9]))" + "|"
                                                                           + "((((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))[ \\,][ ]?([1][0-2]|[1-9]|[0][1-9])\\/([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])\\/(18|19|20|21)\\d{2})" + "|"
                                                                           + "((((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))[ \\,][ ]?([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])\\/([1][0-2]|[1-9]|[0][1-9])\\/(18|19|20|21)\\d{2})" +")");

   // English month names: month day year / day month year
   public final static Pattern ENGLISH_ONLY_DATE_PATTERN = Pattern.compile("(((((J(anuary|uly)|Ma(rch|y)|August|(Octo|Decem)ber)|((J(an|ul)|Ma(r|y)|Aug|Oct|Dec)[\\.\\,]?)) (0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|3(0(th)?|1(st)?))|((April|June|(Sept|Nov)ember)|((Apr|Jun|Sep|Nov)[\\.\\,]?)) (0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|30(th)?)|(February|Feb[\\.\\,]?) (0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?))|(February|Feb[\\.\\,]?) 29(th)?(?= ((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26]))))|((0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|3(0(th)?|1(st)?)) ((J(anuary|uly)|Ma(rch|y)|August|(Octo|Decem)ber)|((J(an|ul)|Ma(r|y)|Aug|Oct|Dec)[\\.\\,]?))|(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|30(th)?) ((April|June|(Sept|Nov)ember)|((Apr|Jun|Sep|Nov)[\\.\\,]?))|(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?)) (February|Feb[\\.\\,]?)|29(th)? (February|Feb[\\.\\,]?)(?= ((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26]))))) (18|19|20|21)\\d{2})");

   /**
    * English date then time, e.g. "October 2nd 2013, 3pm" or "Oct. 2 2013 10:30 am". Month words
    * match only with a capital first letter.
    */
   public final static Pattern ENGLISH_DATE_TIME_PATTERN = Pattern.compile("(((((J(anuary|uly)|Ma(rch|y)|August|(Octo|Decem)ber)|((J(an|ul)|Ma(r|y)|Aug|Oct|Dec)[\\.\\,]?)) (0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|3(0(th)?|1(st)?))|((April|June|(Sept|Nov)ember)|((Apr|Jun|Sep|Nov)[\\.\\,]?)) (0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|30(th)?)|(February|Feb[\\.\\,]?) (0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?))|(February|Feb[\\.\\,]?) 29(th)?(?= ((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26]))))|((0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|3(0(th)?|1(st)?)) ((J(anuary|uly)|Ma(rch|y)|August|(Octo|Decem)ber)|((J(an|ul)|Ma(r|y)|Aug|Oct|Dec)[\\.\\,]?))|(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|30(th)?) ((April|June|(Sept|Nov)ember)|((Apr|Jun|Sep|Nov)[\\.\\,]?))|(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?)) (February|Feb[\\.\\,]?)|29(th)? (February|Feb[\\.\\,]?)(?= ((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26]))))) (18|19|20|21)\\d{2}[ \\,][ ]?(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))");

   /**
    * Time first, e.g. "3pm, Oct. 2 2013" or "10:30 2 October 2013". The year stays last, which the
    * ENGLISH_DATE_TIME_3 branch of applyLink depends on.
    */
   public final static Pattern ENGLISH_TIME_DATE_PATTERN = Pattern.compile("((((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))[ \\,][ ]?((((J(anuary|uly)|Ma(rch|y)|August|(Octo|Decem)ber)|((J(an|ul)|Ma(r|y)|Aug|Oct|Dec)[\\.\\,]?)) (0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|3(0(th)?|1(st)?))|((April|June|(Sept|Nov)ember)|((Apr|Jun|Sep|Nov)[\\.\\,]?)) (0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|30(th)?)|(February|Feb[\\.\\,]?) (0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?))|(February|Feb[\\.\\,]?) 29(th)?(?= ((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26]))))|((0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|3(0(th)?|1(st)?)) ((J(anuary|uly)|Ma(rch|y)|August|(Octo|Decem)ber)|((J(an|ul)|Ma(r|y)|Aug|Oct|Dec)[\\.\\,]?))|(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|[2]([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|30(th)?) ((April|June|(Sept|Nov)ember)|((Apr|Jun|Sep|Nov)[\\.\\,]?))|(0[1-9]|([1](st)?|[2](nd)?|[3](rd)?|[4-90](th)?)|[1][0-9](th)?|2([1](st)?|[2](nd)?|[3](rd)?|[4-80](th)?)) (February|Feb[\\.\\,]?)|29(th)? (February|Feb[\\.\\,]?)(?= ((0[48]|[2468][048]|[13579][26])00|[0-9]{2}(0[48]|[2468][048]|[13579][26]))))) (18|19|20|21)\\d{2})");

   // tonight / today / tomorrow, optionally followed by a time
   public final static Pattern ENGLISH_DATE_KEYWORD_PATTERN = Pattern.compile("(([tT](onight|oday|omorrow))([ \\,][ ]?(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))?)");

   // weekday followed by a time or a time of day keyword
   public final static Pattern ENGLISH_TIME_KEYWORD_PATTERN = Pattern.compile("((([sS](unday|aturday))|([mM]onday)|([tT](uesday|hursday))|([wW]ednesday)|([fF]riday))[ \\,][ ]?((((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))|((([mM]orning) ([0][6-9]|[1][0-1]|[6-9])(\\:)([0-5][0-9]|[1-9]))|(([aA]fternoon) ([0][1-5]|[1][2]|[1-5])(\\:)([0-5][0-9]|[1-9]))|(([eE]vening) ([0][6-9]|[1][0]|[6-9])(\\:)([0-5][0-9]|[1-9]))|(([nN]ight) ([0][8-9]|[1][0-2]|[8-9])(\\:)([0-5][0-9]|[1-9])))))");
                                                                                  
  // e.g. 2013년 10월 2일
  public final static Pattern KOREAN_ONLY_DATE_PATTERN = Pattern.compile("((18|19|20|21)\\d{2}년 ([1][0-2]|[1-9]|[0][1-9])월 ([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])일)");

  // e.g. 12시 / 12시 00분
  public final static Pattern KOREAN_ONLY_TIME_PATTERN = Pattern.compile("(((([0-1][0-9]|[1-9])시)[ ]?(([0-5][0-9]|[1-9])분)?))");
  
  // e.g. 2013년 10월 15일 10시 / 2013년 10월 15일 1:00pm
  public final static Pattern KOREAN_DATE_TIME_PATTERN = Pattern.compile("((18|19|20|21)\\d{2}년 ([1][0-2]|[1-9]|[0][1-9])월 ([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])일[ \\,][ ]?(((([0-1][0-9]|[1-9])시)[ ]?(([0-5][0-9]|[1-9])분)?)"                    + "|"
	    		                                           + "(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))))");

  
  // e.g. 10시 2013년 10월 15일 / 10:00PM 2013년 10월 15일
  public final static Pattern KOREAN_TIME_DATE_PATTERN = Pattern.compile("((((([0-1][0-9]|[1-9])시)[ ]?(([0-5][0-9]|[1-9])분)?)|(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))[ \\,][ ]?(18|19|20|21)\\d{2}년 ([1][0-2]|[1-9]|[0][1-9])월 ([1-2][0-9]|[3][0-1]|[1-9]|[0][1-9])일)");

  // 오늘 / 내일 followed by a time
  public final static Pattern KOREAN_DATE_KEYWORD_PATTERN = Pattern.compile("(((오늘|내일)[ \\,][ ]?(((([0-1][0-9]|[1-9])시)[ ]?(([0-5][0-9]|[1-9])분)?)"
                                                                             + "|(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))))"
                                                                             + "([ \\,][ ]?(((([0-1][0-9]|[1-9])시)[ ]?(([0-5][0-9]|[1-9])분)?)|"
                                                                             + "(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?))))?)");
  
  // 월화수목금토일 요일 + 시간(24시 형식, 오전, 오후, 밤, 새벽 등)
  public final static Pattern KOREAN_TIME_KEYWORD_PATTERN = Pattern.compile("(((([일월화수목금토]요일))[ \\,][ ]?(((([1][3-9])|([2][0-3]))[\\:]([0-5][0-9]|[1-9]))|(([0-1][0-9]|[1-9])[ ]?[aApP][mM])|(([0-1][0-9]|[1-9])[\\:]([0-5][0-9]|[1-9])([ ]?[aApP][mM])?)))"
                                                                          + "|(((([일월화수목금토]요일))[ \\,][ ]?)?(((새벽) (([0][1-5]|[1-5])시([ ]([0-5][0-9]|[1-9])분)?|([0][1-5]|[1-5])(\\:)([0-5][0-9]|[1-9])))|((아침) (([0][6-9]|[1][0-1]|[6-9])시([ ]([0-5][0-9]|[1-9])분)?|([0][6-9]|[1][0-1]|[6-9])(\\:)([0-5][0-9]|[1-9])))"
                                                                          + "|((오전) (([0][6-9]|[1][0-1]|[6-9])시([ ]([0-5][0-9]|[1-9])분)?|([0][6-9]|[1][0-1]|[6-9])(\\:)([0-5][0-9]|[1-9])))" 
                                                                          + "|((오후) (([0][1-5]|[1][2]|[1-5])시([ ]([0-5][0-9]|[1-9])분)?|([0][1-5]|[1][2]|[1-5])(\\:)([0-5][0-9]|[1-9])))"
                                                                          + "|((저녁) (([0][6-9]|[1][0]|[6-9])시([ ]([0-5][0-9]|[1-9])분)?|([0][6-9]|[1][0]|[6-9])(\\:)([0-5][0-9]|[1-9])))" 
                                                                          + "|((밤) (([0][8-9]|[1][0-2]|[8-9])시([ ]([0-5][0-9]|[1-9])분)?|([0][8-9]|[1][0-2]|[8-9])(\\:)([0-5][0-9]|[1-9])))))"
                                                                          + "|((([일월화수목금토]요일))[ \\,][ ]?((([0-1][0-9]|[1-9])시)[ ]?(([0-5][0-9]|[1-9])분)?)))");
  
  /**
   * Public entry to the same dialog. Like showPopup, it needs the context from the latest addLinks
   * call.
   */
  public static void ShowDlg(String time, boolean isAllDay, String desc){
	  showPopup(time, isAllDay, desc);
  }
  
  /**
   * Copies of the most recent showPopup arguments, overwritten on each call; nothing in this class
   * reads them.
   */
  public static String dlgTime;
  public static boolean dlgIsAllDay;
  public static String dlgDesc;
  
  /**
   * Asks whether to add the event; the time string is parsed only when the confirm button is
   * pressed. Reading the resources and building the dialog use the static context, so addLinks
   * must have run and clearInfo must not have run since.
   */
  protected static void showPopup(String time, boolean isAllDay, String desc) {
      isShoingDlg = true;
      dlgTime = time;
      dlgIsAllDay = isAllDay;
      dlgDesc = desc;
      
      String title = mContext.getString(R.string.add_to_calendar_title);
      String messgae = mContext.getString(R.string.add_to_calendar_message);

      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
      builder.setTitle(title);
      builder.setMessage(messgae);
      builder.setIcon(android.R.drawable.ic_dialog_alert);
      // Consumes a long press of the menu key while the dialog is open; every other key goes on to
      // the default dialog handling. When the menu press is not long, the case falls through into
      // the empty default and returns false.
      builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
              switch (keyCode) {
              case KeyEvent.KEYCODE_MENU:
                  if (event.isLongPress()) {
                      return true;
                  }
              default:
              }
              return false;
          }
      });
      builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              // toDate returns the current time for text it cannot read, so the editor still
              // opens, starting at the moment of the click.
              long t = toDate(time).getTime();
              Intent i = new Intent();
              i.setAction(Intent.ACTION_EDIT);
              // Asks for an activity that edits a calendar event item, passing the start time in
              // milliseconds, the all-day flag and the memo text as extras.
              i.setType("vnd.android.cursor.item/event");
              i.putExtra("beginTime", t);
              i.putExtra("allDay", isAllDay);
              i.putExtra("description", desc);
              mContext.startActivity(i);
              isShoingDlg = false;
          }
      })
      .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
        	  isShoingDlg = false;
          }
      });

      AlertDialog addToCalendarConfirmDialog = builder.create();
      addToCalendarConfirmDialog.show();
  }

  /**
   * Turns one link into a time string and attaches it as a clickable span from start to end. The
   * url's scheme prefix selects the branch, and each branch rewrites the matched text into
   * year/month/day followed by an optional time such as "15:00", "3pm" or "10:", which toDate
   * later normalizes. Date-only matches set the all-day flag, and relative words move
   * mModifiedTime forward. A url with no known prefix is stored unchanged.
   */
  private static final void applyLink(String url, int start, int end, Spannable text) {
      String sTime = url;
      // Default-locale formatter for the reference date, e.g. "2013/10/02". format receives the
      // long reference time boxed as a Long, which DateFormat reads as milliseconds.
      SimpleDateFormat mYearMonthDayFormat = new SimpleDateFormat("yyyy/MM/dd");
      // English abbreviations such as "Wed" let the weekday branches find the memo's weekday by
      // prefix in arrDayOfWeek, whatever the device language.
      SimpleDateFormat mDayOfWeekFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
      InternalURLSpan mInternalURLSpan = new InternalURLSpan(mContext);
      Boolean bAllDay = false;
      // The whole memo text, not just the matched part, becomes the event description.
      mInternalURLSpan.setDescription(text.toString());
      // Slash date alone, in year/month/day, month/day/year or day/month/year order. It is kept as
      // written and toDate works out the order. Example: "2013/10/2" becomes "2013/10/2 00:00".
      if (sTime.startsWith(STANDARD_DATE_TIME_1_SCHEME)) {
    	  bAllDay = true;
    	  sTime = sTime.substring(STANDARD_DATE_TIME_1_SCHEME.length()) + " 00:00";
      } else if (sTime.startsWith(STANDARD_DATE_TIME_2_SCHEME)) {
    	  String sTimePart = sTime.substring(STANDARD_DATE_TIME_2_SCHEME.length());
          StringBuffer sbTime = new StringBuffer(mYearMonthDayFormat.format(mModifiedTime));
          sbTime.append(' ');
          sbTime.append(sTimePart);
          sTime = sbTime.toString();    
      } else if (sTime.startsWith(STANDARD_DATE_TIME_3_SCHEME)) {
          sTime = sTime.substring(STANDARD_DATE_TIME_3_SCHEME.length());
      } else if (sTime.startsWith(STANDARD_DATE_TIME_4_SCHEME)) {
          String sTimePart = sTime.substring(STANDARD_DATE_TIME_4_SCHEME.length());
          // am or pm is joined to its number first so the time stays one token. Example: "3 PM,
          // 10/2/2013" becomes "3pm 10/2/2013", splits into time and date, and is swapped to
          // "10/2/2013 3pm".
          String [] temp = sTimePart.toLowerCase().replace(" am", "am").replace(" pm", "pm").replace(",", " ").trim().replaceAll("\\s+", " ").split(" ");		          
          sTime = temp[1] + " " + temp[0]; 
      } else if (sTime.startsWith(ENGLISH_DATE_TIME_1_SCHEME)) {
    	  bAllDay = true;
    	  String month = "", day = ""; 
    	  String sTimePart = sTime.substring(ENGLISH_DATE_TIME_1_SCHEME.length());
          String[] temp = sTimePart.split(" ");
          
          for (int i = 0; i < 2; i++)
          {
        	  if (getMonth(temp[i]) > 0) {
        		  month = Integer.toString(getMonth(temp[i]));
        		  day = temp[Math.abs(i - 1)];
        		  // A day of three or more characters carries an ordinal suffix, so its last two
        		  // characters are cut: "2nd" gives "2" and "31st" gives "31", while "10" is kept.
        		  // Example: "2nd October 2013" gives "2013/10/2 00:00".
        		  if (day.length() >= 3) {
        			  day = day.substring(0, day.length() - 2);
        		  }    		  
        		  break;
        	  }
          }
          
          String year = temp[2];         
          sTime = year + "/" + month + "/" + day + " 00:00";
      } else if (sTime.startsWith(ENGLISH_DATE_TIME_2_SCHEME)) {
    	  String month = "", day = ""; 
    	  String sTimePart = sTime.substring(ENGLISH_DATE_TIME_2_SCHEME.length());    	  
          String[] temp = sTimePart.split("[ \\,]+");
          
          for (int i = 0; i < 2; i++)
          {
        	  if (getMonth(temp[i]) > 0) {
        		  month = Integer.toString(getMonth(temp[i]));
        		  day = temp[Math.abs(i - 1)];
        		  if (day.length() >= 3) {
        			  day = day.substring(0, day.length() - 2);
        		  }    		  
        		  break;
        	  }
          }
          
          // Commas split tokens as spaces do, so "Oct 2 2013,3pm" gives the year "2013" and the
          // time "3pm".
          String year = temp[2];          
          String sTimeDate = year + "/" + month + "/" + day;
          StringBuffer sbTime = new StringBuffer(sTimeDate);
          
          // Every token after the year is part of the time and is rejoined with single spaces.
          // Example: "Oct 2 2013 10:30 am" gives "2013/10/2 10:30 am".
          for (int i = 3; i < temp.length; i++)
          {
        	  sbTime.append(' ');
              sbTime.append(temp[i]);
          }
          
          sTime = sbTime.toString();
      } else if (sTime.startsWith(ENGLISH_DATE_TIME_3_SCHEME)) {
    	  String month = "", day = ""; 
    	  String sTimePart = sTime.substring(ENGLISH_DATE_TIME_3_SCHEME.length());
          String[] temp = sTimePart.split("[ \\,]+");
          
          for (int i = temp.length - 2; i > 0; i--)
          {
        	  if (getMonth(temp[i]) > 0) {
        		  month = Integer.toString(getMonth(temp[i]));
        		  // A month in the second-to-last position means day-month order, so the day comes
        		  // before it; otherwise the day follows the month. Example: "3 pm 2 Oct 2013"
        		  // splits into 3, pm, 2, Oct, 2013. Oct is at index 3, the day is "2", and the
        		  // first two tokens form the time, giving "2013/10/2 3 pm".
        		  day = (i == temp.length - 2) ? temp[i - 1] : temp[i + 1];
        		  if (day.length() >= 3) {
        			  day = day.substring(0, day.length() - 2);
        		  }    		  
        		  break;
        	  }
          }

          String year = temp[temp.length - 1];
          String sTimeDate = year + "/" + month + "/" + day;
          StringBuffer sbTime = new StringBuffer(sTimeDate);
          
          // The first length minus 3 tokens are the time; the last three are month, day and year.
          for (int i = 0; i < temp.length - 3; i++)
          {
        	  sbTime.append(' ');
              sbTime.append(temp[i]);
          }
          
          sTime = sbTime.toString();
      } else if (sTime.startsWith(ENGLISH_DATE_TIME_4_SCHEME)) {
          String sTimePart = sTime.substring(ENGLISH_DATE_TIME_4_SCHEME.length());
          String [] temp = sTimePart.split("[ \\,]+");
          if (sTimePart.toLowerCase().startsWith("tomorrow")) {
              mModifiedTime = mModifiedTime + (1000*60*60*24);
          }
          
          // Tokens after the keyword are the time. Example: memo time 2013/10/02 and "Tomorrow,
          // 3pm" give "2013/10/03 3pm".
          if (temp.length != 1) {
              String sTimeDate = mYearMonthDayFormat.format(mModifiedTime);
              StringBuffer sbTime = new StringBuffer(sTimeDate);
              for (int i = 1; i < temp.length; i++)
              {
                  sbTime.append(' ');
                  sbTime.append(temp[i]);
              }
              
              sTime = sbTime.toString();
          } else {
              // A keyword alone: tonight becomes 8pm on the reference date, while today and
              // tomorrow become an all-day event at midnight.
              if (sTimePart.toLowerCase().startsWith("tonight")) {
            	  sTime = mYearMonthDayFormat.format(mModifiedTime) + " 8pm";
              } else {
            	  sTime = mYearMonthDayFormat.format(mModifiedTime) + " 00:00";
            	  bAllDay = true;
              }
          }
      } else if (sTime.startsWith(ENGLISH_DATE_TIME_5_SCHEME)) {
    	  int oldDay = -1, newDay = -1;
    	  String sCurDay = mDayOfWeekFormat.format(mModifiedTime);
    	  String sTimePart = sTime.substring(ENGLISH_DATE_TIME_5_SCHEME.length());
          String [] temp = sTimePart.split("[ \\,]+");

          // newDay is the index of the named weekday. oldDay is the index of the memo's weekday,
          // found by prefix because "EEE" gives an English abbreviation such as "Wed".
          for (int i = 0; i < arrDayOfWeek.length; i++)
          {
        	  	if (temp[0].toLowerCase().equals(arrDayOfWeek[i]))
        	  		newDay = i;
        	  
        	  	if (arrDayOfWeek[i].startsWith(sCurDay.toLowerCase()))
        	  		oldDay = i;
          }
          
          // The same weekday gives a gap of 0 and keeps the memo's date; an earlier weekday wraps
          // into the next week. Example: a memo on Wednesday (index 3) and "Monday 3pm" (index 1)
          // give a gap of -2, so 5 days are added. The largest shift, 6 days, is 518,400,000 ms
          // and fits in an int.
          int gap = newDay - oldDay;
          if (gap > 0) {
        	  mModifiedTime += (gap*60*60*24*1000);
          } else if (gap < 0) {
        	  mModifiedTime += (7+gap)*60*60*24*1000;
          }
          
          String sTimeDate = mYearMonthDayFormat.format(mModifiedTime);
          StringBuffer sbTime = new StringBuffer(sTimeDate);
          // A time-of-day word puts the clock time at index 2. morning keeps it as written, while
          // afternoon, evening and night append pm. Example: "Friday evening 7:30" gives the
          // Friday date plus "7:30pm".
          if (temp[1].equalsIgnoreCase("morning"))
          {        	  
              sbTime.append(' ');
              sTime = sbTime.append(temp[2]).toString();          
          } else if (temp[1].equalsIgnoreCase("afternoon") || temp[1].equalsIgnoreCase("evening") || temp[1].equalsIgnoreCase("night")) {
        	  sbTime.append(' ');
        	  sTime = sbTime.append(temp[2] + "pm").toString();
          } else {
	          // Plain clock time after the weekday, such as "3pm" or "19:05"; every remaining
	          // token is appended.
	          for (int i = 1; i < temp.length; i++)
	          {
	              sbTime.append(' ');
	              sbTime.append(temp[i]);
	          }
	          
	          sTime = sbTime.toString();
          }                  
      } else if (sTime.startsWith(KOREAN_DATE_TIME_1_SCHEME)) {
    	bAllDay = true;
        String sTimePart = sTime.substring(KOREAN_DATE_TIME_1_SCHEME.length());
        sTimePart = sTimePart.replace("년 ", "/");
        sTimePart = sTimePart.replace("월 ", "/");
        sTimePart = sTimePart.replace("일", "");
        sTime = sTimePart + " 00:00";
      } else if (sTime.startsWith(KOREAN_DATE_TIME_2_SCHEME)) {
    	// Times in am/pm form pass through untouched, because only the Korean unit markers are
    	// rewritten. Example: "2013년 10월 15일 1:00pm" gives "2013/10/15 1:00pm".
    	String sTimePart = sTime.substring(KOREAN_DATE_TIME_2_SCHEME.length());
        sTimePart = sTimePart.replace("년 ", "/");
        sTimePart = sTimePart.replace("월 ", "/");
        sTimePart = sTimePart.replace("일", "");
        // "시 " and then any other "시" become a colon. Example: "2013년 10월 15일 10시 30분" becomes
        // "2013/10/15 10:30", and "2013년 10월 15일 10시" becomes "2013/10/15 10:".
        sTimePart = sTimePart.replace("시 ", ":");
        sTimePart = sTimePart.replace("분", "");
        sTimePart = sTimePart.replace("시", ":");
        sTime = sTimePart;        
      } else if (sTime.startsWith(KOREAN_DATE_TIME_3_SCHEME)) {
    	String sTimePart = sTime.substring(KOREAN_DATE_TIME_3_SCHEME.length());
        sTimePart = sTimePart.replace("년 ", "/");
        sTimePart = sTimePart.replace("월 ", "/");
        sTimePart = sTimePart.replace("일", "");
        sTimePart = sTimePart.replace("시 ", ":");
        sTimePart = sTimePart.replace("분", "");
        sTimePart = sTimePart.replace("시", ":");
        // Move the leading time behind the date
        int beginIndex = sTimePart.indexOf('/');
        // The year begins four characters before the first slash, and the character just before
        // the year is the separator, so everything before that is the time. Example: "10시 2013년
        // 10월 15일" becomes "10:2013/10/15" (the "시 " replacement swallows the space) and then
        // "2013/10/15 10". "10시 30분 2013년 10월 15일" becomes "2013/10/15 10:30".
        sTimePart = sTimePart.substring(beginIndex - 4, sTimePart.length()) + " " + sTimePart.substring(0, beginIndex - 5);
        sTime = sTimePart;
      } else if (sTime.startsWith(KOREAN_DATE_TIME_4_SCHEME)) {
    	String sTimePart = sTime.substring(KOREAN_DATE_TIME_4_SCHEME.length());
        sTimePart = sTimePart.replace("시 ", ":");
        sTimePart = sTimePart.replace("분", "");
        sTimePart = sTimePart.replace("시", ":");
        String [] temp = sTimePart.split("[ \\,]+");
                
        if (sTimePart.startsWith("내일")) {
        	mModifiedTime += 86400000;
        }
        
        if (temp.length != 1) {
            String sTimeDate = mYearMonthDayFormat.format(mModifiedTime);
            sTime = sTimeDate;
            
            for (int i = 1; i < temp.length; i++)
            {
                sTime = sTime + " " + temp[i];
            }
        } else {
            sTime = mYearMonthDayFormat.format(mModifiedTime) + " 00:00";   
            bAllDay = true;
        }
      } else if (sTime.startsWith(KOREAN_DATE_TIME_5_SCHEME)) {	 
    	  int oldDay = -1, newDay = -1;
    	  String sCurDay = mDayOfWeekFormat.format(mModifiedTime);
    	  String sTimePart = sTime.substring(KOREAN_DATE_TIME_5_SCHEME.length());
    	  sTimePart = sTimePart.replace("시 ", ":");
          sTimePart = sTimePart.replace("분", "");
          sTimePart = sTimePart.replace("시", ":");
          String [] temp = sTimePart.split("[ \\,]+");  
          String weekday = getEnglishWeekDay(temp[0]);
          String time;
          
          // getEnglishWeekDay returns a non-weekday unchanged, so a changed value means the first
          // token was a weekday.
          if (!temp[0].equals(weekday))
          {        	  
              for (int i = 0; i < arrDayOfWeek.length; i++)
              {
            	  	if (weekday.equals(arrDayOfWeek[i]))
            	  		newDay = i;
            	  
            	  	if (arrDayOfWeek[i].startsWith(sCurDay.toLowerCase()))
            	  		oldDay = i;
              }
              
              int gap = newDay - oldDay;
              if (gap > 0) {
            	  mModifiedTime += (gap*60*60*24*1000);
              } else if (gap < 0) {
            	  mModifiedTime += (7+gap)*60*60*24*1000;
            	  
              }
              
              // The weekday is used up; the tokens after it are read as below.
              temp = Arrays.copyOfRange(temp, 1, temp.length);
          }
          time = temp[0];
                    
          sTime = mYearMonthDayFormat.format(mModifiedTime);
          // Morning words keep the clock time as written; afternoon, evening and night words add "
          // pm", which toDate turns into the hour plus 12. Example: "금요일 저녁 7시" becomes the tokens
          // 금요일, 저녁 and "7:". That gives the Friday date plus " 7: pm", which toDate reads as
          // 19:00.
          if (time.equals("아침") || time.equals("새벽") || time.equals("오전"))
          {        	              
        	  for (int i = 1; i < temp.length; i++)
              {
        		  sTime = sTime + " " + temp[i];
              }              
          } else if (time.equals("오후") || time.equals("저녁") || time.equals("밤")) {        	  
        	  for (int i = 1; i < temp.length; i++)
              {
        		  sTime = sTime + " " + temp[i];
              }
        	  
        	  sTime = sTime + " pm";
          } else {
        	  // A weekday with a plain time, e.g. "월요일 13:00" or "월요일 3시"
        	  for (int i = 0; i < temp.length; i++)
              {
        		  sTime = sTime + " " + temp[i];
              }
          }
      } else if (sTime.startsWith(KOREAN_DATE_TIME_6_SCHEME)) {
    	String sTimePart = sTime.substring(KOREAN_DATE_TIME_6_SCHEME.length());
	    sTimePart = sTimePart.replace("시 ", ":");
	    sTimePart = sTimePart.replace("분", "");
	    sTimePart = sTimePart.replace("시", ":");
	    sTime = mYearMonthDayFormat.format(mModifiedTime) + " " + sTimePart;
      }else if (sTime.startsWith(WESTERN_DATE_TIME_1_SCHEME)) {
    	  bAllDay = true;
    	  String month = "", day = ""; 
    	  String sTimePart = sTime.substring(WESTERN_DATE_TIME_1_SCHEME.length());
          String[] temp = sTimePart.split(" ");
          
          for (int i = 0; i < 2; i++)
          {
        	  if (ResourceString.getMonth(temp[i]) > 0) {
        		  month = Integer.toString(ResourceString.getMonth(temp[i]));
        		  day = temp[Math.abs(i - 1)];
        		  if (day.length() >= 3) {
        			  day = day.substring(0, day.length() - 2);
        		  }    		  
        		  break;
        	  }
          }
          
          String year = temp[2];         
          sTime = year + "/" + month + "/" + day + " 00:00";
      } else if (sTime.startsWith(WESTERN_DATE_TIME_2_SCHEME)) {
    	  String month = "", day = ""; 
    	  String sTimePart = sTime.substring(WESTERN_DATE_TIME_2_SCHEME.length());    	  
          // Date then time: tokens 0 and 1 are the month and day in either order, token 2 is the
          // year, and the rest is the time.
          String[] temp = sTimePart.split("[ \\,]+");
          
          for (int i = 0; i < 2; i++)
          {
        	  if (ResourceString.getMonth(temp[i]) > 0) {
        		  month = Integer.toString(ResourceString.getMonth(temp[i]));
        		  day = temp[Math.abs(i - 1)];
        		  if (day.length() >= 3) {
        			  day = day.substring(0, day.length() - 2);
        		  }    		  
        		  break;
        	  }
          }
          
          String year = temp[2];          
          sTime = year + "/" + month + "/" + day;
          
          for (int i = 3; i < temp.length; i++)
          {
              sTime = sTime + " " + temp[i];
          }          
      } else if (sTime.startsWith(WESTERN_DATE_TIME_3_SCHEME)) {
    	  String month = "", day = ""; 
    	  String sTimePart = sTime.substring(WESTERN_DATE_TIME_3_SCHEME.length());
          String[] temp = sTimePart.split("[ \\,]+");
          
          // Time first: the same search as in the English time-date branch, from the
          // second-to-last token backward.
          for (int i = temp.length - 2; i > 0; i--)
          {
        	  if (ResourceString.getMonth(temp[i]) > 0) {
        		  month = Integer.toString(ResourceString.getMonth(temp[i]));
        		  day = (i == temp.length - 2) ? temp[i - 1] : temp[i + 1];
        		  if (day.length() >= 3) {
        			  day = day.substring(0, day.length() - 2);
        		  }    		  
        		  break;
        	  }
          }

          String year = temp[temp.length - 1];
          sTime = year + "/" + month + "/" + day;
                    
          for (int i = 0; i < temp.length - 3; i++)
          {
              sTime = sTime + " " + temp[i];
          }          
      } else if (sTime.startsWith(WESTERN_DATE_TIME_4_SCHEME)) {
    	  String sTimePart = sTime.substring(WESTERN_DATE_TIME_4_SCHEME.length());
          String [] temp = sTimePart.split("[ \\,]+");
          // The keyword is compared case-insensitively with the localized tomorrow word; a match
          // moves the reference one day ahead.
          if (sTimePart.toLowerCase().startsWith(ResourceString.tomorrow.toLowerCase())) {
              mModifiedTime = mModifiedTime + (1000*60*60*24);
          }
          
          if (temp.length != 1) {
              String sTimeDate = mYearMonthDayFormat.format(mModifiedTime);
              sTime = sTimeDate;
              
              for (int i = 1; i < temp.length; i++)
              {
                  sTime = sTime + " " + temp[i];
              }
          } else {
              // The localized tonight word alone gives 8pm; any other keyword alone gives an
              // all-day event at midnight.
              if (sTimePart.toLowerCase().startsWith(ResourceString.tonight.toLowerCase())) {
            	  sTime = mYearMonthDayFormat.format(mModifiedTime) + " 8pm";
              } else {
            	  sTime = mYearMonthDayFormat.format(mModifiedTime) + " 00:00";
            	  bAllDay = true;
              }
          }       
      } else if (sTime.startsWith(WESTERN_DATE_TIME_5_SCHEME)) {
    	  	  int oldDay = -1, newDay = -1;
          	  String sCurDay = mDayOfWeekFormat.format(mModifiedTime);
          	  String sTimePart = sTime.substring(WESTERN_DATE_TIME_5_SCHEME.length());
              String [] temp = sTimePart.split("[ \\,]+");
              // The localized weekday is replaced by its English name, so the gap is found as in
              // the English weekday branch.
              String weekday = ResourceString.getEnglishWeekDay(temp[0]);
              
              temp[0] = weekday;

              for (int i = 0; i < arrDayOfWeek.length; i++)
              {
            	  	if (temp[0].toLowerCase().equals(arrDayOfWeek[i]))
            	  		newDay = i;
            	  
            	  	if (arrDayOfWeek[i].startsWith(sCurDay.toLowerCase()))
            	  		oldDay = i;
              }
              
              int gap = newDay - oldDay;
              if (gap > 0) {
            	  mModifiedTime += (gap*60*60*24*1000);
              } else if (gap < 0) {
            	  mModifiedTime += (7+gap)*60*60*24*1000;
              }              

              sTime = mYearMonthDayFormat.format(mModifiedTime);
              // Time-of-day words are compared case-insensitively with the localized resources.
              // Afternoon, evening and night append pm, as in the English branch.
              if (temp[1].equalsIgnoreCase(ResourceString.morning))
              {        	              
            	  sTime += (" " + temp[2]);          
              } else if (temp[1].equalsIgnoreCase(ResourceString.afternoon) || temp[1].equalsIgnoreCase(ResourceString.evening) || temp[1].equalsIgnoreCase(ResourceString.night)) {
            	  sTime += (" " + temp[2] + "pm");
              } else {
                  for (int i = 1; i < temp.length; i++)
                  {
                      sTime += (" " + temp[i]);
                  }
              }     
      }
      // The span keeps the converted string and the all-day flag; the popup reads them on click.
      mInternalURLSpan.setTimeString(sTime);
      mInternalURLSpan.setAllDay(bAllDay);
      // Exclusive at both ends, so text typed directly before or after the date does not become
      // part of the span.
      text.setSpan(mInternalURLSpan, start, end,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  /**
   * A new SimpleDateFormat in the default locale on each call. It parses leniently by default,
   * which is why toDate checks the result by formatting it back.
   */
  private static DateFormat getDateFormat(String format) {
      return new SimpleDateFormat(format);
  }

  /**
   * Normalizes a string from applyLink into year/month/day hour:minute and parses it; a null or
   * unreadable string yields the current time. A non-numeric field reaching Integer.parseInt
   * throws NumberFormatException, a subclass of the declared IllegalArgumentException. Example:
   * "10/2/2013 3pm" loses "pm", becomes the fields 10 2 2013 3 00, is read as month 10 day 2, and
   * ends as "2013/10/02 15:00".
   */
  static public Date toDate(String dateStr) throws IllegalArgumentException {
      boolean bPM= false, bAM = false;
      Date defaultDate = new Date();
      Date rDate = defaultDate;
      
      if (dateStr != null ) {
    	  dateStr = dateStr.toLowerCase();    	  
    	  // A "pm" anywhere marks the afternoon and is removed; "am" is checked only when there is
    	  // no "pm".
    	  if (dateStr.contains("pm")) {
              bPM = true;
              dateStr = dateStr.replace("pm", "");
          } else if (dateStr.contains("am")) {
        	  bAM = true;
        	  dateStr = dateStr.replace("am", "");
          }
          
    	  dateStr = dateStr.trim().replace('/', ' ');
          // An hour without minutes gets ":00", and a trailing colon, as produced by the Korean
          // branches, gets "00". Example: "2013 10 15 10:" becomes "2013 10 15 10:00".
          if (!dateStr.contains(":")) {
              dateStr += ":00";
          } else if (dateStr.endsWith(":")) {
              dateStr += "00";
          }
          
          dateStr = dateStr.replace(':', ' ');
          dateStr = dateStr.replace(',', ' ').trim().replaceAll("\\s+", " ");
          Log.d("MemoLinkify", "dateStr = "+dateStr);
          // Only text that splits into exactly five fields (year, month, day, hour, minute) is
          // parsed; anything else gives the current time.
          String[] dateStrArr = dateStr.split(" ");
          if (dateStrArr.length != 5) {
              return defaultDate;
          }
          String[] newDateStrArr = new String[5];
          // Starts as a copy of the fields; the entries are reordered below when the year is not
          // first.
          System.arraycopy(dateStrArr, 0, newDateStrArr, 0, dateStrArr.length);

          // A first field shorter than four characters means the year is last. A second field
          // above 12 can only be a day, giving month/day/year; a first field above 12 gives
          // day/month/year; anything else is ambiguous. Example: "25/12/2013" is read as 25
          // December.
          if (dateStrArr[0].length() < 4) {
              newDateStrArr[0] = dateStrArr[2];          
              if (Integer.parseInt(dateStrArr[1]) > 12) {
                  // (month/day/year) format
                  newDateStrArr[1] = dateStrArr[0];
                  newDateStrArr[2] = dateStrArr[1];
              } else if (Integer.parseInt(dateStrArr[0]) > 12) {
                  // (day/month/year) format
                  newDateStrArr[1] = dateStrArr[1];
                  newDateStrArr[2] = dateStrArr[0];
              } else {
                  // Ambiguous date format
                  newDateStrArr[1] = dateStrArr[0];
                  newDateStrArr[2] = dateStrArr[1];
                  
                  // if user set the DMY format on system date & time settings, user take the DMY format by force.
                  String curDateFormat = Settings.System.getString(mContext.getContentResolver(), Settings.System.DATE_FORMAT);
                  // Settings.System.DATE_FORMAT holds the user's chosen pattern, and only the
                  // exact value "dd-MM-yyyy" switches the ambiguous case to day first. Example:
                  // "05/06/2013" is 6 May by default and 5 June with that setting.
                  if (curDateFormat != null && curDateFormat.equals("dd-MM-yyyy")) {
                      newDateStrArr[1] = dateStrArr[1];
                      newDateStrArr[2] = dateStrArr[0];                      
                  }
              }
          }	
          
          // Pads the month, day, hour and minute to two digits. The round trip below compares with
          // the zero-padded output of "yyyy/MM/dd HH:mm", so an unpadded "2013/10/2" would be
          // rejected.
          for (int i = 1; i < newDateStrArr.length; i++) {
              if (newDateStrArr[i].length() == 1) {
                  newDateStrArr[i] = "0" + newDateStrArr[i];
              }
          }
          
          // "pm" adds 12 to the hour, so "3pm" becomes 15 and "12pm" stays 12; "12am" becomes 00.
          if (bPM) {
              int hour = Integer.parseInt(newDateStrArr[3]) % 12 + 12;
              newDateStrArr[3] = hour + "";
          } else if (bAM && newDateStrArr[3].equals("12")) {
              newDateStrArr[3] = "00";
          }

    	  String joinedDate = newDateStrArr[0] + "/" + newDateStrArr[1] + "/" + newDateStrArr[2] + " " + newDateStrArr[3] + ":" + newDateStrArr[4];
          joinedDate = joinedDate.trim();
          
          DateFormat df = getDateFormat("yyyy/MM/dd HH:mm");
          try {
          	rDate = df.parse(joinedDate);
          	// Double Check
          	if(!joinedDate.equals(df.format(rDate))) {
          		rDate = defaultDate;			
          	}
          } catch (ParseException e) {
          	rDate = defaultDate;
          }
      }
      return rDate;
  }

  private static final String makeUrl(String s, String[] prefixes, Matcher m) {
      boolean hasPrefix = false;
      for (int i = 0; i < prefixes.length; i++) {
          if (s.regionMatches(true, 0, prefixes[i], 0, prefixes[i].length())) {
              hasPrefix = true;
              // Replace with proper capitalization
              if (!s.regionMatches(false, 0, prefixes[i], 0, prefixes[i].length())) {
                  return prefixes[i] + s.substring(prefixes[i].length());
              }
              break;
          }
      }
      if (!hasPrefix) {
          return prefixes[0] + s;
      }
      return s;
  }

  /**
   * Adds one LinkSpec per match, holding the match's character range. Matches of one pattern do
   * not overlap, because find resumes after the previous match, but matches of different patterns
   * can; pruneOverlaps resolves those.
   */
  private static final void gatherLinks(ArrayList<LinkSpec> links,
          Spannable s, Pattern pattern, String[] schemes) {
      Matcher m = pattern.matcher(s);
      while (m.find()) {
          int start = m.start();
          int end = m.end();
          LinkSpec spec = new LinkSpec();

          spec.url = makeUrl(m.group(0), schemes, m);
          spec.start = start;
          spec.end = end;
          links.add(spec);
      }
  }

  /**
   * Sorts by start, longer first for equal starts, then walks adjacent pairs and removes the inner
   * or shorter of two overlapping links. After a removal the index stays put, so one long link can
   * remove several following ones. Example: "2013/10/2 3pm" yields a date-time link from 0 to 13,
   * a date link from 0 to 9 and a time link from 10 to 13; both shorter links lie inside the first
   * and are removed.
   */
  private static final void pruneOverlaps(ArrayList<LinkSpec> links) {
      Comparator<LinkSpec> c = new Comparator<LinkSpec>() {
          public final int compare(LinkSpec a, LinkSpec b) {
              if (a.start < b.start) return -1;
              if (a.start > b.start) return 1;
              if (a.end < b.end) return 1;
              if (a.end > b.end) return -1;
              return 0;
          }

          public final boolean equals(Object o) { return false; }
      };
      Collections.sort(links, c);
      int len = links.size();
      int i = 0;
      while (i < len - 1) {
          LinkSpec a = links.get(i);
          LinkSpec b = links.get(i + 1);
          int remove = -1;

          if ((a.start <= b.start) && (a.end > b.start)) {
              if (b.end <= a.end) {
                  remove = i + 1;
              } else if ((a.end - a.start) > (b.end - b.start)) {
                  remove = i + 1;
              } else if ((a.end - a.start) < (b.end - b.start)) {
                  remove = i;
              }

              if (remove != -1) {
                  links.remove(remove);
                  len--;
                  continue;
              }
          }
          i++;
      }
  }

  // Clickable date span that offers to add the event to the calendar
  static class InternalURLSpan extends ClickableSpan  {
      Context mContext;
      String mTime;
      boolean mIsAllDay;
      String mDesc;
      /**
       * Takes nothing from the listener; a span built this way has no time, description or
       * context.
       */
      public InternalURLSpan(android.view.View.OnClickListener onClickListener) {
      }

      public InternalURLSpan(Context c) {
          mContext = c;
      }
      
      public void setTimeString(String str) {
          mTime = str;
      }

      public void setDescription(String str) {
          mDesc = str;
      }
      
      public void setAllDay(boolean isAllDay) {
          mIsAllDay = isAllDay;
      }
      
      @Override
      public void onClick(View arg0) {
          // The popup uses MemoLinkify's static context from the latest addLinks call, not this
          // span's own mContext.
          showPopup(mTime, mIsAllDay, mDesc);
      }

  }

  /**
   * Fixed English month lookup used by the ENGLISH branches of applyLink: full name, three-letter
   * abbreviation, or abbreviation with '.' or ','; for May, only the bare word. Case-sensitive;
   * returns -1 when nothing matches.
   */
  static int getMonth(String sMonth) {
      int iMonth = -1;
      
      // if need to add element, must add its own abb after abb plus ".", "," format

      if (sMonth.equals("January") || sMonth.equals("Jan") || sMonth.equals("Jan.") || sMonth.equals("Jan,")) {
          iMonth = 1;
      } else if (sMonth.equals("February") || sMonth.equals("Feb") || sMonth.equals("Feb.") || sMonth.equals("Feb,")) {
          iMonth = 2;
      } else if (sMonth.equals("March") || sMonth.equals("Mar") || sMonth.equals("Mar.") || sMonth.equals("Mar,")) {
          iMonth = 3;
      } else if (sMonth.equals("April") || sMonth.equals("Apr") || sMonth.equals("Apr.") || sMonth.equals("Apr,")) {
          iMonth = 4;
      } else if (sMonth.equals("May")) {
          iMonth = 5;
      } else if (sMonth.equals("June") || sMonth.equals("Jun") || sMonth.equals("Jun.") || sMonth.equals("Jun,")) {
          iMonth = 6;
      } else if (sMonth.equals("July") || sMonth.equals("Jul") || sMonth.equals("Jul.") || sMonth.equals("Jul,")) {
          iMonth = 7;
      } else if (sMonth.equals("August") || sMonth.equals("Aug") || sMonth.equals("Aug.") || sMonth.equals("Aug,")) {
          iMonth = 8;
      } else if (sMonth.equals("September") || sMonth.equals("Sep") || sMonth.equals("Sep.") || sMonth.equals("Sep,")) {
          iMonth = 9;
      } else if (sMonth.equals("October") || sMonth.equals("Oct") || sMonth.equals("Oct.") || sMonth.equals("Oct,")) {
          iMonth = 10;
      } else if (sMonth.equals("November") || sMonth.equals("Nov") || sMonth.equals("Nov.") || sMonth.equals("Nov,")) {
          iMonth = 11;
      } else if (sMonth.equals("December") || sMonth.equals("Dec") || sMonth.equals("Dec.") || sMonth.equals("Dec,")) {
          iMonth = 12;
      }

      return iMonth;
  }
  
  /**
   * Fixed Korean counterpart of ResourceString.getEnglishWeekDay, mapping 일요일 to sunday through
   * 토요일 to saturday. Other words come back unchanged, which the Korean weekday branch of applyLink
   * uses to tell whether a match begins with a weekday.
   */
  static String getEnglishWeekDay(String weekday) {
      if (weekday.equals("일요일")) {
          weekday = arrDayOfWeek[0];
      } else if (weekday.equals("월요일")) {
          weekday = arrDayOfWeek[1];
      } else if (weekday.equals("화요일")) {
          weekday = arrDayOfWeek[2];
      } else if (weekday.equals("수요일")) {
          weekday = arrDayOfWeek[3];
      } else if (weekday.equals("목요일")) {
          weekday = arrDayOfWeek[4];
      } else if (weekday.equals("금요일")) {
          weekday = arrDayOfWeek[5];
      } else if (weekday.equals("토요일")) {
          weekday = arrDayOfWeek[6];
      }
      return weekday;
  }
}
