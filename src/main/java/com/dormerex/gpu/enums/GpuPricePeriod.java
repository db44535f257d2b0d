/*
 * Enumerates six time units, from minute to year, used as pricing periods.
 */
package com.dormerex.gpu.enums;

public enum GpuPricePeriod {
    MINUTE, HOUR, DAY, WEEK, MONTH, YEAR
}
