package im.crisp.client.internal.util;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import im.crisp.client.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    
    /**
     * Full date style in the default locale.
     */
    public static String formatDate(Date date) {
        return SimpleDateFormat.getDateInstance(DateFormat.FULL).format(date);
    }
    
    private static String formatDateLong(Date date) {
        return SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }
    
    /**
     * Checks if two dates are the same day; ignores time information
     *
     * @param date      a date
     * @param otherDate another date
     *
     * @return true if the date arguments represent the same day; false if not
     */
    public static boolean isSameDay(@NonNull Date date, @NonNull Date otherDate) {
        // Both calendars come from Calendar.getInstance(), so time zone and settings match. After
        // truncation only the date fields decide equality.
        return truncateToDay(toCalendar(date)).equals(truncateToDay(toCalendar(otherDate)));
    }
    
    /**
     * Checks if a specified date is "today"; ignores time information
     *
     * @param date a date
     *
     * @return false if date is not "today", otherwise true
     */
    public static boolean isToday(@NonNull Date date) {
        return truncateToDay(toCalendar(date)).equals(truncateToDay(Calendar.getInstance()));
    }
    
    private static Calendar toCalendar(Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        return instance;
    }
    
    /**
     * Mutates and returns the same calendar.
     */
    private static Calendar truncateToDay(Calendar cal) {
        cal.clear(Calendar.MILLISECOND);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MINUTE);
        // Both hour fields are cleared. Leaving either one set would keep the time of day.
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.HOUR_OF_DAY);
        // AM_PM must go too, otherwise afternoon times resolve to noon
        cal.clear(Calendar.AM_PM);
        return cal;
    }
    
    
    /**
     * Format duration in milliseconds into textual time offset
     *
     * @param context    context of caller
     * @param durationMs duration in milliseconds
     *
     * @return string of formatted time offset
     */
    @NonNull
    public static String formatDuration(@NonNull Context context, long durationMs) {
        Resources resources = context.getResources();
        // Integer division already floors positive values. A future date gives a negative value,
        // which falls through to "now". For example, 5,400,000 ms gives 5400 s, then 90 min, then
        // 1 h, so the result is the one-hour plural.
        final int duration = (int) Math.floor(durationMs / 1000);
        final int minutes = (int) Math.floor(duration / 60);
        final int hour = (int) Math.floor(minutes / 60);
        // Buckets are 24 h or more, then hours, then minutes, then more than 15 s, else now.
        if (hour >= 24) {
            return resources.getString(R.string.crisp_duration_days);
        } else if (hour > 0) {
            return resources.getQuantityString(R.plurals.crisp_duration_hour, hour,
                    hour);
        } else if (minutes > 0) {
            return resources.getQuantityString(R.plurals.crisp_duration_minute,
                    minutes, minutes);
        } else if (duration > 15) {
            return resources.getString(R.string.crisp_duration_second);
        } else {
            return resources.getString(R.string.crisp_duration_now);
        }
    }
    
    /**
     * Format {@link Date} time offset
     *
     * @param context caller's context
     * @param date    {@link Date} object
     *
     * @return string of formatted time offset
     */
    @NonNull
    public static String formatTimeAgo(@NonNull Context context, Date date) {
        // Negative when date is in the future, which yields the "now" text.
        long durationMs = (new Date()).getTime() - date.getTime();
        Resources resources = context.getResources();
        final int duration = (int) Math.floor(durationMs / 1000);
        final int minutes = (int) Math.floor(duration / 60);
        final int hour = (int) Math.floor(minutes / 60);
        if (hour >= 24) {
            // From 24 hours on, the medium-style date is shown instead of a relative time.
            return formatDateLong(date);
        } else if (hour > 0) {
            return resources.getQuantityString(R.plurals.crisp_date_hour, hour,
                    hour);
        } else if (minutes > 0) {
            return resources.getQuantityString(R.plurals.crisp_date_minute,
                    minutes, minutes);
        } else if (duration > 15) {
            return resources.getString(R.string.crisp_date_second);
        } else {
            return resources.getString(R.string.crisp_date_now);
        }
    }
}
