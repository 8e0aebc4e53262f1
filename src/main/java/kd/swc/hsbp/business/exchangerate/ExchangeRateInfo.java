/*
 * A rate from one currency to another: with quoteType false the target amount is the source
 * amount times the rate, with quoteType true it is the source amount divided by the rate. The
 * empty one (rate 1, times) serves two equal currencies.
 */
package kd.swc.hsbp.business.exchangerate;

import java.math.BigDecimal;

public class ExchangeRateInfo {

    private final BigDecimal exchangeRate;

    private final Boolean quoteType;

    public ExchangeRateInfo() {
        this(BigDecimal.ONE, Boolean.FALSE);
    }

    public ExchangeRateInfo(BigDecimal exchangeRate, Boolean quoteType) {
        this.exchangeRate = exchangeRate;
        this.quoteType = quoteType;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public Boolean getQuoteType() {
        return quoteType;
    }
}
