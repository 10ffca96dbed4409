package com.synero.report2gov.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * TextToCalendar
 * Helpers for turning day-of-week text into calendar events
 * and display strings.
 */
public class TextToCalendar {
	
	/**
	 * addCalendarItem
	 * 		Opens the calendar app with a weekly recurring all-day event,
	 * 		starting on the nearest day listed in the recurrence.
	 * @param title event title
	 * @param recurNow comma separated day abbreviations (SU,MO,...)
	 * @param context context used to start the calendar activity
	 */
	public static void addCalendarItem(String title, String recurNow, Context context){
        // Offsets below count from today and keep the current time of day.
        Calendar cal = Calendar.getInstance();
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        Log.e("Calendar", recurNow);
        
        int minDuration = 7;
        String tokens[] = recurNow.split(",");
        for(String curDay : tokens){
            if(dow != intAbrDay(curDay))
            {
                // Adding 7 keeps the operand non-negative, so the result is the days ahead, 1 to
                // 6. On Thursday (5), Monday (2) gives (7-5+2)%7 = 4.
                int dayDiff = (7-dow + intAbrDay(curDay)) % 7;
                if (dayDiff < minDuration)
                    minDuration = dayDiff;
            } else {
                // A listed day equal to today makes the event start today, and no later token can
                // raise the offset above 0.
                minDuration = 0;
            }
        }
        
        cal.add(Calendar.DAY_OF_YEAR, minDuration);
        
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", cal.getTimeInMillis());
        intent.putExtra("allDay", true);
        // The day list is passed to the rule as given, so it must already use the SU..SA
        // abbreviations.
        intent.putExtra("rrule", "FREQ=WEEKLY;WKST=SU;BYDAY="+recurNow);
        // The end is one hour (3,600,000 ms) after the start, and the event is marked all-day.
        intent.putExtra("endTime", cal.getTimeInMillis()+60*60*1000);
        intent.putExtra("title", title);
        // This flag is needed because the context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
        	context.startActivity(intent);
        } catch (ActivityNotFoundException e){
            Toast.makeText(context, "You have no Calendar app installed.", Toast.LENGTH_LONG).show();
            Log.e("Calendar", "No application to handle request.\n" +
                    "Error = " + e.getMessage());
        }
	}
	
	/**
	 * abrDay
	 * 		Converts a full day name (or yesterday/today/tomorrow)
	 * 		into its two letter abbreviation.
	 * @param day
	 * @return the abbreviation, or an empty string if unknown
	 */
	public static String abrDay(String day){
        // Matching uses contains, so text around the name, such as "every monday", still matches.
        // For text holding two names, the order of the checks decides.
        day = day.toLowerCase().trim();
        String retVal = "";
        if(day.contains("sunday")) {
            retVal = "SU";
        } else if (day.contains("monday")) {
        	retVal = "MO";
        } else if (day.contains("tuesday")) {
        	retVal = "TU";
        } else if (day.contains("wednesday")) {
        	retVal = "WE";
        } else if (day.contains("thursday")) {
        	retVal = "TH";
        } else if (day.contains("friday")) {
        	retVal = "FR";
        } else if (day.contains("saturday")) {
        	retVal = "SA";
        } else {
        	Calendar cal = Calendar.getInstance();
            int dow = cal.get(Calendar.DAY_OF_WEEK);
            
            // English names keep the recursive calls below inside the checks above. The array is
            // indexed by the DAY_OF_WEEK values 1 to 7.
            DateFormatSymbols dfs = new DateFormatSymbols(Locale.ENGLISH);
            String weekdays[] = dfs.getWeekdays();
            if(day.equals("yesterday")){
                // Sunday (1) has no earlier entry, so yesterday wraps to SA.
                retVal = dow > Calendar.SUNDAY ? abrDay(weekdays[dow-1]) : "SA";
            } else if (day.equals("today")){
                retVal = abrDay(weekdays[dow]);
            } else if (day.equals("tomorrow")){
                // Saturday (7) wraps forward to SU.
                retVal = dow < Calendar.SATURDAY ? abrDay(weekdays[dow+1]) : "SU";
            } else {
                Log.e("Calendar", day);
            }
        }
        // Unknown text yields an empty string.
        return retVal;
	}

    /**
     * intDay
     * 		Converts a text based day of the week to a integer
     * 		based day of the week.
     * @param day
     * @return 1 (Sunday) to 7 (Saturday), or 0 if unknown
     */
	public static int intDay(String day) {
        // Unlike abrDay, the whole trimmed text must equal a name. The numbers match
        // Calendar.DAY_OF_WEEK.
        day = day.toLowerCase().trim();
        int retVal = 0;
        if(day.equals("sunday")) {
            retVal = Calendar.SUNDAY;
        } else if (day.equals("monday")) {
        	retVal = Calendar.MONDAY;
        } else if (day.equals("tuesday")) {
        	retVal = Calendar.TUESDAY;
        } else if (day.equals("wednesday")) {
        	retVal = Calendar.WEDNESDAY;
        } else if (day.equals("thursday")) {
        	retVal = Calendar.THURSDAY;
        } else if (day.equals("friday")) {
        	retVal = Calendar.FRIDAY;
        } else if (day.equals("saturday")) {
        	retVal = Calendar.SATURDAY;
        }
        return retVal;		
	}

    /**
     * intAbrDay
     * 		Converts a abbreviation of a day of the week into
     * 		a number based day of the week.
     * @param day
     * @return 1 (SU) to 7 (SA), or 0 if unknown
     */
	public static int intAbrDay(String day) {
        // The match is case sensitive, so only upper case abbreviations count.
        return day.equals("SU") ? Calendar.SUNDAY :
                day.equals("MO") ? Calendar.MONDAY :
                day.equals("TU") ? Calendar.TUESDAY :
                day.equals("WE") ? Calendar.WEDNESDAY :
                day.equals("TH") ? Calendar.THURSDAY :
                day.equals("FR") ? Calendar.FRIDAY :
                day.equals("SA") ? Calendar.SATURDAY : 0;
    }

    /**
     * calcRecurrence
     *		Converts a comma separated list of day names into
     *		a comma separated list of day abbreviations.
     * @param dayList
     * @return
     */
    public static String calcRecurrence(String dayList) {
        String recur = "";
        Log.e("Calendar", dayList);
        String tokens[] = dayList.split(",");
        for(String curDay : tokens){
            // Markup and entities are stripped before matching. An unknown name still adds an
            // empty entry, so "Monday,Funday" gives "MO,".
            recur += abrDay(Html.fromHtml(curDay).toString()) + ",";
        }
        // Drops the trailing comma. An empty list gives an empty string.
        return recur.substring(0, recur.length() - 1);
    }

    /**
     * friendlyDay
     *		Creates a user readable day string.
     * @param day
     * @return
     */
    public static String friendlyDay(String day) {
        Calendar cal = Calendar.getInstance();
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        // The Today label carries HTML font markup, so callers must render the result as HTML.
        if(dow == intDay(day))
            return "<font color='#E0941B'>Today</font>";
        else if(dow % 7 + 1 == intDay(day))
            return "Tomorrow";
        else if(dow == intDay(day) % 7 + 1)
            return "Yesterday";
        else
            return day;
    }

    /**
     * formatAttrValue
     *		Creates a user readable day string from provided
     *		input.
     * @param attrValue
     * @return the formatted days, or null if the value holds no day
     */
    public static String formatAttrValue(String attrValue) {
        boolean hasData = false;
        String day = "";
        String delim = "-";
        // An ampersand anywhere takes precedence over the dash as separator.
        if(attrValue.contains("&"))
            delim = "&";
        String tokens[] = attrValue.split(delim);
        for(String curDay : tokens){
            // Stops at the first token that is not exactly a day name, and later tokens are
            // dropped.
            if (intDay(curDay) == 0)
                break;
            else
                hasData = true;
            day += friendlyDay(curDay) + delim;
        }
        // Removes the trailing separator, then turns each separator into a comma, a br tag and a
        // newline. "Monday-Friday" becomes two lines when neither day is near today. The result is
        // null when the first token is no day.
        if (hasData)
            return day.substring(0, day.length() - 1).replaceAll(delim,",<br />\n");
        else
            return null;
    }

}
