package kd.swc.hsbp.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public final class SWCDateTimeUtils {

    /**
     * The date at 00:00:00.000 of the same day; null stays null.
     */
    public static Date getDateWithoutMinTs(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
