/*
 * Shared helpers for the pay-amount strategies. getExrate looks up an exchange rate between two
 * currencies and caches it in a map the caller supplies. getRoundingMode turns a rounding id into
 * a RoundingMode. isCanNetProjectZero reads the system parameter that decides whether zero-valued
 * salary items still produce pay records.
 */
package kd.swc.hscs.business.paydetail;

import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

public class CreatePayDetailHelper {

    private static final Log log = LogFactory.getLog(CreatePayDetailHelper.class);

    public static ExchangeRateInfo getExrate(DynamicObject calCurrency, DynamicObject payCurrency, Date exrateDate, DynamicObject exrateTable, Map<String, ExchangeRateInfo> exrateMap) {
        Long calCurrencyId = calCurrency.getLong("id");
        Long payCurrencyId = payCurrency.getLong("id");
        Long exratetableId = exrateTable.getLong("id");
        //币别相同时不需要查询汇率
        if(SWCStringUtils.equals(payCurrency.getString("id"), calCurrency.getString("id"))){
            return new ExchangeRateInfo();
        }
        // 2、有没可以从缓存里获取汇率信息
        String exrateKey = String.format("exrate_%d_%d_%s_%d", payCurrencyId, calCurrencyId,
                exrateDate, exratetableId);
        log.info("payCurrencyId :{} calCurrencyId :{}", payCurrencyId, calCurrencyId);
        ExchangeRateInfo info = exrateMap.get(exrateKey);
        if(info == null){
            info = ExchangeRateHelper.getExchangeRateInfo(calCurrencyId, payCurrencyId, exratetableId, exrateDate);
            // A missing rate is not cached, so a later call retries the lookup. Callers treat null
            // as a missing-rate error.
            if(info == null){
                return null;
            }
            log.info("exchangeRate quoteType :{} exchangeRate :{}", info.getQuoteType(), info.getExchangeRate());
            exrateMap.put(exrateKey, info);
            return info;
        }
        return info;
    }

    public static RoundingMode getRoundingMode(long dataRoundId){
        // 四舍五入
        if (dataRoundId == 1010) {
            return RoundingMode.HALF_UP;
        } // 向下取整
        else if (dataRoundId == 1020) {
            return RoundingMode.DOWN;
        } // 向上取整
        else if (dataRoundId == 1030) {
            return RoundingMode.UP;
        }
        return RoundingMode.HALF_UP;
    }

    public static boolean isCanNetProjectZero(){
        String systemParamKey = "SWC_HSAS_PAYDETAIL_CAN_ZERO";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(systemParamKey);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        // An absent key yields "false". Only a case-insensitive "true" enables zero records, so
        // "TRUE" counts but "yes" does not.
        String isCan = MapUtils.getString(systemParam, systemParamKey, "false");
        return SWCStringUtils.equalsIgnoreCase(isCan, "true");
    }
}
