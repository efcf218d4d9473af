/*
 * Checks AppMathUtils' half-up rounding on small lists whose results are worked out by hand.
 */
package edu.cynovia.storm.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class AppMathUtilsTest {

    @Test
    void averageVarianceAndDeviationAreRoundedHalfUp() {
        List<Double> values = List.of(1.0, 2.0, 4.0);
        Double mean = AppMathUtils.average(values, 6);
        assertEquals(2.333333, mean);
        // ((1 - m)^2 + (2 - m)^2 + (4 - m)^2) / 3 with m = 2.333333
        Double variance = AppMathUtils.variance(values, mean, 6);
        // The squares 1.777777, 0.111111 and 2.777779 sum to 4.666667, and over 3 that gives
        // 1.555556.
        assertEquals(1.555556, variance);
        assertEquals(1.247219, AppMathUtils.standardDeviation(variance, 6));
        // 0.1234565 rounds half up to 0.123457 at six places, because BigDecimal.valueOf keeps the
        // double's decimal form.
        assertEquals(0.123457, AppMathUtils.average(List.of(0.1234565, 0.1234565), 6));
    }

    @Test
    void oneValueHasNoVariance() {
        // A single value equal to the mean gives a zero sum of squares.
        assertEquals(0.0, AppMathUtils.variance(List.of(0.7), 0.7, 6));
    }
}
