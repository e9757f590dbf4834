/*
 * Holds a time zone as a name plus an offset, read by Gson from the "timezone" and "utc_offset"
 * keys. Ordering, equality and hashing all use the offset alone, so two zones with different names
 * but equal offsets count as equal. CURRENT fixes the device's raw offset once, when the class
 * loads.
 */
package ru.zenrenix.taxophone.provider.time_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.TimeZone;

@Keep
public class TaxophoneTimeZone implements Comparable<TaxophoneTimeZone> {
    /**
     * The raw offset is in milliseconds, and dividing by 1000 then 60 gives minutes, e.g. 10800000
     * becomes 180. Daylight saving is not included, and the final static value does not track
     * later device zone changes.
     */
    public final static TaxophoneTimeZone CURRENT = new TaxophoneTimeZone(Calendar.getInstance().getTimeZone().getRawOffset() / 1000 / 60);

    @SerializedName(value = "timezone")
    private String name;

    @SerializedName(value = "utc_offset")
    private int offset;

    public TaxophoneTimeZone(int offset) {
        this.offset = offset;
    }

    public TaxophoneTimeZone(String name, int offset) {
        this.name = name;
        this.offset = offset;
    }

    public String getName() {
        return name;
    }

    public int getOffset() {
        return offset;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "TimeZone: " + name + " offset: " + offset;
    }

    @Override
    public int compareTo(@NonNull TaxophoneTimeZone other) {
        if (this.offset > other.getOffset()) {
            return 1;
        } else if (other.getOffset() > this.offset) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Gson can call this no-arg constructor by reflection, leaving name null and offset 0 until
     * fields are filled.
     */
    private TaxophoneTimeZone() {
    }

    @Override
    public boolean equals(Object object) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(object instanceof TaxophoneTimeZone)) return false;

        return ((TaxophoneTimeZone) object).offset == offset;
    }

    @Override
    public int hashCode() {
        return offset;
    }
}
