/*
 * Pays a percentage of one salary item's proportion total in the pay currency. A single
 * calculation-to-pay rate is looked up. Every share except the last deducts its rounded
 * calculation amount from the balance, and the last share pays whatever balance remains, so
 * rounding residue lands there. Missing rates go to the shared observer and return null.
 */
package kd.swc.hscs.business.paydetail.payamount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hscs.business.paydetail.CreatePayDetailHelper;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateObserver;
import kd.swc.hscs.business.paydetail.entity.PayAmountCommonDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayItemPriorityDTO;

public class SpecifyProportionStrategy extends BasePayItemStrategy {

    /**
     * Package-private; built per queue item with the shared observer and the zero flag.
     */
    SpecifyProportionStrategy(ExchangeRateObserver observer, boolean isCanNetProjectZero){
        this.observer = observer;
        this.isCanNetProjectZero = isCanNetProjectZero;
    }

    /**
     * <pre>
     * 1、获取核算币别到发放币别的汇率
     * 2、如果是最后一个发薪项目：
     *      核算余额按汇率换算为发放金额，核算余额置0
     * 3、不是的话：
     *      核算金额 = 多比例薪资项目合计 * 发放比例 / 100
     *      发放金额 = 核算金额按汇率换算
     *      核算余额 -= 核算金额
     * </pre>
     * @param payItemPriorityDTO 发薪项目核算实体
     * @return 核算发薪后的核算实体
     */
    @Override
    public PayAmountInfoDTO strategyMethod(PayItemPriorityDTO payItemPriorityDTO){
        //获取发薪设置
        DynamicObject paySetting = payItemPriorityDTO.getPaySetting();
        //获取发放比例
        BigDecimal payRate = paySetting.getBigDecimal("payrate");
        //获取发放币别
        DynamicObject payCurrency = paySetting.getDynamicObject("currency");
        //获取发放币别的精度
        Integer payScaleInt = payCurrency.getInt("amtprecision");
        //获取核算实体
        PayAmountDTO amountDTO = payItemPriorityDTO.getAmountDTO();
        //获取公共核算实体
        PayAmountCommonDTO payAmountCommon = amountDTO.getPayAmountCommon();
        //获取核算币别：公共参数获取
        DynamicObject calCurrency = payAmountCommon.getCalCurrency();
        //获取核算汇率表
        DynamicObject exrateTable = payAmountCommon.getExrateTable();
        //获取汇率数据集
        Map<String, ExchangeRateInfo> exrateMap = payAmountCommon.getExrateMap();
        Long salaryItemId = amountDTO.getSalaryItemId();
        Long dataRoundId = amountDTO.getDataRoundId();
        //获取核算多比例的薪资项合计值
        BigDecimal calTotal = amountDTO.getCalProportionTotal();
        //获取核算余额
        BigDecimal calRemain = amountDTO.getCalRemain();
        //创建发薪实体
        PayAmountInfoDTO payAmountInfo = new PayAmountInfoDTO(salaryItemId, paySetting, calCurrency,
                payAmountCommon.getSalaryFileDTO());
        //获取核算币别和发放币别的汇率
        ExchangeRateInfo exrateInfo = CreatePayDetailHelper.getExrate(calCurrency, payCurrency, payAmountCommon.getExrateDate(), exrateTable, exrateMap);
        if(exrateInfo == null){
            observer.setErrorMap(exrateTable, calCurrency, payCurrency);
            return null;
        }
        // Placed before the zero-balance return so a zero-valued item yields a zero record instead
        // of null, but only after a rate was found.
        if (isCanNetProjectZero && BigDecimal.ZERO.compareTo(amountDTO.getCalTotal()) == 0) {
            payAmountInfo.setCalAmount(BigDecimal.ZERO);
            payAmountInfo.setPayAmount(BigDecimal.ZERO);
            payAmountInfo.setExrateInfo(exrateInfo);
            payAmountInfo.setSalaryFilePaySettingVId(payAmountCommon.getSalaryFilePaySettingVId());
            return payAmountInfo;
        }
        //核算余额为0，则不再创建发薪记录
        if(BigDecimal.ZERO.compareTo(calRemain) == 0){
            return null;
        }
        //报价类型
        Boolean quoteType = exrateInfo.getQuoteType();
        //汇率
        BigDecimal rate = exrateInfo.getExchangeRate();
        BigDecimal payTotal;
        //获取进位方式，默认是四舍五入
        RoundingMode roundingMode = CreatePayDetailHelper.getRoundingMode(dataRoundId);
        //是否是最后一个发薪记录
        if (amountDTO.isLastCounter()) {
            //由于是最后一个，所以只要把核算余额算为转换后的金额即可
            //直接计算转换后的金额，然后按进位方式处理
            if (quoteType) {
                // With quoteType true the balance is divided by the rate at payScaleInt; otherwise
                // the product is rounded by setScale below.
                payTotal = calRemain.divide(rate, payScaleInt, roundingMode);
            } else {
                payTotal = calRemain.multiply(rate);
            }
            payTotal = payTotal.setScale(payScaleInt, roundingMode);
            //余额设置为0
            amountDTO.setCalRemain(BigDecimal.ZERO);
            //设置核算金额
            payAmountInfo.setCalAmount(calRemain);
        }else{
            //不是最后一个发薪记录：根据发薪记录对应的多比例薪资项的合计值乘以发薪比例
            Integer calScaleInt = calCurrency.getInt("amtprecision");
            //计算核算金额
            BigDecimal calAmount = calTotal.multiply(payRate).divide(new BigDecimal("100"));
            //根据核算币别进位方式及精度处理
            calAmount = calAmount.setScale(calScaleInt,roundingMode);
            //计算转换后的金额，然后按进位方式处理
            if (quoteType) {
                payTotal = calAmount.divide(rate, payScaleInt, roundingMode);
            } else {
                payTotal = calAmount.multiply(rate);
            }
            payTotal = payTotal.setScale(payScaleInt, roundingMode);
            //更新核算余额
            amountDTO.setCalRemain(calRemain.subtract(calAmount));
            //设置核算金额
            payAmountInfo.setCalAmount(calAmount);
        }
        // Both branches end here, so payTotal is always the rounded pay-currency amount.
        payAmountInfo.setPayAmount(payTotal);
        payAmountInfo.setExrateInfo(exrateInfo);
        payAmountInfo.setSalaryFilePaySettingVId(payAmountCommon.getSalaryFilePaySettingVId());
        return payAmountInfo;
    }
}
