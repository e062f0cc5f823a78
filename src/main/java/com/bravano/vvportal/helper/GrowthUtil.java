/*
 * Works out a baby's age in months between a start time and a moment, using the device's default
 * calendar and time zone.
 */
package com.bravano.vvportal.helper;

import androidx.core.util.Pair;

import java.util.Calendar;

/** Age arithmetic for the baby growth records. */
public final class GrowthUtil {

    private GrowthUtil() {
    }

    /**
     * Age in months at ts, counted from the birthday, or from the due date when the baby came
     * early (corrected age). first is the number of whole months; second is the exact age in
     * months with the running month as a fraction of its length, e.g. 3 and 3.5 half way through
     * the fourth month. A time before the start gives 0 and 0. All times are milliseconds.
     */
    public static Pair<Integer, Float> calcMonthAge(long birthday, long dueDate, long ts) {
        // The later of the two times is the start, so a due date of 0 or one before the birthday
        // leaves the birthday in use.
        long start = dueDate > birthday ? dueDate : birthday;
        if (ts <= start) return new Pair<>(0, 0f);

        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(start);
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(ts);

        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
                + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        Calendar monthStart = (Calendar) from.clone();
        monthStart.add(Calendar.MONTH, months);
        // Example: start 31 January, ts 15 March; the month difference is 2, but 31 January plus 2
        // months is 31 March, past ts, so months drops to 1 and monthStart becomes 28 February
        // because Calendar clamps the day.
        if (monthStart.getTimeInMillis() > ts) {
            months--;
            monthStart = (Calendar) from.clone();
            monthStart.add(Calendar.MONTH, months);
        }
        // Both ends are added to the start, not to each other, so clamping in a short month does
        // not carry on; in the example above (not a leap year) monthEnd is 31 March and the
        // fraction is 15 days over 31, giving 1 and about 1.48.
        Calendar monthEnd = (Calendar) from.clone();
        monthEnd.add(Calendar.MONTH, months + 1);
        float fraction = (ts - monthStart.getTimeInMillis())
                / (float) (monthEnd.getTimeInMillis() - monthStart.getTimeInMillis());
        return new Pair<>(months, months + fraction);
    }
}
