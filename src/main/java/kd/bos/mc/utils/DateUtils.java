package kd.bos.mc.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    /** Days a password stays valid after it is set. */
    public static final int PASSWORD_VALID_DAYS = 90;

    private DateUtils() {
    }

    /**
     * A null date gives null.
     */
    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String getDate(long time, String pattern) {
        return formatDate(new Date(time), pattern);
    }

    public static String getDate(String pattern) {
        return formatDate(new Date(), pattern);
    }

    /**
     * When a password set now expires: PASSWORD_VALID_DAYS days from now.
     */
    public static Date getExpireTime() {
        return new Date(System.currentTimeMillis() + PASSWORD_VALID_DAYS * 24L * 60 * 60 * 1000);
    }
}
