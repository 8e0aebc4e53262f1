/*
 * After saving: one message per missing exchange rate found while paying.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateError;

public class ExchangeRateValidator {

    /**
     * Loads the localized template once. Each error fills its three %s slots with the table,
     * from-currency and to-currency names, in that order. An empty map gives an empty list, and
     * messages come in the map's iteration order.
     */
    public List<String> validator(Map<String, ExchangeRateError> currencyIdsMapCurrencyNames) {
        List<String> errMsg = new ArrayList<>(currencyIdsMapCurrencyNames.size());
        String text = ResManager.loadKDString("汇率表%s中不存在%s到%s的汇率，请维护后重试。",
                "ExchangeRateValidator_0", "swc-hscs-business", new Object[0]);
        // Locale.ROOT keeps the formatting the same whatever the server's default locale is.
        currencyIdsMapCurrencyNames.values().forEach(error -> errMsg.add(String.format(Locale.ROOT, text,
                error.getExrateTableName(), error.getFromCurrencyName(), error.getToCurrencyName())));
        return errMsg;
    }
}
