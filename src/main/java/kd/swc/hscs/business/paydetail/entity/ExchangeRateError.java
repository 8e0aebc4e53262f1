/*
 * A missing exchange rate: the rate table and the two currencies, by name, for the message.
 */
package kd.swc.hscs.business.paydetail.entity;

public class ExchangeRateError {

    private final String exrateTableName;

    private final String fromCurrencyName;

    private final String toCurrencyName;

    public ExchangeRateError(String exrateTableName, String fromCurrencyName, String toCurrencyName) {
        this.exrateTableName = exrateTableName;
        this.fromCurrencyName = fromCurrencyName;
        this.toCurrencyName = toCurrencyName;
    }

    public String getExrateTableName() {
        return exrateTableName;
    }

    public String getFromCurrencyName() {
        return fromCurrencyName;
    }

    public String getToCurrencyName() {
        return toCurrencyName;
    }
}
