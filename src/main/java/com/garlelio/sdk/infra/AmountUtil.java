package com.garlelio.sdk.infra;

import java.math.BigDecimal;

/** Money amounts as the events carry them. */
public final class AmountUtil {
    private AmountUtil() {
    }

    /** NaN, infinite and negative amounts become 0. */
    public static double nonNegative(double amount) {
        return Double.isNaN(amount) || Double.isInfinite(amount) || amount < 0 ? 0 : amount;
    }

    /** Revenue of one impression as eCPM (per thousand), a plain decimal: 0.0025 gives "2.5". */
    public static String revenueToEcpm(double revenue) {
        double value = nonNegative(revenue);
        return value == 0 ? "0" : new BigDecimal(Double.toString(value)).movePointRight(3).stripTrailingZeros().toPlainString();
    }
}
