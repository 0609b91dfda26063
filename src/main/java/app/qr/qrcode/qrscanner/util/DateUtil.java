/*
 * Checks whether a millisecond timestamp falls inside a trailing window chosen by matching a label
 * to the localized day, month or year strings. Any other label accepts every timestamp.
 */
package app.qr.qrcode.qrscanner.util;

import android.content.Context;

import app.qr.qrcode.qrscanner.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DateUtil {

    private DateUtil(){}

    public static boolean isPresent(long date, String day, Context context){
        if(day.equals(context.getResources().getString(R.string.day))){
            return date >= System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        }
        else if(day.equals(context.getResources().getString(R.string.month))){
            // The window is the current month's length counted back from now, e.g. 31 days in a
            // 31-day month, not from the month's first day.
            final int currentDaysInMonth = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
            return date >= System.currentTimeMillis() - TimeUnit.DAYS.toMillis(currentDaysInMonth);
        }
        else if(day.equals(context.getResources().getString(R.string.year))){
            final int currentDaysInYear = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_YEAR);
            return date >= System.currentTimeMillis() - TimeUnit.DAYS.toMillis(currentDaysInYear);
        }
        else return true;
    }
}
