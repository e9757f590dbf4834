/*
 * Sums non-negative amounts alongside a millisecond timestamp. createNow starts at zero with the
 * current time, and a timestamp of zero or less counts as unset.
 */
package util.stats;

public class DoubleAccumulator {
    private double total;
    private long timestamp;

    public DoubleAccumulator(double total, long timestamp) {
        this.total = total;
        this.timestamp = timestamp;
    }

    public static DoubleAccumulator createNow() {
        return new DoubleAccumulator(0, System.currentTimeMillis());
    }

    public void add(double value) {
        // Negative inputs add nothing, so add(-5) leaves the total unchanged.
        this.total += Math.max(value, 0);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getTotal() {
        // A negative total given to the constructor reads as 0.
        return Math.max(total, 0);
    }

    public boolean hasTimestamp() {
        return timestamp > 0;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
