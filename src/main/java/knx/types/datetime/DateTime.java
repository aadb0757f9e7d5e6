/*
 * Immutable date and time packed into a 64-bit long: years since 1900, month, day, day of week,
 * hour, minute, second and nine flags. Instances come from the current clock, from range-checked
 * fields, or from unpacking a long without checks. equals and hashCode both go through toLong, so
 * two instances match when their packed longs match.
 */
package knx.types.datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTime {
    // Minimum and maximum representable values
    static {
        // The objects are discarded; building them at class load runs the range checks on both
        // extremes, so a failure there stops class initialization.
        new DateTime(0,1,1,0,0,0);
        new DateTime(255, 12, 31, 23, 59, 59);
    }
    private final int year;
    private final int month;
    private final int day;
    private final int dayOfWeek;
    private final int hour;
    private final int minute;
    private final int second;
    private final boolean workingDay;
    private final boolean summerTime;
    private final boolean fault;
    private final boolean noWorkingDay;
    private final boolean noYear;
    private final boolean noDate;
    private final boolean noDayOfWeek;
    private final boolean noTime;
    private final boolean reserved;

    public DateTime() {
        Calendar calendar = Calendar.getInstance();
        // Years are stored as an offset from 1900, and months as 1 to 12 because Calendar months
        // start at 0.
        year = calendar.get(Calendar.YEAR) - 1900;
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        dayOfWeek = toDayOfWeek(calendar);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        // Days 1 to 5 count as working days, 6 and 7 do not; summer time follows the default zone
        // at the current instant.
        workingDay = dayOfWeek < 6;
        summerTime = TimeZone.getDefault().inDaylightTime(new Date());
        fault = false;
        noWorkingDay = false;
        noYear = false;
        noDate = false;
        noDayOfWeek = false;
        noTime = false;
        reserved = false;
    }

    // Monday = 1 ... Sunday = 7
    private int toDayOfWeek(Calendar calendar) {
        // Calendar numbers Sunday 1 through Saturday 7: Sunday gives (1+5)%7+1 = 7, Monday
        // (2+5)%7+1 = 1, Saturday (7+5)%7+1 = 6.
        return ((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;
    }

    private int flagBits() {
        // Flags fill bits 15 down to 7 with fault highest and reserved lowest, leaving bits 0 to 6
        // zero; a working day in summer time gives 0x4000 + 0x100 = 0x4100.
        return (fault?(1 << 15):0) +
                (workingDay?(1 << 14):0) +
                (noWorkingDay?(1 << 13):0) +
                (noYear?(1 << 12):0) +
                (noDate?(1 << 11):0) +
                (noDayOfWeek?(1 << 10):0) +
                (noTime?(1 << 9):0) +
                (summerTime?(1 << 8):0) +
                (reserved?(1 << 7):0);
    }

    private boolean isValidDate(int year, int month, int day) {
        // Days outside 0 to 31 are refused before parsing, and 0 still fails the strict parse.
        if(day < 0 || day > 31) {
            return false;
        }

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            // Strict parsing throws on days that do not exist, such as month 2 day 30, instead of
            // rolling them into the next month.
            simpleDateFormat.setLenient(false);
            return simpleDateFormat.parse(year + "/" + month + "/" + day) != null;
        } catch (ParseException e) {
            return false;
        }
    }

    public long toLong() {
        // Bit layout: year 56-63, month 48-55, day 40-47, day of week 37-39, hour 32-36, minute
        // 24-31, second 16-23, flags 0-15. Minute and second are shifted as int, which stays
        // positive for 0 to 59.
        return (((long) year) << 56) +
                (((long) month) << 48) +
                (((long) day) << 40) +
                (((long) dayOfWeek) << 37) +
                (((long) hour) << 32) +
                (minute << 24) +
                (second << 16) +
                flagBits();
    }

    @Override
    public int hashCode() {
        return Long.valueOf(toLong()).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateTime && ((DateTime)o).toLong() == toLong();
    }

    /**
     * Checks the fields in order and throws IllegalArgumentException at the first one out of
     * range.
     */
    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        if(year < 0 || year > 255)
            throw new IllegalArgumentException("Invalid year: "+year);
        this.year = year;
        if(month < 1 || month > 12)
            throw new IllegalArgumentException("Invalid month: "+month);
        this.month = month;
        if(!isValidDate(year+1900, month, day))
            throw new IllegalArgumentException("Invalid date: "+year+"/"+month+"/"+day);
        this.day = day;
        Calendar calendar = Calendar.getInstance();
        // The month is zero-based for Calendar. The day of the week and summer time are taken
        // from this calendar.
        calendar.set(year+1900, month-1, day);
        dayOfWeek = toDayOfWeek(calendar);
        if(hour < 0 || hour > 23)
            throw new IllegalArgumentException("Invalid hour: "+hour);
        this.hour = hour;
        if(minute < 0 || minute > 59)
            throw new IllegalArgumentException("Invalid minutes: "+minute);
        this.minute = minute;
        if(second < 0 || second > 59)
            throw new IllegalArgumentException("Invalid seconds: "+second);
        this.second = second;
        workingDay = dayOfWeek < 6;
        // Sets the time fields too, so summer time is judged at the given moment instead of the
        // current time of day.
        calendar.set(year+1900, month-1, day, hour, minute, second);
        summerTime = TimeZone.getDefault().inDaylightTime(calendar.getTime());
        fault = false;
        noWorkingDay = false;
        noYear = false;
        noDate = false;
        noDayOfWeek = false;
        noTime = false;
        reserved = false;
    }

    /**
     * Unpacks toLong's layout without validation; each field is masked to its width, so hour can
     * come back anywhere from 0 to 31.
     */
    public DateTime(long data) {
        year = (int) (data >>> 56);
        month = (int) (data >>> 48) & 0xFF;
        day = (int) (data >>> 40) & 0xFF;
        dayOfWeek = (int) (data >>> 37) & 0x07;
        hour = (int) (data >>> 32) & 0x1F;
        minute = (int) (data >>> 24) & 0xFF;
        second = (int) (data >>> 16) & 0xFF;
        fault = (data & (1 << 15)) != 0;
        workingDay = (data & (1 << 14)) != 0;
        noWorkingDay = (data & (1 << 13)) != 0;
        noYear = (data & (1 << 12)) != 0;
        noDate = (data & (1 << 11)) != 0;
        noDayOfWeek = (data & (1 << 10)) != 0;
        noTime = (data & (1 << 9)) != 0;
        summerTime = (data & (1 << 8)) != 0;
        reserved = (data & (1 << 7)) != 0;
    }
}
