/*
 * Builds payroll calculation person rows (hsas_calperson) for one payroll task from a list of
 * salary file version ids. Each public entry point runs the same pipeline. queryFile loads the
 * file rows and collects the related ids. batchGetFileData then loads the current person,
 * employee, position, scope, property, job, entry, service-length, trial-period and on-hold
 * records into maps grouped by id. The fill methods copy the latest version ids from those maps
 * onto each row, so queryFile and batchGetFileData must run first. The rows are then created and
 * saved, used to refresh existing rows, or returned unsaved, and the extension hook runs on them
 * in every case.
 */
package kd.swc.hscs.business.addperson.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import org.apache.commons.collections.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.calperson.IAddCalPersonExtService;
import kd.sdk.swc.hsas.common.events.calperson.AfterAddCalpersonEvent;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SWCOperationResult;

/**
 * 算薪引入服务类
 */
public class CalAddPersonService {
    public final Log log = LogFactory.getLog(CalAddPersonService.class);

    /**
     * 核算任务id
     */
    private long payrolltaskId;

    /**
     * 业务发薪人员集合
     */
    private List<Long> fileVids;

    /**
     * 是否引入异动人员
     */
    private Boolean isExc = false;

    /**
     * 异动发薪人员
     */
    private Set<Long> exceptionFilevs = new HashSet<>(16);

    /**
     * queryFile fills these with one entry per file row, in file order, keeping duplicates.
     * personhrIds and empolyeeIds become IN-filters for the person and employee lookups. The other
     * three feed the position, managing-scope and on-hold lookups.
     */
    private List<Long> personhrIds = new ArrayList<>(500);
    private List<Long> salaryFileBoIds = new ArrayList<>(500);
    private List<Long> empolyeeIds = new ArrayList<>(500);
    private List<Long> empposorgrelIds = new ArrayList<>(500);
    private List<Long> manascoperecordIds = new ArrayList<>(500);

    /**
     * 发薪任务开始日期
     */
    private Date startDate;
    /**
     * 发薪任务结束日期
     */
    private Date endDate;
    /**
     * 发薪任务实体
     */
    private DynamicObject taskDy;
    /**
     * File rows from queryFile, ordered by boid descending. Every row built later follows this
     * order, and in createAndSaveCalTableList index i is paired with the i-th pre-generated id.
     */
    private List<DynamicObject> filevObjs;

    /**
     * Each map is keyed by a business id (boid, person id or employee id) and holds the rows
     * returned for it in query order. getLastDy takes the last one, so where a query sorts by bsed
     * or startdate, the latest effective record wins. An empty map stands for no rows, so lookups
     * then give null rather than failing.
     */
    private Map<Long, List<DynamicObject>> empposorgrelMap;
    private Map<Long, List<DynamicObject>> manascoperecordMap;
    private Map<Long, List<DynamicObject>> personVersionMap;
    private Map<Long, List<DynamicObject>> pernontspropMap;

    private Map<Long, List<DynamicObject>> pertspropMap;
    private Map<Long, List<DynamicObject>> employeeMap;
    private Map<Long, List<DynamicObject>> empjobrelMap;
    private Map<Long, List<DynamicObject>> empentrelMap;
    private Map<Long, List<DynamicObject>> trialperiodMap;
    private Map<Long, List<DynamicObject>> perserlenMap;
    /**
     * Supplied by the caller and keyed by salary file boid. The values are numeric on-hold codes
     * held as strings, which setOnHoldStatus parses.
     */
    private Map<Long, String> onHoldBillMap;

    // 存放发薪档案的冻结状态。key：发薪档案ID，value：档案的冻结状态
    private Map<Long,String> salaryFileOnHoldStatusMap;

    private String tid;
    /**
     * Boids of files that got an entry from onHoldBillMap in setOnHoldStatus. resetOnHoldBill uses
     * them to link those bills to the saved rows. The list only grows, so reusing one instance
     * keeps earlier entries.
     */
    private List<Long> onholdFileIds = new ArrayList<>(10);
    // 是否生成工资条
    private boolean islssuepayslip;

    public Boolean getExc() {
        return isExc;
    }

    public Set<Long> getExceptionFilevs() {
        return exceptionFilevs;
    }

    /**
     * Entries are compared with each file row's boid, not its version id, when addfiletype is
     * decided.
     */
    public void setExceptionFilevs(Set<Long> exceptionFilevs) {
        this.exceptionFilevs = exceptionFilevs;
    }

    /**
     * When true, every row built here gets addfiletype "1", whatever exceptionFilevs holds.
     */
    public void setExc(Boolean exc) {
        isExc = exc;
    }

    /**
     * fileIds are salary file version ids, matched against the file "id" in queryFile, and their
     * count is the total in the reported results. onHoldBillMap is read for every row by
     * setOnHoldStatus, so it must not be null. islssuepayslip picks salarystatus "2" over "1" in
     * the creating and importing paths.
     */
    public CalAddPersonService(DynamicObject task, List<Long> fileIds, Map<Long,String> onHoldBillMap,boolean islssuepayslip) {
        this.payrolltaskId = task.getLong("id");
        this.taskDy = task;
        // Copied into a new list, so later changes to the caller's list do not alter the ids
        // queried or the reported total.
        this.fileVids = new ArrayList<>(fileIds);
        this.onHoldBillMap = onHoldBillMap;
        this.islssuepayslip = islssuepayslip;
    }

    /**
     * 批量生成人员核算表
     *
     * @return
     */
    public Map<String,SWCOperationResult> batchAddCalPerson() {
        // Loads the files and reference data, then creates and saves one row per file found. The
        // result sits under key "addperson" with total = requested ids and success = total minus
        // failures. Example: 10 ids and 2 save errors give 10 total and 8 successes, even if fewer
        // than 10 files were found.
        this.tid = String.valueOf(Thread.currentThread().getId());
        queryFile();

        batchGetFileData();
        Map<Long, String> failMap = createAndSaveCalTableList();
        Map<String,SWCOperationResult> resultMap = new HashMap<>(2);
        resultMap.put("addperson",new SWCOperationResult(fileVids.size(),fileVids.size()-failMap.size(),failMap));
        return resultMap;
    }

    /**
     * 批量重算发薪人员
     *
     * @return
     */
    public Map<String,SWCOperationResult> batchUpdateCalPerson(Set<Long> updateCalpersonIds) {
        // Uses the same loading steps as batchAddCalPerson. Instead of creating rows, it reloads
        // the given existing calperson rows and refreshes them from current file data. A failed
        // save with an overall message surfaces as a KDBizException instead of a result.
        this.tid = String.valueOf(Thread.currentThread().getId());
        log.info("batchUpdateCalPerson start");
        queryFile();

        batchGetFileData();
        Map<Long, String> failMap = updateCalPersonList(updateCalpersonIds);
        Map<String,SWCOperationResult> resultMap = new HashMap<>(2);
        resultMap.put("addperson",new SWCOperationResult(fileVids.size(),fileVids.size()-failMap.size(),failMap));
        log.info("batchUpdateCalPerson end");
        return resultMap;
    }

    /**
     * Returns freshly built rows for the files without saving them or giving them ids.
     */
    public DynamicObjectCollection batchGetCalPerson() {
        this.tid = String.valueOf(Thread.currentThread().getId());
        queryFile();

        batchGetFileData();
        return getCalPersonList();
    }

    /**
     * Unlike createAndSaveCalTableList, these rows carry the task id rather than the task object,
     * and get no pre-generated id and no addfiletype. Their on-hold status comes only from
     * onHoldBillMap via fillFileInfo, and salarystatus is always "1" whatever islssuepayslip says.
     */
    private DynamicObjectCollection getCalPersonList() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection objs = new DynamicObjectCollection();
        Date payrolldate = taskDy.getDate("payrolldate");
        Long calPeriodId = taskDy.getLong("period.id");
        for (int i = 0; i < filevObjs.size(); i++) {
            DynamicObject newObj = helper.generateEmptyDynamicObject();
            DynamicObject filevObj = filevObjs.get(i);
            Long personId = filevObj.getLong("person.id");
            Long employeeId = filevObj.getLong("employee.id");
            // fillFileInfo must run before fillEmployeeInfo, because it returns the job id of the
            // chosen position record, which fillEmployeeInfo receives.
            Long jobId = fillFileInfo(newObj, filevObj);
            fillPersonInfo(newObj, personId);
            fillEmployeeInfo(newObj, employeeId,jobId);
            newObj.set("caltask",payrolltaskId);
            newObj.set("belongperiod", payrolldate);
            newObj.set("calperiod", calPeriodId);
            newObj.set("taxstatus",TaxStateEnum.UNPUSH.getCode());
            newObj.set("calstatus",CalStateEnum.UNCAL.getCode());
            newObj.set("paystatus",PayStateEnum.UNCREATE.getCode());
            newObj.set("allotstatus","A");
            newObj.set("salarystatus","1");
            newObj.set("bizdatagenstatus","1");
            newObj.set("retrocal","0");

            objs.add(newObj);
        }
        // The extension hook runs only when at least one row was built. With no files, an empty
        // collection is returned.
        if (!SWCObjectUtils.isEmpty(objs)) {
            callExtService(objs);
            return objs;
        }
        return new DynamicObjectCollection();
    }



    /**
     * Only ids in fileVids that exist in hsas_salaryfile come back, so filevObjs can be shorter
     * than fileVids. The five id lists are appended in the same loop, so each gains exactly one
     * element per file row.
     */
    private void queryFile() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] filevObjArr = helper.query("id,number,org.id,adminorg.id,empgroup.id,empposinfo.id,managingscope.id,employee.id,person.id,boid",
                new QFilter[] {new QFilter("id", "in", fileVids)}, "boid desc");
        // Arrays.asList gives a fixed-size list backed by the array; the code below only reads it
        // by index or stream.
        filevObjs = Arrays.asList(filevObjArr);
        for (DynamicObject fileObj : filevObjs) {
            personhrIds.add(fileObj.getLong("person.id"));
            empolyeeIds.add(fileObj.getLong("employee.id"));
            empposorgrelIds.add(fileObj.getLong("empposinfo.id"));
            manascoperecordIds.add(fileObj.getLong("managingscope.id"));
            salaryFileBoIds.add(fileObj.getLong("boid"));

        }
    }

    /**
     * The task dates are normalized through SWCDateTimeUtils before any lookup, because
     * getEmpjobrel, getEmpentrel and getSalaryFileOnHoldStatus filter or compare with startDate
     * and endDate. Each lookup fills only its own map, so their relative order does not matter.
     */
    private void batchGetFileData() {
        startDate = taskDy.getDate("startdate");
        endDate = taskDy.getDate("enddate");
        startDate = SWCDateTimeUtils.getDateWithoutMinTs(startDate);
        endDate = SWCDateTimeUtils.getDateWithoutMinTs(endDate);
        queryPerson();
        queryEmployee();
        getEmpposorgrel();
        getManagingscope();
        getPernontsprop();
        getPertsprop();
        getEmpjobrel();
        getEmpentrel();
        getPerserlen();
        getTrialperiod();
        getSalaryFileOnHoldStatus();
    }

    /**
     * 描述：根据发薪人员档案获取这些档案的冻结状态。
     */
    public void getSalaryFileOnHoldStatus(){
        // With no file boids there is nothing to look up, and salaryFileOnHoldStatusMap stays
        // null; both callers test it for null before reading it.
        if(salaryFileBoIds==null||salaryFileBoIds.size()==0){
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdfile");
        QFilter qFilter = new QFilter("salaryfile.id", "in", salaryFileBoIds);
        // Only records in release, on-hold, to-pay or stop-pay status are read.
        qFilter.and("status", "in", new String[]{String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())
                , String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())
                , String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode())
                , String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())});
        // Sorted by modifytime ascending. When a file has several records, each later one
        // overwrites the map entry, so the most recently modified usable record decides the file's
        // status.
        DynamicObjectCollection onHoldColl = helper.queryOriginalCollection("salaryfile.id,status,startdate,actualreleasedate"
                , new QFilter[] {qFilter},"modifytime asc");
        if(onHoldColl==null||onHoldColl.size()==0){
            return;
        }

        // Created lazily, so it stays null when no records match.
        if (this.salaryFileOnHoldStatusMap==null) {
            this.salaryFileOnHoldStatusMap = new HashMap<>(16);
        }
        Date onHoldStartDate;
        for (DynamicObject onHoldObj : onHoldColl) {
            // 如果开始日期为空，说明异常的单据，直接跳过
            onHoldStartDate = onHoldObj.getDate("startdate");
            if (onHoldStartDate==null) {
                continue;
            }
            Long salaryFileId = onHoldObj.getLong("salaryfile.id");
            String onHoldStatus = onHoldObj.getString("status");
            // A released record counts as released for this task only if its hold period overlaps
            // the task period. Example: task 1–31 March, hold started 10 Feb and released 5 March;
            // 10 Feb ≤ 31 March and 5 March ≥ 1 March, so the release code is stored. Had it been
            // released on 20 Feb, the overlap fails and a blank " " is stored.
            if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
                Date actualReleaseDate = onHoldObj.getDate("actualreleasedate");
                // 如果解冻日期为空，说明异常的单据，不记录冻结状态
                if (actualReleaseDate==null) {
                    // A blank is stored instead of skipping the record, so it replaces any status
                    // an earlier record left for the same file.
                    this.salaryFileOnHoldStatusMap.put(salaryFileId," ");
                } else {
                    // 如果冻结起始日期小于等于任务结束日期，且实际解冻日期大于等于任务的开始日期，说明在任务期间内此卡已经被解冻过了
                    if (onHoldStartDate.getTime() <= endDate.getTime() &&
                            actualReleaseDate.getTime() >= startDate.getTime()) {
                        this.salaryFileOnHoldStatusMap.put(salaryFileId, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
                    } else {
                        this.salaryFileOnHoldStatusMap.put(salaryFileId," ");
                    }
                }
            } else {
                // 更改状态为数据库里查询到的状态，待发薪按冻结处理
                this.salaryFileOnHoldStatusMap.put(salaryFileId,onHoldStatus);
                // The raw status is written first and then replaced by the on-hold code when it is
                // to-pay, so to-pay files end up marked as on hold.
                if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()))) {
                    this.salaryFileOnHoldStatusMap.put(salaryFileId,String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()));
                }
            }
        }
    }

    /**
     * Keyed by position record boid, which is the file's empposinfo id. Sorting by boid then bsed
     * makes getLastDy in fillFileInfo pick the latest effective record, which supplies both the
     * position version id and the job id.
     */
    public void getEmpposorgrel() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empposorgrelhr");
        QFilter qFilter = new QFilter("boid", "in", empposorgrelIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);

        String selectProperties = "id,boid,bsed,job.id,sourcevid";

        DynamicObjectCollection empPosOrgRels = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter},
                "boid,bsed");
        if (CollectionUtils.isEmpty(empPosOrgRels)) {
            empposorgrelMap = new HashMap<>(0);
        } else {
            empposorgrelMap = empPosOrgRels.stream()
                    .collect(Collectors.groupingBy(empPosOrgRel -> empPosOrgRel.getLong("boid")));
        }
    }

    /**
     * Sorted by bsed only; grouping keeps that order within each boid, so the last entry per scope
     * record is the latest effective one.
     */
    public void getManagingscope() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_managingscope");
        QFilter qFilter = new QFilter("boid", "in", manascoperecordIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);

        String selectProperties = "id,boid,bsed,sourcevid";

        DynamicObjectCollection manascoperecords = helper.queryOriginalCollection(selectProperties,new QFilter[] {qFilter},
                "bsed");
        if (CollectionUtils.isEmpty(manascoperecords)) {
            manascoperecordMap = new HashMap<>(0);
        } else {
            manascoperecordMap = manascoperecords.stream()
                    .collect(Collectors.groupingBy(o -> o.getLong("boid")));
        }
    }

    /**
     * Filtered and keyed by person id. No sort order is requested, so when a person has several
     * current rows, the one getLastDy picks depends on the order the query returns.
     */
    public void getPernontsprop() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_pernontsprop");
        QFilter qFilter = new QFilter("person", "in", personhrIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);

        String selectProperties = "id,person.id,sourcevid";

        DynamicObjectCollection pernontprops = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter});
        if (CollectionUtils.isEmpty(pernontprops)) {
            pernontspropMap = new HashMap<>(0);
        } else {
            pernontspropMap = pernontprops.stream()
                    .collect(Collectors.groupingBy(o -> o.getLong("person.id")));
        }
    }

    /**
     * Sorted by person id then bsed, so fillPersonInfo takes the sourcevid of the latest effective
     * row.
     */
    public void getPertsprop() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_pertsprop");
        QFilter qFilter = new QFilter("person", "in", personhrIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);

        String selectProperties = "id,person.id,sourcevid";

        DynamicObjectCollection pertsprops = helper.queryOriginalCollection(selectProperties,new QFilter[] {qFilter},
                "person.id,bsed");
        if (CollectionUtils.isEmpty(pertsprops)) {
            pertspropMap = new HashMap<>(0);
        } else {
            pertspropMap = pertsprops.stream()
                    .collect(Collectors.groupingBy(o-> o.getLong("person.id")));
        }
    }

    /**
     * Only job records starting on or before the task end date are read. They are sorted by
     * employee, startdate and enddate, so getLastDy picks the latest start, with ties going to the
     * later end date. Example: with a task ending 31 March, records starting 1 Jan and 15 March
     * give the 15 March one, and a record starting 2 April is excluded.
     */
    public void getEmpjobrel() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empjobrel");
        QFilter qFilter = new QFilter("employee", "in", empolyeeIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        qFilter.and(new QFilter("startdate", "<=", endDate));

        String selectProperties = "id,employee.id,bsed,job.id,startdate,enddate,sourcevid";

        DynamicObjectCollection empJobRels =helper.queryOriginalCollection(selectProperties,new QFilter[] {qFilter},
                "employee.id,startdate,enddate");
        if (CollectionUtils.isEmpty(empJobRels)) {
            empjobrelMap = new HashMap<>(0);
        } else {
            empjobrelMap = empJobRels.stream()
                    .collect(Collectors.groupingBy(o-> o.getLong("employee.id")));
        }
    }

    /**
     * Unlike the other lookups, this one uses the history version filter with getDateFilter and a
     * valid-status filter, so it reads versions whose effective range overlaps the task period.
     * Sorted by employee and bsed, the latest overlapping version wins. fillEmployeeInfo stores
     * that row's own id.
     */
    public void getEmpentrel() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empentrel");
        QFilter qFilter = new QFilter("employee", "in", empolyeeIds);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        QFilter dateFilter = getDateFilter(startDate, endDate);
        QFilter statusFilter = new QFilter("datastatus","in", SWCHisBaseConstants.getValidStatus());

        String selectProperties = "id,employee.id,bsed";

        DynamicObjectCollection empEntRels = helper.queryOriginalCollection(selectProperties,new QFilter[] {qFilter,dateFilter,statusFilter},
                "employee.id,bsed");
        if (CollectionUtils.isEmpty(empEntRels)) {
            empentrelMap = new HashMap<>(0);
        } else {
            empentrelMap = empEntRels.stream()
                    .collect(Collectors.groupingBy(o-> o.getLong("employee.id")));
        }
    }

    /**
     * Current service-length rows keyed by employee id. No sort is requested, so with several rows
     * per employee, the pick follows the query's return order.
     */
    public void getPerserlen() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_perserlen");
        QFilter qFilter = new QFilter("employee", "in", empolyeeIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);

        String selectProperties = "id,employee.id,sourcevid";

        DynamicObjectCollection perserlens = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter});
        if (CollectionUtils.isEmpty(perserlens)) {
            perserlenMap = new HashMap<>(0);
        } else {
            perserlenMap = perserlens.stream()
                    .collect(Collectors.groupingBy(o-> o.getLong("employee.id")));
        }
    }

    /**
     * Current trial-period rows keyed by employee id. No sort is requested here either, so
     * getLastDy takes whichever row the query returns last.
     */
    public void getTrialperiod() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_trialperiod");
        QFilter qFilter = new QFilter("employee", "in", empolyeeIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);

        String selectProperties = "id,employee.id,bsed,sourcevid";

        DynamicObjectCollection trialperiods =  helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter});
        if (CollectionUtils.isEmpty(trialperiods)) {
            trialperiodMap = new HashMap<>(0);
        } else {
            trialperiodMap = trialperiods.stream()
                    .collect(Collectors.groupingBy(o-> o.getLong("employee.id")));
        }
    }


    /**
     * Works in two steps. First the current person rows are found by boid. Then the rows whose ids
     * equal their sourcevid values are loaded and grouped by boid, so personVersionMap holds those
     * version rows keyed by person id. fillPersonInfo stores the chosen row itself as personhrv.
     */
    private void queryPerson() {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_personhr");
        String selectProperties = "id,name,boid,sourcevid";
        QFilter qFilter = new QFilter("boid", "in", personhrIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObjectCollection persons = personHelper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter});
        List<Long> sourceIds = persons.stream().map(person -> person.getLong("sourcevid")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", sourceIds);
        DynamicObject[] personVersions = personHelper.query("id,boid,name", new QFilter[] { filter });
        personVersionMap = Arrays.stream(personVersions).collect(Collectors.groupingBy(o -> o.getLong("boid")));
    }

    /**
     * Current employee rows grouped by boid; fillEmployeeInfo reads empnumber and sourcevid from
     * the last one.
     */
    private void queryEmployee() {
        SWCDataServiceHelper employeeHelper = new SWCDataServiceHelper("hsas_employee");
        String selectProperties = "id,boid,empnumber,bsed,sourcevid";
        QFilter qFilter = new QFilter("boid", "in", empolyeeIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObjectCollection employees = employeeHelper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter});
        employeeMap = employees.stream().collect(Collectors.groupingBy(emp -> emp.getLong("boid")));

    }

    /**
     * Builds bsed ≤ end AND (bsled ≥ start OR bsled is null), so it keeps versions that overlap
     * the period or are open-ended. Example for 1–31 March: a version from 1 Feb to 10 March
     * passes, one ending 28 Feb fails, and one from 1 March with no end passes.
     */
    private static QFilter getDateFilter(Date startDate, Date endDate) {
        QFilter filter = new QFilter("bsed", "<=", endDate);
        QFilter bsledFilter = new QFilter("bsled", ">=", startDate);
        bsledFilter.or(QFilter.isNull("bsled"));
        filter.and(bsledFilter);
        return filter;
    }

    /**
     * Builds one new row per file, runs the extension hook, saves all rows in one operation and
     * maps each save error back to its file version id. Ids are generated up front so that an
     * error's pk value can be looked up in calPersonFileIdMap.
     */
    private Map<Long, String> createAndSaveCalTableList() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection objs = new DynamicObjectCollection();
        RequestContext.get().getUserId();
        Date payrolldate = taskDy.getDate("payrolldate");
        Long calPeriodId = taskDy.getLong("period.id");
        String isHandleProration = taskDy.getString("ishandleproration");
        // One id per file row; element i belongs to filevObjs.get(i).
        long[] calPersonIds = DB.genLongIds("t_hsas_calperson", filevObjs.size());
        Map<Long, Long> calPersonFileIdMap = new HashMap<>(16);
        Map<Long, String> failMap = new HashMap<>(16);
        for (int i = 0; i < filevObjs.size(); i++) {
            DynamicObject newObj = helper.generateEmptyDynamicObject();
            Long calPersonId = calPersonIds[i];
            newObj.set("id",calPersonId);
            DynamicObject filevObj = filevObjs.get(i);
            // Maps the pre-assigned row id to the file version id, which is the key failures are
            // reported under.
            calPersonFileIdMap.put(calPersonId,filevObj.getLong("id"));
            Long personId = filevObj.getLong("person.id");
            Long employeeId = filevObj.getLong("employee.id");
            Long jobId = fillFileInfo(newObj, filevObj);
            fillPersonInfo(newObj, personId);
            fillEmployeeInfo(newObj, employeeId,jobId);
            newObj.set("caltask",taskDy);
            newObj.set("addfiletype","0");
            // addfiletype is "1" when the whole run is flagged or the file's boid is in
            // exceptionFilevs, otherwise it keeps "0".
            if (isExc || exceptionFilevs.contains(filevObj.getLong("boid"))) {
                newObj.set("addfiletype", "1");
            }
            newObj.set("belongperiod", payrolldate);
            newObj.set("calperiod", calPeriodId);
            newObj.set("taxstatus",TaxStateEnum.UNPUSH.getCode());
            newObj.set("calstatus",CalStateEnum.UNCAL.getCode());
            newObj.set("paystatus", PayStateEnum.UNCREATE.getCode());
            newObj.set("allotstatus", "A");
            if(islssuepayslip){
                newObj.set("salarystatus","2");
            }else{
                newObj.set("salarystatus","1");
            }
            Long salaryFileId = filevObj.getLong("boid");
            // This overlay runs after fillFileInfo. A non-empty status from hsas_onholdfile
            // therefore replaces the code that setOnHoldStatus derived from onHoldBillMap for the
            // same file.
            if (this.salaryFileOnHoldStatusMap!=null && this.salaryFileOnHoldStatusMap.size()>0) {
                String onHoldStatus = this.salaryFileOnHoldStatusMap.get(salaryFileId);
                // 如果查询出档案的冻结状态，那么反写到算薪引入人员的冻结状态
                if (SWCStringUtils.isNotEmpty(onHoldStatus)) {
                    newObj.set("onholdstatus",onHoldStatus);
                }
            }

            newObj.set("bizdatagenstatus","1");
            newObj.set("retrocal","0");

            objs.add(newObj);
        }
        // The hook runs on the built collection before the empty check and before the save.
        callExtService(objs);
        if (!SWCObjectUtils.isEmpty(objs)) {

            OperationResult operationResult = saveCalPerson(objs);
            List<IOperateInfo> allErrorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();
            // 这里保存失败则计算引入失败
            for (IOperateInfo operateInfo : allErrorOrValidateInfos) {
                String message = operateInfo.getMessage();
                Long pkId = (Long) operateInfo.getPkValue();
                // An error whose pk is unknown falls back to key 0. Several errors for one file
                // keep only the last message, so failMap counts failed files, not errors.
                Long fileVersionId = calPersonFileIdMap.getOrDefault(pkId, 0L);
                failMap.put(fileVersionId,message);
            }
            // Proration generation runs only when the task's ishandleproration flag is "1", and it
            // receives the whole built collection.
            if (SWCStringUtils.equals(isHandleProration,"1")) {
                ProrationGenerateService prorationGenerateService = new ProrationGenerateService(taskDy, objs);
                prorationGenerateService.generateProration();
            }
        }
        // Runs after the save, so the new rows exist when resetOnHoldBill queries them by task.
        resetOnHoldBill(helper);
        return failMap;
    }

    /**
     * Returns an empty map and changes nothing when no ids are given, no files were loaded, or
     * none of the ids load.
     */
    private Map<Long, String> updateCalPersonList(Set<Long> updateCalpersonIds) {
        if (CollectionUtils.isEmpty(updateCalpersonIds) || CollectionUtils.isEmpty(this.filevObjs)) {
            return Collections.emptyMap();
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = helper.loadDynamicObjectArray(updateCalpersonIds.toArray());
        if (calPersons == null || calPersons.length == 0) {
            return Collections.emptyMap();
        }


        Long employeeId;
        Long personId;
        Long jobId;
        Long salaryFileId;
        Date payrolldate = taskDy.getDate("payrolldate");
        Long calPeriodId = taskDy.getLong("period.id");
        Map<Long, Long> calPersonFileIdMap = new HashMap<>(16);
        Map<Long, String> failMap = new HashMap<>(16);

        DynamicObjectCollection updateCalPersons = new DynamicObjectCollection();
        // Indexes the files by boid, so each existing row finds its file through salaryfile.id.
        // Collectors.toMap requires those boids to be distinct.
        Map<Long, DynamicObject> filevMap = this.filevObjs.stream().collect(Collectors.toMap(filevObj -> filevObj.getLong("boid"), filevObj -> filevObj));
        for (DynamicObject calPerson : calPersons) {
            salaryFileId = calPerson.getLong("salaryfile.id");
            Long calPersonId = calPerson.getLong("id");
            DynamicObject filevObj = filevMap.get(salaryFileId);
            updateCalPersons.add(calPerson);
            employeeId = filevObj.getLong("employee.id");
            personId = filevObj.getLong("person.id");

            // Uses the same fill order as creation, so the row's version references are rewritten
            // from the freshly loaded maps.
            jobId = fillFileInfo(calPerson, filevObj);
            fillPersonInfo(calPerson, personId);
            fillEmployeeInfo(calPerson, employeeId, jobId);
            calPersonFileIdMap.put(calPersonId, filevObj.getLong("id"));
            calPerson.set("addfiletype", "0");
            if (this.isExc
                    || this.exceptionFilevs.contains(filevObj.getLong("boid"))) {
                calPerson.set("addfiletype", "1");
            }
            calPerson.set("belongperiod", payrolldate);
            calPerson.set("calperiod", calPeriodId);
            calPerson.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
            calPerson.set("calstatus", CalStateEnum.UNCAL.getCode());
            calPerson.set("paystatus", PayStateEnum.UNCREATE.getCode());
            calPerson.set("allotstatus", "A");
            if (islssuepayslip) {
                calPerson.set("salarystatus", "2");
            } else {
                calPerson.set("salarystatus", "1");
            }
            // Same overlay as in createAndSaveCalTableList: a non-empty status from
            // hsas_onholdfile overrides the one fillFileInfo set.
            if (this.salaryFileOnHoldStatusMap != null ? this.salaryFileOnHoldStatusMap.size() > 0 : false) {
                String onHoldStatus = this.salaryFileOnHoldStatusMap.get(salaryFileId);
                if (SWCStringUtils.isNotEmpty(onHoldStatus)) {
                    calPerson.set("onholdstatus", onHoldStatus);
                }
            }
            calPerson.set("bizdatagenstatus", "1");
            calPerson.set("retrocal", "0");
        }

        callExtService(updateCalPersons);
        if (!SWCObjectUtils.isEmpty(updateCalPersons)) {
            OperationResult operationResult = saveCalPerson(updateCalPersons);
            List<IOperateInfo> allErrorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();
            // 这里保存失败则计算引入失败
            String msg = operationResult.getMessage();
            // A failed save with an overall message is logged and aborts the whole batch with
            // KDBizException. Otherwise per-row errors are collected into failMap keyed by file
            // version id.
            if (!operationResult.isSuccess() && SWCStringUtils.isNotEmpty(msg)) {
                log.error("保存失败:{}", operationResult);
                throw new KDBizException(msg);
            }
            for (IOperateInfo operateInfo : allErrorOrValidateInfos) {
                String message = operateInfo.getMessage();
                Long pkId = (Long) operateInfo.getPkValue();
                Long fileVersionId = calPersonFileIdMap.getOrDefault(pkId, 0L);
                failMap.put(fileVersionId,message);
            }
            // 需处理分段时，检查并刷新分段比例备份
            String isHandleProration = taskDy.getString("ishandleproration");
            if (SWCStringUtils.equals(isHandleProration,"1")) {
                // Here the proration service is built without rows. checkAndRefreshProrationBackup
                // returns the rows whose proration changed, and only those have their cover data
                // cleared.
                ProrationGenerateService prorationGenerateService = new ProrationGenerateService(this.taskDy, null);
                List<DynamicObject> changeDataList = prorationGenerateService.checkAndRefreshProrationBackup(updateCalPersons);
                //清理变动的人员的核算表的分段比例表备份表
                clearPersonProrationCoverData(changeDataList);
            }
        }

        return failMap;
    }

    /**
     * 清理变动的人员的核算表的分段比例表备份表(核算表的分段比例表备份表)
     *
     * @param changeDataList
     */
    private void clearPersonProrationCoverData(List<DynamicObject> changeDataList) {
        // Deletes the hsas_proratecoverdata rows whose calperson is one of the changed rows' ids.
        // Nothing happens for a null or empty list.
        if (CollectionUtils.isEmpty(changeDataList)) {
            return;
        }
        Set<Long> calPersonIdSet = changeDataList.stream().map(changeData -> changeData.getLong("id")).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        QFilter filter = new QFilter("calperson", "in", calPersonIdSet);
        helper.deleteByFilter(new QFilter[]{filter});
    }

    private void callExtService(DynamicObjectCollection objs) {
        // Wraps the default AddCalPersonExtService in an HR plugin proxy for the
        // afterPackagePerson extension point. It then passes an AfterAddCalpersonEvent carrying
        // the rows and the task dates, which are only set once batchGetFileData has run.
        IAddCalPersonExtService addCalPersonExtService = new AddCalPersonExtService();
        HRPluginProxy<IAddCalPersonExtService> hrPluginProxy =
                HRPlugInProxyFactory.create(addCalPersonExtService,IAddCalPersonExtService.class
                        ,"kd.sdk.swc.hsas.business.extpoint.calperson.IAddCalPersonExtService#afterPackagePerson",null);
        AfterAddCalpersonEvent afterAddCalpersonEvent = new AfterAddCalpersonEvent(objs);
        afterAddCalpersonEvent.setStartDate(this.startDate);
        afterAddCalpersonEvent.setEndDate(this.endDate);
        hrPluginProxy.callReplaceIfPresent( iExtPlugin -> {
            iExtPlugin.afterPackagePerson(afterAddCalpersonEvent);
            return null;
        });
    }

    /**
     * Runs the standard "save" operation locally on all rows at once. The option variables mark it
     * as permitted and skip the data permission checks, and per-row problems are read from the
     * returned OperationResult.
     */
    private OperationResult saveCalPerson(DynamicObjectCollection calPersonCol) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright","true");
        operateOption.setVariableValue("skipCheckDataPermission","true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission","true");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        return opImpl.localInvokeOperation("save",
                calPersonCol.toArray(new DynamicObject[0]),operateOption);
    }

    /**
     * 根据发薪任务创建外部数据导入人员信息集合
     *
     * @return
     */
    public DynamicObjectCollection createWriteInCalPersonList() {
        // Builds unsaved rows for imported external data. The status fields are set only when
        // tasktype is "0", and then calstatus is fully calculated rather than uncalculated. For
        // other task types those fields keep whatever the generated empty object holds.
        this.tid = String.valueOf(Thread.currentThread().getId());
        queryFile();
        batchGetFileData();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection objs = new DynamicObjectCollection();
        Date payrolldate = taskDy.getDate("payrolldate");
        Long calPeriodId = taskDy.getLong("period.id");
        for (int i = 0; i < filevObjs.size(); i++) {
            DynamicObject newObj = helper.generateEmptyDynamicObject();
            DynamicObject filevObj = filevObjs.get(i);
            Long personId = filevObj.getLong("person.id");
            Long employeeId = filevObj.getLong("employee.id");
            Long jobId = fillFileInfo(newObj, filevObj);
            fillPersonInfo(newObj, personId);
            fillEmployeeInfo(newObj, employeeId,jobId);
            newObj.set("caltask",payrolltaskId);
            newObj.set("addfiletype","0");
            if (isExc || exceptionFilevs.contains(filevObj.getLong("boid"))) {
                newObj.set("addfiletype", "1");
            }
            newObj.set("belongperiod", payrolldate);
            newObj.set("calperiod", calPeriodId);
            String taskType = taskDy.getString("tasktype");
            if(SWCStringUtils.equals("0",taskType)){
                newObj.set("taxstatus",TaxStateEnum.UNPUSH.getCode());
                newObj.set("calstatus",CalStateEnum.ALL_CALED.getCode());
                newObj.set("paystatus", PayStateEnum.UNCREATE.getCode());
                newObj.set("allotstatus", "A");
                if(islssuepayslip){
                    newObj.set("salarystatus","2");
                }else{
                    newObj.set("salarystatus","1");
                }
                newObj.set("retrocal","0");
            }
            objs.add(newObj);
        }
        callExtService(objs);
        return objs;
    }

    /**
     * After the save, links each on-hold bill of this task to the calperson row created for its
     * file. Both queries share one filter: salaryfile in onholdFileIds and caltask equal to the
     * task id. If a file has several rows the first found is kept, and a bill whose file has no
     * row gets null.
     */
    private void resetOnHoldBill(SWCDataServiceHelper helper) {
        if (onholdFileIds.size()>0) {
            QFilter qFilter = new QFilter("salaryfile", "in", onholdFileIds);
            qFilter.and(new QFilter("caltask", "=", payrolltaskId));
            DynamicObjectCollection calpersons = helper.queryOriginalCollection("id,salaryfile.id", qFilter.toArray());
            Map<Long, Long> onholdPersonMap = calpersons.stream()
                    .collect(Collectors.toMap(o -> o.getLong("salaryfile.id"), o -> o.getLong("id"), (v1, v2) -> v1));

            SWCDataServiceHelper onholdHelper = new SWCDataServiceHelper("hsas_onholdbill");
            // The bills are fetched with that same filter, so only bills already tied to this task
            // are updated.
            DynamicObject[] onholdbills = onholdHelper.query("id,salaryfile.id,caltableid", qFilter.toArray());
            for (DynamicObject onholdbill : onholdbills) {
                long fileId = onholdbill.getLong("salaryfile.id");
                onholdbill.set("caltableid", onholdPersonMap.get(fileId));
            }
            onholdHelper.save(onholdbills);
        }
    }

    /**
     * Missing person data leaves name null and the property version ids at 0 instead of failing.
     */
    private void fillPersonInfo(DynamicObject newObj, Long personId) {
        //个人档案
        String name = null;
        Long pernontspropvId = 0L;
        Long pertspropvId = 0L;
        DynamicObject person =  getLastDy(personVersionMap.get(personId));
        if (person != null) {
            name = person.getString("name");
        }
        DynamicObject pernontsprop = getLastDy(pernontspropMap.get(personId));
        if (pernontsprop != null) {
            pernontspropvId = pernontsprop.getLong("sourcevid");
        }
        newObj.set("name", name);
        newObj.set("personhrv", person);
        newObj.set("pernontspropv", pernontspropvId);
        DynamicObject pertsprop = getLastDy(pertspropMap.get(personId));
        if (pertsprop != null) {
            pertspropvId = pertsprop.getLong("sourcevid");
        }
        newObj.set("pertspropv", pertspropvId);
    }

    /**
     * Each lookup is optional: a missing record leaves its version field at 0 and empnumber null,
     * while the employee id is always written.
     */
    private void fillEmployeeInfo(DynamicObject newObj, Long employeeId,Long jobId) {
        //任职记录
        String empnumber = null;
        Long employeevId = 0L;
        Long empentrelvId = 0L;
        Long trialperiodvId = 0L;
        Long empjobrelvId=0L;
        Long perserlenvId = 0L;
        DynamicObject employee = getLastDy(employeeMap.get(employeeId));
        if (employee != null) {
            empnumber = employee.getString("empnumber");
            employeevId = employee.getLong("sourcevid");
        }
        DynamicObject empentrel = getLastDy(empentrelMap.get(employeeId));
        if (empentrel != null) {
            // The entry relation stores the chosen row's own id, because getEmpentrel reads
            // version rows directly; the other lookups store sourcevid.
            empentrelvId = empentrel.getLong("id");
        }
        DynamicObject trialperiod = getLastDy(trialperiodMap.get(employeeId));
        if (trialperiod != null) {
            trialperiodvId = trialperiod.getLong("sourcevid");
        }

        DynamicObject perserlenv = getLastDy(perserlenMap.get(employeeId));
        if (perserlenv != null) {
            perserlenvId = perserlenv.getLong("sourcevid");
        }
        DynamicObject empjobrel = getLastDy(empjobrelMap.get(employeeId));
        if (empjobrel != null) {
            empjobrelvId = empjobrel.getLong("sourcevid");
        }
        newObj.set("empnumber", empnumber);
        newObj.set("employeev", employeevId);
        newObj.set("employee",employeeId);
        newObj.set("empentrelv", empentrelvId);
        newObj.set("trialperiodv", trialperiodvId);
        newObj.set("empjobrelv", empjobrelvId);
        newObj.set("perserlenv", perserlenvId);
    }

    /**
     * Copies the file fields and the latest position and managing-scope version ids onto the row,
     * then applies the on-hold status from onHoldBillMap. Returns the job id of the chosen
     * position record, or 0 when none exists.
     */
    private Long fillFileInfo(DynamicObject newObj, DynamicObject filevObj) {
        //发薪档案
        long fileBoid = filevObj.getLong("boid");
        Long empposinfoId = filevObj.getLong("empposinfo.id");
        Long managingscopeId = filevObj.getLong("managingscope.id");
        String fileNumber = filevObj.getString("number");
        Long orgId = filevObj.getLong("org.id");
        Long adminorgId = filevObj.getLong("adminorg.id");
        Long empgroupId = filevObj.getLong("empgroup.id");
        Long empposinfovId = 0L;
        Long manascoperecordvId = 0L;
        Long jobId = 0L;
        DynamicObject empposinfo =  getLastDy(empposorgrelMap.get(empposinfoId));
        if (empposinfo != null) {
            empposinfovId = empposinfo.getLong("sourcevid");
            jobId = empposinfo.getLong("job.id");
        }
        DynamicObject manascoperecord = getLastDy(manascoperecordMap.get(managingscopeId));
        if (manascoperecord != null) {
            manascoperecordvId = manascoperecord.getLong("sourcevid");
        }
        newObj.set("filenumber", fileNumber);
        // salaryfilev receives the file version row itself, and salaryfile receives its boid.
        newObj.set("salaryfilev", filevObj);
        newObj.set("salaryfile", fileBoid);
        newObj.set("org",orgId);
        newObj.set("adminorg", adminorgId);
        newObj.set("empgroup", empgroupId);
        newObj.set("empposorgrelhrv", empposinfovId);
        newObj.set("manascoperecordv", manascoperecordvId);
        setOnHoldStatus(newObj, fileBoid);
        return jobId;
    }

    /**
     * Maps the caller's on-hold code to the row's own code: on hold or to pay gives "2", released
     * gives "1", stop pay gives "4". Any non-empty value, even one matching none of these, records
     * the file in onholdFileIds. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private void setOnHoldStatus(DynamicObject newObj, long fileBoid) {
        String onHoldStatus = onHoldBillMap.get(fileBoid);
        if (SWCStringUtils.isNotEmpty(onHoldStatus)) {
            int onHoldCode = Integer.parseInt(onHoldStatus);
            if (onHoldCode == OnHoldStatusEnum.STATUS_ONHOLD.getCode()
                    || onHoldCode == OnHoldStatusEnum.STATUS_TOPAY.getCode()) {
                newObj.set("onholdstatus","2");
            } else if (onHoldCode == OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                newObj.set("onholdstatus","1");
            } else if (onHoldCode == OnHoldStatusEnum.STATUS_STOPPAY.getCode()) {
                newObj.set("onholdstatus","4");
            }
            onholdFileIds.add(fileBoid);
        }
    }

    /**
     * Returns the last element, or null for a null or empty list. It relies on each lookup's sort
     * order to make that element the latest record.
     */
    public DynamicObject getLastDy(List<DynamicObject> rows) {
        if (rows == null) {
            return  null;
        }
        return rows.size() > 0 ? rows.get(rows.size()-1) : null;
    }

}
