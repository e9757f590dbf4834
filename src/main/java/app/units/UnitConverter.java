/*
 * Static pass-throughs that hand long-to-int and double-to-long conversions unchanged to
 * UnitConverterBase.
 */
package app.units;

public abstract class UnitConverter extends UnitConverterBase {
    public static int convertLongToInt(long j) {
        return UnitConverterBase.convertLongToInt(j);
    }

    public static long convertDoubleToLong(double d) {
        return UnitConverterBase.convertDoubleToLong(d);
    }
}
