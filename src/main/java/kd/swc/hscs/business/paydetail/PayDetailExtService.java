package kd.swc.hscs.business.paydetail;

import kd.sdk.swc.hscs.business.extpoint.IPayDetailExtService;

/**
 * 生成发薪记录-扩展接口
 */
public class PayDetailExtService implements IPayDetailExtService {
}
