/*
 * Holds a count and a millisecond timestamp. createNow starts at zero with the current time, and a
 * timestamp of zero or less counts as unset.
 */
package util.stats;

public class Counter {
    private int countValue;
    private long timestamp;

    public Counter(int countValue, long timestamp) {
        this.countValue = countValue;
        this.timestamp = timestamp;
    }

    public static Counter createNow() {
        return new Counter(0, System.currentTimeMillis());
    }

    public int getCount() {
        // Negative stored values read as 0. For example, Counter(-3, t) reports 0, as does a count
        // that wrapped past Integer.MAX_VALUE.
        return Math.max(countValue, 0);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void increment() {
        countValue++;
    }

    public boolean hasTimestamp() {
        return timestamp > 0;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
