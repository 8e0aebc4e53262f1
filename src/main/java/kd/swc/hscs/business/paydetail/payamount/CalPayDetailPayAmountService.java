/*
 * Builds and then drains a priority queue of pay items for one calculated person.
 * createPriorityQueue turns qualifying calculation rows into one PayAmountDTO per salary item,
 * then pairs those with pay-setting entries as queued PayItemPriorityDTOs. payAmountFormQueue must
 * then be called on the same instance; it polls the queue in priority order and hands each item to
 * the amount or proportion strategy. The strategies share one ExchangeRateObserver and change the
 * shared PayAmountDTO balances, so items polled earlier reduce what later items of the same salary
 * item can pay. Missing exchange rates are collected into currencyIdsMapCurrencyNames for the
 * caller.
 */
package kd.swc.hscs.business.paydetail.payamount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateError;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateObserver;
import kd.swc.hscs.business.paydetail.entity.PayAmountCommonDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountContext;
import kd.swc.hscs.business.paydetail.entity.PayAmountDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayItemPriorityDTO;
import kd.swc.hscs.business.paydetail.entity.PaySalaryFileDTO;
import kd.swc.hscs.business.paydetail.entity.PriorityEnum;

/**
 * 生成发薪记录
 */
public class CalPayDetailPayAmountService {


    private static final Log logger = LogFactory.getLog(CalPayDetailPayAmountService.class);

    /**
     * 带有优先级的发薪队列
     */
    private Queue<PayItemPriorityDTO> priorityQueue = new PriorityQueue<>(new PayComparator());

    /**
     * Filled only when payAmountFormQueue aborts on a missing rate. It accumulates across calls
     * and is never cleared in this class.
     */
    private Map<String, ExchangeRateError> currencyIdsMapCurrencyNames = new HashMap<>(16);

    /**
     * Setting entries whose salaryitemmark is in this set are not tied to one salary item. They
     * are applied to every calculated item that the other entries left unused.
     */
    private static final HashSet<String> NOTTARGET = new HashSet<>(Arrays.asList("0", "2"));

    /**
     * Passed to each strategy. When true, items whose calculated value is exactly zero are kept
     * and yield zero-amount records.
     */
    private boolean isCanNetProjectZero;

    public CalPayDetailPayAmountService() {
        this.isCanNetProjectZero = false;
    }

    public CalPayDetailPayAmountService(boolean isCanNetProjectZero) {
        this.isCanNetProjectZero = isCanNetProjectZero;
    }

    static class PayComparator implements Comparator<PayItemPriorityDTO> {

        @Override
        public int compare(PayItemPriorityDTO o1, PayItemPriorityDTO o2) {
            //优先级由大到小排列，优先级相同时按分录序号由小到大
            PriorityEnum priority1 = o1.getPriority();
            PriorityEnum priority2 = o2.getPriority();
            // The higher priority code is polled first, and ties go to the lower seq of the
            // pay-setting entry. For example, codes 3 and 1 poll the code-3 item first, and two
            // code-2 items with seq 5 and 2 poll seq 2 first.
            return priority2.getCode() == priority1.getCode() ? o1.getPaySetting().getInt("seq") - o2.getPaySetting().getInt("seq")
                    : priority2.getCode()-priority1.getCode();
        }

    }

    /**
     * 创建带有优先级的发薪队列<br>
     * 步骤：<br>
     *     1、创建核算实体<br>
     *     2、按发薪设置的顺序开始遍历发薪项目<br>
     *
     * @param detailDTO 生成发薪记录的参数
     * @return 返回{@link java.lang.Long}和核算实体的Map
     */
    public Map<Long,PayAmountDTO> createPriorityQueue(CreatePayDetailDTO detailDTO){
        //获取核算实体集合
        Map<Long, PayAmountDTO> payAmountMap = createPayAmountMap(detailDTO);
        //先存一份clone数据，遍历队列时会修改核算记录实体，用于老数据的更新
        Map<Long,PayAmountDTO> payAmountMapClone = new HashMap<>(payAmountMap.size());
        // The copy keeps every salary item, because createPayItemPriority later removes used keys
        // from the original map only. Both maps hold the same PayAmountDTO objects, so balances
        // changed while the queue is drained show through the returned map.
        payAmountMapClone.putAll(payAmountMap);
        //获取发薪设置
        DynamicObject paySetting = detailDTO.getPaySetting();
        //按优先级放入队列
        createPayItemPriority(paySetting,payAmountMap);
        return payAmountMapClone;
    }

    /**
     * 遍历发薪队列，核算发薪实体的核算发薪结果
     * @return 发薪实体列表
     */
    public List<PayAmountInfoDTO> payAmountFormQueue(){
        logger.info("Begin Calculate PayDetail Amount :{}",priorityQueue.size());
        //创建发薪实体集合，最大不会超过发薪设置大小
        List<PayAmountInfoDTO> amountInfoDTOList = new ArrayList<>(priorityQueue.size());
        //汇率缺失错误
        ExchangeRateObserver observer = new ExchangeRateObserver();

        // Each item gets a fresh strategy, but all of them share the one observer, so an error
        // recorded by any item stays visible for every check that follows.
        while (!priorityQueue.isEmpty()) {
            PayItemPriorityDTO payItemPriorityDTO = priorityQueue.poll();
            //获取核算实体
            // 根据发薪设置的类型是金额方式还是比例发工资
            //         分别执行 发薪设置中的具体策略
            PayAmountContext context;
            if (payItemPriorityDTO.isAmount()) {
                BasePayItemStrategy strategy = new SpecifyAmountStrategy(observer,isCanNetProjectZero);
                context = new PayAmountContext(strategy);
            } else {
                BasePayItemStrategy strategy = new SpecifyProportionStrategy(observer,isCanNetProjectZero);
                context = new PayAmountContext(strategy);
            }
            //获取核算后的结果
            PayAmountInfoDTO payAmount = context.getPayAmount(payItemPriorityDTO);
            // Any missing rate discards every record built so far and stops the loop. Items still
            // queued are left unpolled, and the caller reads the errors through
            // getCurrencyIdsMapCurrencyNames.
            if(!observer.getErrorMap().isEmpty()){
                amountInfoDTOList.clear();
                currencyIdsMapCurrencyNames.putAll(observer.getErrorMap());
                break;
            }
            // Strategies return null when there is nothing to pay, for example a zero balance, so
            // such items add no record.
            if(payAmount != null){
                amountInfoDTOList.add(payAmount);
            }
        }
        return amountInfoDTOList;
    }

    public Map<String, ExchangeRateError> getCurrencyIdsMapCurrencyNames() {
        return currencyIdsMapCurrencyNames;
    }

    /**
     * 创建带有优先级的发薪队列<br>
     * 1、按发薪设置走<br>
     *      获取发薪设置的发薪项薪资项目，依次给发薪项目的薪资项目关联发薪项目<br>
     * 2、标识为0或2的配置，对剩余未使用的核算实体统一生成发薪项目
     *
     * @param paySetting 发薪设置
     * @param payAmountMap 发薪实体
     *
     */
    private void createPayItemPriority(DynamicObject paySetting, Map<Long, PayAmountDTO> payAmountMap){
        // Clearing keeps a repeated call from mixing in items from an earlier pay setting.
        priorityQueue.clear();
        //获取发薪设置发薪项目分录
        DynamicObjectCollection settingCol = paySetting.getDynamicObjectCollection("entryentity");
        // 其它类型配置 待依次放在队列末端
        List<DynamicObject> coverPaySettingList = new ArrayList<>(10);
        //记录已经用过的薪资项目核算结果（合并相同的薪资项目）
        Set<Long> salaryItemUsedSet = new HashSet<>(16);
        for (DynamicObject entity : settingCol) {
            //薪资项标识
            String salaryItemMark = entity.getString("salaryitemmark");
            // These entries are held back and processed after the loop, once it is known which
            // calculated items the other entries used.
            if(NOTTARGET.contains(salaryItemMark)){
                // 其它项目配置 放到后面统一处理
                coverPaySettingList.add(entity);
                continue;
            }
            long salaryItemId = entity.getLong("salaryitem.id");
            //获取薪资项目对应的核算实体
            PayAmountDTO amountDTO = payAmountMap.get(salaryItemId);
            //发薪设置的薪资项目不在核算记录里，跳过
            if(amountDTO == null){
                logger.info("Not This SalaryItem :{}",salaryItemId);
                continue;
            }
            //给核算记录添加一个发薪项
            PayItemPriorityDTO priorityDTO = new PayItemPriorityDTO(amountDTO,entity);
            //获取支付方式
            String paymentWay = entity.getString("paymentway");
            //设置发薪项目的优先级
            priorityDTO.setPriority(PriorityEnum.getProportionEnumByPaymentWay(salaryItemMark, paymentWay));
            // Several entries naming the same salary item each add a queue item with the same
            // PayAmountDTO, so they draw on one shared balance.
            priorityQueue.add(priorityDTO);
            salaryItemUsedSet.add(salaryItemId);
        }
        // After this removal the map holds only the salary items that no regular entry claimed.
        payAmountMap.keySet().removeAll(salaryItemUsedSet);
        // 处理其它项目配置
        payAmountMap.forEach((k, val) -> coverPaySettingList.forEach(entity -> {
            String salaryItemMark = entity.getString("salaryitemmark");
            PayItemPriorityDTO priorityDTO = new PayItemPriorityDTO(val, entity);
            String paymentWay = entity.getString("paymentway");
            priorityDTO.setPriority(PriorityEnum.getProportionEnumByPaymentWay(salaryItemMark, paymentWay));
            priorityQueue.add(priorityDTO);
        }));

    }

    /**
     * 根据发薪设置，创建核算实体<br>
     *
     * 1、获取发薪项目的薪资项目
     * 2、获取核算记录
     * 3、创建发薪实体集合（遍历核算记录，对应发薪设置的薪资项目创建发薪实体）
     *
     * @param detailDTO 生成发薪记录的参数
     * @return {@link java.lang.Long} 和核算实体的Map
     */
    private Map<Long, PayAmountDTO> createPayAmountMap(CreatePayDetailDTO detailDTO){
        //创建结果集合
        Map<Long,PayAmountDTO> map = new HashMap<>(16);
        //获取薪资项目集合
        Map<Long, Long> payOutItemIdDataRoundIdMap = detailDTO.getCommonDTO().getPayOutItemIdDataRoundIdMap();
        // Only salary items configured for payout, which are the keys of this map, become amount
        // entities. The mapped value is the item's rounding id.
        Set<Long> payOutItemIdList = payOutItemIdDataRoundIdMap.keySet();
        DynamicObject paySetting = detailDTO.getPaySetting();
        DynamicObject calPerson = detailDTO.getCalPerson();
        List<DynamicObject> calTableEntry = detailDTO.getCalTableList();
        DynamicObject payrollGroupHis = detailDTO.getCommonDTO().getPayrollGroupHis();
        DynamicObject calCurrency = payrollGroupHis.getDynamicObject("currency");
        DynamicObject exrateTable = payrollGroupHis.getDynamicObject("exratetable");
        //汇率日期：薪资核算任务获取
        Date exrateDate = calPerson.getDate("caltask.exratedate");
        long paySettingVId = paySetting.getLong("id");

        PaySalaryFileDTO salaryFileDTO = new PaySalaryFileDTO(detailDTO.getCalPerson().getLong("salaryfile.id"), detailDTO.getCalPerson().getString("salaryfile.number"));
        // One common DTO, and with it one exchange-rate map, is shared by every amount entity of
        // this person.
        PayAmountCommonDTO amountCommon = new PayAmountCommonDTO(calCurrency,exrateTable,exrateDate,paySettingVId,
                salaryFileDTO);
        logger.info("PayOutItemIds :{}",payOutItemIdList.size());
        calTableEntry.forEach(obj -> {
            if(obj.getInt("hsas_caltableentry.slprorationindex") == 0){
                Long salaryItemId = obj.getLong("hsas_caltableentry.salaryitem.id");
                Long dataRoundId = payOutItemIdDataRoundIdMap.get(salaryItemId);
                logger.info("salaryItemId :{}", salaryItemId);
                //发薪设置的发薪项目包括此薪资项目
                if(payOutItemIdList.contains(salaryItemId)){
                    BigDecimal calAmountValue = obj.getBigDecimal("hsas_caltableentry.calamountvalue");
                    // 控制是否可以放入0值的薪资项目
                    boolean isPositive = calAmountValue.compareTo(BigDecimal.ZERO) > 0;
                    boolean isZeroAllowed = isCanNetProjectZero && calAmountValue.compareTo(BigDecimal.ZERO) == 0;
                    if (isPositive || isZeroAllowed) {
                        PayAmountDTO amountDTO = new PayAmountDTO(salaryItemId,dataRoundId,calAmountValue,calAmountValue,amountCommon);
                        // If two qualifying rows carry the same salary item, the later row
                        // replaces the earlier one.
                        map.put(salaryItemId, amountDTO);
                    }
                }
            }
        });
        logger.info("PayOutItemIdMap Size :{}",map.size());
        return map;
    }
}
