package edu.cynovia.storm.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Statistics used to summarise a group of records. Every result is rounded half up to the given
 * number of decimal places.
 */
public class AppMathUtils {

    public static Double average(List<Double> values, int scale) {
        double sum = 0;
        for (Double value : values) {
            sum += value;
        }
        return round(sum / values.size(), scale);
    }

    /**
     * Population variance: the sum of squared deviations from the mean, over n. A one-value list
     * gives 0.
     */
    public static Double variance(List<Double> values, Double mean, int scale) {
        double sum = 0;
        for (Double value : values) {
            sum += (value - mean) * (value - mean);
        }
        return round(sum / values.size(), scale);
    }

    public static Double standardDeviation(Double variance, int scale) {
        return round(Math.sqrt(variance), scale);
    }

    private static Double round(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
