/*
 * Pays a fixed amount in the pay currency out of one salary item's remaining calculated balance.
 * The fixed amount is first converted into the calculation currency. If the balance exceeds it,
 * the balance is reduced by that figure. Otherwise the whole remaining balance is paid and
 * converted back to the pay currency with the reverse rate. Missing rates are reported to the
 * shared observer and yield null.
 */
package kd.swc.hscs.business.paydetail.payamount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hscs.business.paydetail.CreatePayDetailHelper;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateObserver;
import kd.swc.hscs.business.paydetail.entity.PayAmountCommonDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayItemPriorityDTO;

/**
 * 指定金额
 */
public class SpecifyAmountStrategy extends BasePayItemStrategy{


    /**
     * Package-private; CalPayDetailPayAmountService creates one instance per queue item, each
     * sharing its observer.
     */
    SpecifyAmountStrategy(ExchangeRateObserver observer, boolean isCanNetProjectZero){
        this.observer = observer;
        this.isCanNetProjectZero = isCanNetProjectZero;
    }

    /**
     * 核算发薪项目的核算发薪
     *
     * 1、获取发放金额
     * 2、获取发放币别到核算币别的汇率，换算出核算币别的金额
     * 3、判断核算余额是否不大于换算后的金额:
     *      是：直接使用剩余的核算余额，按核算币别到发放币别的汇率换算发放金额，余额置0
     *      否：使用发放金额，核算余额扣减换算后的金额
     *
     * @param payItemPriorityDTO 发薪项目核算实体
     * @return 核算发薪后的核算实体
     *
     */
    @Override
    public PayAmountInfoDTO strategyMethod(PayItemPriorityDTO payItemPriorityDTO){
        //获取发薪设置
        DynamicObject paySetting = payItemPriorityDTO.getPaySetting();
        //获取发放金额
        BigDecimal payAmount = paySetting.getBigDecimal("payamount");
        //获取发放币别
        DynamicObject payCurrency = paySetting.getDynamicObject("currency");
        PayAmountDTO amountDTO = payItemPriorityDTO.getAmountDTO();
        Long salaryItemId = amountDTO.getSalaryItemId();
        Long dataRoundId = amountDTO.getDataRoundId();
        BigDecimal calRemain = amountDTO.getCalRemain();
        //获取公共核算实体
        PayAmountCommonDTO payAmountCommon = amountDTO.getPayAmountCommon();
        //获取核算币别：公共参数获取
        DynamicObject calCurrency = payAmountCommon.getCalCurrency();
        //汇率日期：薪资核算任务获取
        Date exrateDate = payAmountCommon.getExrateDate();
        DynamicObject exrateTable = payAmountCommon.getExrateTable();
        Map<String, ExchangeRateInfo> exrateMap = payAmountCommon.getExrateMap();
        //获取核算币别的精度
        Integer calScaleInt = calCurrency.getInt("amtprecision");
        //创建发薪信息实体
        PayAmountInfoDTO payAmountInfo = new PayAmountInfoDTO(salaryItemId, paySetting, calCurrency
                , payAmountCommon.getSalaryFileDTO());
        //获取汇率信息
        ExchangeRateInfo exrateInfo = CreatePayDetailHelper.getExrate(payCurrency, calCurrency, exrateDate, exrateTable, exrateMap);
        //汇率不存在:设置异常实体
        if(exrateInfo == null){
            observer.setErrorMap(exrateTable,payCurrency,calCurrency);
            return null;
        }
        // 允许0值且核算合计为0时，生成0金额的发薪记录
        if (isCanNetProjectZero
                && BigDecimal.ZERO.compareTo(amountDTO.getCalTotal()) == 0) {
            payAmountInfo.setCalAmount(BigDecimal.ZERO);
            payAmountInfo.setPayAmount(BigDecimal.ZERO);
            payAmountInfo.setExrateInfo(exrateInfo);
            payAmountInfo.setSalaryFilePaySettingVId(payAmountCommon.getSalaryFilePaySettingVId());
            return payAmountInfo;
        }
        //核算剩余金额等于0
        if(BigDecimal.ZERO.compareTo(calRemain) == 0){
            return null;
        }
        //汇率报价类型
        Boolean quoteType = exrateInfo.getQuoteType();
        //汇率
        BigDecimal rate = exrateInfo.getExchangeRate();
        BigDecimal payTotal;
        //获取进位方式，默认是四舍五入
        RoundingMode roundingMode = CreatePayDetailHelper.getRoundingMode(dataRoundId);
        //根据报价类型把发放金额换算为核算币别的金额
        if (quoteType) {
            //发放金额 / 汇率
            payTotal = payAmount.divide(rate, calScaleInt, roundingMode);
        } else {
            //发放金额 * 汇率
            payTotal = payAmount.multiply(rate);
        }
        //按进位方式保留核算币别的精度
        payTotal = payTotal.setScale(calScaleInt, roundingMode);
        //核算余额不大于换算后的金额
        if (calRemain.compareTo(payTotal) <= 0) {
            //获取核算币别到发放币别的汇率
            exrateInfo = CreatePayDetailHelper.getExrate(calCurrency, payCurrency, exrateDate, exrateTable, exrateMap);
            if(exrateInfo == null){
                observer.setErrorMap(exrateTable,calCurrency,payCurrency);
                return null;
            }
            //直接使用核算余额剩余的金额
            amountDTO.setCalRemain(BigDecimal.ZERO);
            amountDTO.setCalAmountTotal(amountDTO.getCalAmountTotal().add(calRemain));
            //重新走一遍计算逻辑
            quoteType = exrateInfo.getQuoteType();
            //获取发放币别的精度
            Integer payScaleInt = payCurrency.getInt("amtprecision");
            rate = exrateInfo.getExchangeRate();
            //直接计算转换后的金额，然后按进位方式处理
            if (quoteType) {
                payTotal = calRemain.divide(rate, payScaleInt, roundingMode);
            } else {
                payTotal = calRemain.multiply(rate);
            }
            payTotal = payTotal.setScale(payScaleInt, roundingMode);
            // Here the pay amount is derived from the balance. In the else branch, payamount is
            // kept as configured and only its converted value is deducted.
            payAmountInfo.setCalAmount(calRemain);
            //设置发薪金额
            payAmountInfo.setPayAmount(payTotal);
            payAmountInfo.setExrateInfo(exrateInfo);
        } else {
            payAmountInfo.setCalAmount(payTotal);
            payAmountInfo.setPayAmount(payAmount);
            payAmountInfo.setExrateInfo(exrateInfo);
            //发薪设置的实发金额没有超过剩余实发金额
            //1、更新余额
            amountDTO.setCalRemain(calRemain.subtract(payTotal));
            //处理已经发放的金额
            amountDTO.setCalAmountTotal(amountDTO.getCalAmountTotal().add(payTotal));
        }
        // Stores the rate map, which getExrate may have extended, on the shared common DTO so
        // later items of this person reuse the cached rates.
        payAmountCommon.setExrateMap(exrateMap);
        payAmountInfo.setSalaryFilePaySettingVId(payAmountCommon.getSalaryFilePaySettingVId());
        return payAmountInfo;
    }
}
