/*
 * Holds the fields shared by SDK messages (title, body, id, optional string map, logical kind) and
 * converts a date string into epoch milliseconds.
 */
package com.melvarel.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

abstract class BaseMessage {
    enum LogicalType {
        push,
        inAppMessage,
        inAppContent
    }

    String title = "";
    String body = "";
    String id =  "";
    Hashtable<String,String> data = null;
    LogicalType logicalType = LogicalType.push;

    /**
     * Tries a plain number first (for example "1500" returns 1500), then an ISO-style pattern with
     * milliseconds, then one without, returning 0 if every attempt fails.
     */
    long convertToTimestamp(String date) {
        SimpleDateFormat format;
        long timestamp = 0;

        try{
            timestamp=Long.parseLong(date);
        }catch(Exception numberException){
            format =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.UK);
            // The patterns carry no zone, so the text is read as UTC rather than the device's
            // default zone.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsedDate= null;

            try {
                parsedDate = format.parse(date);
            } catch (Exception millisecondsPatternException){
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                        Locale.UK);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));

                try {
                    parsedDate = format.parse(date);
                }catch (Exception secondsPatternException) {
                   SMLog.e("SM_SDK", "Date could not be parsed", secondsPatternException);
                }
            }

            // Stays null when both patterns fail, leaving the 0 default.
            if (parsedDate != null) {
                timestamp = parsedDate.getTime();
            }
        }
        return timestamp;
    }
}
