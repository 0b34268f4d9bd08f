/*
 * Date helpers built on Calendar and SimpleDateFormat, plus a validity check that formats today as
 * yyyy-MM-dd and compares it with the fixed beginDate and expireDate to return one of the DAY_IS_*
 * codes.
 */
package cn.daltetor.comm;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatetimeUtils {
    /** 判断日期是否仍在有效期内
     * @return 0 有效期内
     * 1 早于有效期
     * 2 已过期
     */
    public final static int DAY_IS_OK = 0;
    public final static int DAY_IS_TOO_EARLY = 1;
    public final static int DAY_IS_EXPIRE = 2;
    public static final String beginDate = "2018-01-01";
    public static final String expireDate = "2018-07-01";

    /**
     * Returns Calendar.DAY_OF_WEEK for the current moment in the default time zone, so 1 is Sunday
     * through 7 is Saturday.
     */
    public static int getWeekOfDate() {
        Calendar cal = Calendar.getInstance();
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        cal.setTime(curDate);
        int w = cal.get(Calendar.DAY_OF_WEEK);
        return w;
    }

    public static String getCurrentDate(String format)
    {
        // A null format falls back to date plus time; the pattern uses the default locale and time
        // zone.
        String dateFormat = (format==null)? "yyyy-MM-dd HH:mm:ss": format;
        //获取当前系统时间
        final SimpleDateFormat dformat = new SimpleDateFormat(dateFormat);
        String str = dformat.format(new Date());
        return str;
    }

    // 是否day1大于day2
    public static boolean isDayAfter(String day1, String day2) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date1 = sdf.parse(day1);
        Date date2 = sdf.parse(day2);
        return date1.after(date2);
    }

    /**
     * Starts at 2 (expired) and keeps it if parsing fails. beginDate after today gives 1;
     * otherwise today not after expireDate gives 0. Because after() is strict, both bounding days
     * count as valid. The first try block only logs the two comparisons.
     */
    public static int checkAppExpire(){
        int ret = 2;
        String today = getCurrentDate("yyyy-MM-dd");
        try{
            boolean x = DatetimeUtils.isDayAfter(beginDate, today);
            boolean u = DatetimeUtils.isDayAfter(today, expireDate);
            Log.d("datetime", Boolean.toString(x) + Boolean.toString(u));
        }catch(ParseException e){
            e.printStackTrace();
        }
        try {
            if (DatetimeUtils.isDayAfter(beginDate, today)) ret = 1;
            else if (!DatetimeUtils.isDayAfter(today, expireDate)) ret = 0;
        }catch (ParseException e){
            e.printStackTrace();
        }

        return ret;
    }
}
