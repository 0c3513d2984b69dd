package a.b.c.manager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates in milliseconds and local time.
 */
public class DateManager {

    /**
     * Parses a date, e.g. ("2024-04-01", "yyyy-MM-dd"). Numbers need not be zero-padded
     * ("2024-4-01", "2024-3" with "yyyy-MM"). Returns 0 when the text does not match.
     */
    public static long timestamp(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Formats a time in milliseconds, e.g. (ms, "yyyy-MM-dd HH:mm").
     */
    public static String string(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(ms);
    }

    public static int year(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * The month, 1 to 12.
     */
    public static int month(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        return calendar.get(Calendar.MONTH) + 1;
    }
}
