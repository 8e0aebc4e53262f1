/*
 * Reads rates from the exchange-rate entity bd_exrate: rows of a rate table, each from a currency
 * (fromcurrency) to a currency (tocurrency) with its exchange rate, quote type (true: divide)
 * and effective date. The rate in force on a date is the row with the latest effective date not
 * after it; a row kept the other way round gives the same rate with the quote reversed.
 */
package kd.swc.hsbp.business.exchangerate.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class ExchangeRateHelper {

    /**
     * The rate from one currency to another in a rate table on a date, or null when there is none.
     */
    public static ExchangeRateInfo getExchangeRateInfo(Long fromCurrencyId, Long toCurrencyId, Long exrateTableId, Date exrateDate) {
        List<Long> currencyIds = Arrays.asList(fromCurrencyId, toCurrencyId);
        QFilter filter = new QFilter("exratetable", "=", exrateTableId);
        filter.and(new QFilter("fromcurrency", "in", currencyIds));
        filter.and(new QFilter("tocurrency", "in", currencyIds));
        filter.and(new QFilter("effectdate", "<=", exrateDate));
        DynamicObject[] rates = new SWCDataServiceHelper("bd_exrate").query("fromcurrency,tocurrency,exchangerate,quotetype,effectdate",
                new QFilter[]{filter});
        DynamicObject latest = null;
        for (DynamicObject rate : rates) {
            if (latest == null || rate.getDate("effectdate").after(latest.getDate("effectdate"))) {
                latest = rate;
            }
        }
        if (latest == null) {
            return null;
        }
        boolean quoteType = latest.getBoolean("quotetype");
        return new ExchangeRateInfo(latest.getBigDecimal("exchangerate"),
                latest.getLong("fromcurrency.id") == fromCurrencyId ? quoteType : !quoteType);
    }
}
