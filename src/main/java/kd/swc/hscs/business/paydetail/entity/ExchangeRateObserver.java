/*
 * Shared by the pay strategies of one person: records each missing rate once, keyed by table and
 * currency ids, so the caller can stop and report them.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExchangeRateObserver {

    private final Map<String, ExchangeRateError> errorMap = new HashMap<>(4);

    public Map<String, ExchangeRateError> getErrorMap() {
        return errorMap;
    }

    public void setErrorMap(DynamicObject exrateTable, DynamicObject fromCurrency, DynamicObject toCurrency) {
        String key = exrateTable.getLong("id") + "_" + fromCurrency.getLong("id") + "_" + toCurrency.getLong("id");
        errorMap.put(key, new ExchangeRateError(exrateTable.getString("name"), fromCurrency.getString("name"),
                toCurrency.getString("name")));
    }
}
