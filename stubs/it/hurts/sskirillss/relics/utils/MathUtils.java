// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MathUtils {
    private MathUtils() {
    }

    /** The value rounded half-up to the given number of decimal places. */
    public static double round(double value, int places) {
        if (!Double.isFinite(value)) return value;
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
