/*
 * Reads the current local date and time once from a new calendar and formats it in one of four
 * layouts chosen by an int constant. The date part is day, English month abbreviation and year;
 * the time part is zero-padded 24-hour hh:mm:ss.
 */
package com.ibm.micro.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Timestamp produces common timestamp formats used in the tools.
 */

public class Timestamp {
    /**
     * These four constants are the only type values getTimestamp handles; any other value returns
     * null.
     */
    public static final int TS_TIME = 0;
    public static final int TS_DATE = 1;
    public static final int TS_FULL = 2;
    public static final int TS_FULL_S = 3;
    private static final String [] MONTH = { "Jan" , "Feb", "Mar", "Apr", "May" , 
                                "Jun", "Jul" , "Aug" , "Sep" , "Oct", "Nov" , "Dec" }; 
    public static String getTimestamp( int type ) {
        Calendar c= new GregorianCalendar();
        /* date format dd-MMM-yyyy */
        int mInt = c.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, so it indexes MONTH directly; the day is not zero-padded,
        // so the fifth prints as 5.
        StringBuffer ddMMMyyyy = new StringBuffer().append( c.get(Calendar.DAY_OF_MONTH) )
            .append("-")
            .append(MONTH[mInt])
            .append("-")
            .append(c.get(Calendar.YEAR));
        
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute=  c.get(Calendar.MINUTE);
        int second=  c.get(Calendar.SECOND); 
        StringBuffer hhmmss = new StringBuffer();
        
        // Each field below 10 gets a leading zero, so 9 h 5 m 7 s gives 09:05:07.
        if( hour < 10 )  hhmmss.append("0");
        hhmmss.append( hour );
        hhmmss.append(":");
        if( minute < 10 )  hhmmss.append("0");
        hhmmss.append(minute);
        hhmmss.append(":");
        if( second < 10 )  hhmmss.append("0");
        hhmmss.append(second);
                
        switch (type) {
        case TS_TIME:
            return hhmmss.toString();
        case TS_DATE:
             return ddMMMyyyy.toString();
        case TS_FULL:
            return ddMMMyyyy.append(" ").append(hhmmss.toString()).toString();
        case TS_FULL_S:
            // Milliseconds are appended without padding, so 7 ms gives .7 rather than .007.
            return ddMMMyyyy.append(" ").append(hhmmss.toString()).append(".").append(c.get(Calendar.MILLISECOND)).toString();
            default: return null;
        }
    }
}
