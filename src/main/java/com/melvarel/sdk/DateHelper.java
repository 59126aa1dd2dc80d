package com.melvarel.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Class to help with date and hours conversions.
 */
class DateHelper {

    private SimpleDateFormat dateFormat;

    SimpleDateFormat getDateFormat(){
        // Dates are parsed in the device's default time zone, so the same string gives different
        // timestamps in different zones.
        if(this.dateFormat == null)
            this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return this.dateFormat;
    }

    /**
     * Gets the Date, taken from a JSONObject property, as a Unix timestamp.
     *
     * @param jsonObject: JSONObject containing the Date from the property to convert.
     * @param jsonObjectPropName: JSONObject property name containing the Date.
     *
     * @return The Date as a Unix timestamp.
     */
    long getDateAsUnixTimestamp(JSONObject jsonObject, String jsonObjectPropName){

        // Returns 0 for a missing, null, empty or unparseable value.
        long unixTimestamp = 0;

        SimpleDateFormat dateFormat = this.getDateFormat();

        try {
            if (!jsonObject.isNull(jsonObjectPropName)) {

                String dateStr = jsonObject.getString(jsonObjectPropName);

                if (!dateStr.equals("")) {
                    Date d = dateFormat.parse(dateStr);
                    if (d != null)
                        unixTimestamp = d.getTime();
                }
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while parsing the property " + jsonObjectPropName, e);
        }

        return unixTimestamp;
    }

    /**
     * Gets the time, taken from a JSONObject property, as a Unix timestamp.
     *
     * @param jsonObject: JSONObject containing the time from the property to convert.
     * @param jsonObjectPropName: JSONObject property name containing the time.
     *
     * @return The time as a Unix timestamp.
     */
    long getTimeAsUnixTimestamp(JSONObject jsonObject, String jsonObjectPropName){
        long unixTimestamp = 0;

        try {
            if (!jsonObject.isNull(jsonObjectPropName)) {

                String timeStr = jsonObject.getString(jsonObjectPropName);

                if (!timeStr.equals("")) {
                    // Expects "HH:mm:ss" and returns milliseconds since midnight. For example,
                    // "01:02:03" gives 3,600,000 + 120,000 + 3,000 = 3,723,000. Fewer than three
                    // parts throws, and 0 is returned.
                    String[] parts = timeStr.split(":");
                    unixTimestamp = (Integer.valueOf(parts[0]) * 60 * 60 * 1000)
                            + (Integer.valueOf(parts[1]) * 60 * 1000)
                            + (Integer.valueOf(parts[2]) * 1000);
                }
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while parsing the property " + jsonObjectPropName, e);
        }

        return unixTimestamp;
    }

    /**
     * Gets the time as a Unix timestamp.
     *
     * @param hour Hour of the time to convert.
     * @param minute Minute of the time to convert.
     * @param second Seconds of the time to convert.
     *
     * @return The time as a Unix timestamp.
     */
    long getTimeAsUnixTimestamp(int hour, int minute, int second){
        // Calculated in int before widening to long; for example, 23:59:59 gives 86,399,000.
        return (hour * 60 * 60 * 1000)
                + (minute * 60 * 1000)
                + (second * 1000);
    }
}
