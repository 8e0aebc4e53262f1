/*
 * Common base of the pay strategies. Subclass constructors fill the shared missing-rate observer
 * and the zero-amount flag, and strategyMethod turns one queued pay item into a pay record or
 * null.
 */
package kd.swc.hscs.business.paydetail.payamount;

import kd.swc.hscs.business.paydetail.entity.ExchangeRateObserver;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayItemPriorityDTO;

/**
 * 发薪设置高级策略基类
 */
public abstract class BasePayItemStrategy {

    ExchangeRateObserver observer;

    Boolean isCanNetProjectZero;

    /**
     *
     * @param payItemPriorityDTO 发薪项目实体
     * @return 核算结果实体
     */
    public abstract PayAmountInfoDTO strategyMethod(PayItemPriorityDTO payItemPriorityDTO);
}
