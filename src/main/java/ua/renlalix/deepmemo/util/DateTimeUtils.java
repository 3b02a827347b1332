package ua.renlalix.deepmemo.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import ua.renlalix.deepmemo.R;

public class DateTimeUtils {
    /**
     * Short weekday names indexed by Calendar.DAY_OF_WEEK (1..7); index 0 is empty.
     */
    public static String[] weekdays = new DateFormatSymbols().getShortWeekdays();

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    private static DateTimeUtils sInstance;

    private final Context mContext;

    private DateTimeUtils(Context context) {
        mContext = context;
    }

    public static synchronized DateTimeUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DateTimeUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * How long ago the time was: "just now" under a minute (and for future times), minutes under
     * an hour, hours under twelve hours, then "today" or "yesterday" with the time of day, and
     * the date and time for anything older.
     */
    public String getTimeDiffString(long millis) {
        long diff = System.currentTimeMillis() - millis;
        if (diff < MINUTE) {
            return mContext.getString(R.string.hint_timestamp_just_now);
        }
        if (diff < HOUR) {
            return mContext.getString(R.string.hint_timestamp_minutes_ago, (int) (diff / MINUTE));
        }
        if (diff < 12 * HOUR) {
            int hours = (int) (diff / HOUR);
            if (hours == 1) {
                return mContext.getString(R.string.hint_timestamp_hour_ago);
            } else if (hours < 5) {
                return mContext.getString(R.string.hint_timestamp_hour234_ago, hours);
            } else {
                return mContext.getString(R.string.hint_timestamp_hours_ago, hours);
            }
        }

        Date date = new Date(millis);
        String time = DateFormat.getTimeFormat(mContext).format(date);
        long today = trunc(new Date()).getTime();
        if (millis >= today) {
            return mContext.getString(R.string.hint_timestamp_today, time);
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(today);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        if (millis >= yesterday.getTimeInMillis()) {
            return mContext.getString(R.string.hint_timestamp_yesterday, time);
        }
        return DateFormat.getDateFormat(mContext).format(date) + " " + time;
    }

    /**
     * The local midnight that starts the date's day.
     */
    public static Date trunc(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
