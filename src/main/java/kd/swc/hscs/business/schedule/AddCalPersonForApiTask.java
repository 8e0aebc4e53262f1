/*
 * Runs one API-driven add-person batch as a Callable on a caller-supplied thread. It loads the
 * payroll task, saves the given salary files as calculation persons in a new transaction, and
 * counts down the shared latch when that transaction closes. It then returns the ids of the
 * calculation persons that now exist for this task and these files.
 */
package kd.swc.hscs.business.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;

public class AddCalPersonForApiTask implements Callable<List<Long>> {
    private static final Log log = LogFactory.getLog(AddCalPersonForApiTask.class);
    private CountDownLatch countDownLatch;
    private Long calTaskId;
    private List<Long> fileIdList;
    private RequestContext requestContext;
    /**
     * Replaced by the query result in call, so the initial list is never returned.
     */
    private List<Long> calPersonIdList = new ArrayList(10);


    public AddCalPersonForApiTask(CountDownLatch countDownLatch, Long calTaskId, List<Long> fileIdList, RequestContext requestContext) {
        this.countDownLatch = countDownLatch;
        this.calTaskId = calTaskId;
        this.fileIdList = fileIdList;
        this.requestContext = requestContext;
    }

    /**
     * Computes a result, or throws an exception if unable to do so.
     *
     * @return computed result
     * @throws Exception if unable to compute a result
     */
    @Override
    public List<Long> call() throws Exception {
        // Installs the submitting thread's context on the worker thread before any data access.
        RequestContext.copyAndSet(requestContext);
        log.info("begin add calperson for api ");
        TXHandle txHandle = TX.requiresNew();
        try{
            SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObject task = taskHelper.queryOne(getTaskSelectProp(), calTaskId);
            // No on-hold bills are passed and the payslip flag is always true for API requests.
            CalAddPersonService service = new CalAddPersonService(task, fileIdList, new HashMap<>(), true);
            service.batchAddCalPerson();
        }catch (Exception e) {
            log.error("api添加核算人员报错：", e);
            // Errors are logged and rolled back instead of thrown, so the Future never fails on a
            // save error.
            txHandle.markRollback();
        } finally {
            txHandle.close();
            // The latch is released once the transaction is closed, before the id lookup below.
            countDownLatch.countDown();
        }
        // The lookup runs even after a rollback, so the returned list holds only rows that exist,
        // possibly none.
        calPersonIdList = getCalPersonIdsByTaskAndSalaryFile(calTaskId, fileIdList);
        log.info("finish add calperson for api ");
        return calPersonIdList;
    }

    private String getTaskSelectProp() {
        return "id,startdate,enddate,calrulev.id,payrolldate,period,period.id,period.name,paydate,"
            + "exratedate,calfrequency.id,calcount,payrollgroup.id,payrollgroupv.id,payrollgroupv.islssuepayslip,"
            + "ishandleproration,payrollscene.id";
    }

    /**
     * Matches calculation persons by task id and by the salary file version ids in the list.
     */
    public List<Long> getCalPersonIdsByTaskAndSalaryFile(Long taskId, List<Long> salaryFileIdList){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", taskId);
        filter.and("salaryfilev.id", "in", salaryFileIdList);
        DynamicObjectCollection calPersons = helper.queryOriginalCollection("id", new QFilter[]{filter});
        return calPersons.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }
}
