/*
 * Stand-in for the platform's start: the example command line. It does the platform's part and the
 * part of the product's missing operations that runs before this module's code, no more.
 * "sql FILE" runs a SQL script against the database and prints what each SELECT returns; every
 * other command creates this module's classes and sets them going as the platform would, waits
 * until the queued work is done, and exits.
 */
package kd.bos.example;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.Database;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageQueue;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.TaskScheduler;
import kd.bos.threads.WorkerPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.vo.PayDetailResult;
import kd.swc.hscs.business.paydetail.thread.CreatePayDetailThread;
import kd.swc.hscs.business.schedule.AddCalPersonAsyncTask;
import kd.swc.hscs.business.schedule.AddCalPersonForApiTask;
import kd.swc.hscs.business.schedule.CancelCalAsyncTask;
import kd.swc.hscs.business.schedule.RefreshCalPersonTask;
import kd.swc.hscs.business.schedule.SalaryCalculateAsyncTask;
import kd.swc.hscs.business.schedule.helper.GetRefreshListHelper;
import kd.swc.hscs.business.hisdata.writein.ImportTaskUnWriteInAsyncTask;
import kd.swc.hscs.business.schedule.salaryslip.CalSalaryReleaseAsyncTask;

public class Start {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            usage();
            return;
        }
        switch (args[0]) {
            case "sql":
                sql(args[1]);
                break;
            case "addperson":
                addPerson(Long.valueOf(args[1]), idList(args[2]), Boolean.parseBoolean(args[3]));
                break;
            case "addpersonapi":
                addPersonApi(Long.valueOf(args[1]), idList(args[2]));
                break;
            case "refresh":
                refreshPersons(Long.valueOf(args[1]), idList(args[2]), Boolean.parseBoolean(args[3]));
                break;
            case "calculate":
                calculate(Long.valueOf(args[1]), args[2], args[3], args[4]);
                break;
            case "taxresult":
                publishTaxMessage("hscs_aftertaxcal", args[1]);
                break;
            case "taxstate":
                publishTaxMessage("hscs_taxdatastate", args[1]);
                break;
            case "costallot":
                costAllot(Long.parseLong(args[1]), Long.parseLong(args[2]), idList(args[3]),
                        args.length > 4 ? Integer.parseInt(args[4]) : 500);
                break;
            case "cancelcal":
                cancelCal(Long.valueOf(args[1]), Long.valueOf(args[2]), idList(args[3]), args[4], "sync".equals(args[5]));
                break;
            case "payslip":
                payslip(Long.valueOf(args[1]), idList(args[2]), args.length > 3 ? args[3] : "1");
                break;
            case "paydetail":
                payDetail(Long.valueOf(args[1]), idList(args[2]), CreatePayDetailType.valueOf(args[3]), "paydetail" + System.currentTimeMillis());
                break;
            case "unwritein":
                unWriteIn(Long.valueOf(args[1]), Long.valueOf(args[2]), args.length > 3 ? args[3] : null);
                break;
            default:
                usage();
                return;
        }
        // every command ends here: wait for queued work, then exit
        WorkerPools.awaitIdle();
        System.exit(0);
    }

    private static void usage() {
        System.err.println("usage: sql FILE | see README.md for one command per job");
    }

    /**
     * Runs a SQL script (statements end with ';' at a line end; "--" lines are skipped) and prints
     * what each SELECT returns: the column names, then one line per row. A SQL error prints the
     * database's message and exits with 1.
     */
    public static void sql(String file) throws IOException {
        StringBuilder statement = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            statement.append(line).append('\n');
            String text = statement.toString().trim();
            if (text.endsWith(";")) {
                runStatement(text.substring(0, text.length() - 1));
                statement.setLength(0);
            }
        }
        if (!statement.toString().isBlank()) {
            runStatement(statement.toString());
        }
    }

    private static void runStatement(String text) {
        try (Statement statement = Database.connection().createStatement()) {
            if (statement.execute(text)) {
                ResultSet rows = statement.getResultSet();
                int count = rows.getMetaData().getColumnCount();
                StringJoiner names = new StringJoiner("\t");
                for (int i = 1; i <= count; i++) {
                    names.add(rows.getMetaData().getColumnLabel(i).toLowerCase());
                }
                System.out.println(names);
                while (rows.next()) {
                    StringJoiner values = new StringJoiner("\t");
                    for (int i = 1; i <= count; i++) {
                        Object value = rows.getObject(i);
                        values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                                : String.valueOf(value));
                    }
                    System.out.println(values);
                }
            }
        } catch (SQLException e) {
            System.out.flush();
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
    /**
     * addperson TASKID FILEIDS ISEXC: what the add-person operation does: puts the add progress
     * with the total in the cache, starts AddCalPersonAsyncTask with the task, the salary file
     * version ids and the exception flag, then sets the task's person count; prints the final progress.
     */
    public static void addPerson(Long taskId, List<Long> fileIds, boolean isExc) throws Exception {
        Map<String, Object> param = new HashMap<>(4);
        param.put("calTaskId", taskId);
        param.put("fileIdList", fileIds);
        param.put("isExc", isExc);
        CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
        progress.setTotal(fileIds.size());
        SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(taskId), progress);
        new AddCalPersonAsyncTask().execute(param);
        PayrollTaskHelper.updateCalpayrollTaskPersonCount(taskId);
        printAddProgress(SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey(taskId), CalPersonAddProgressInfo.class));
    }

    /**
     * addpersonapi TASKID FILEIDS: an API caller's add, AddCalPersonForApiTask on a pool thread
     * with its latch, then sets the task's person count; prints the calculation person ids it returns.
     */
    public static List<Long> addPersonApi(Long taskId, List<Long> fileIds) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        Future<List<Long>> calPersonIds = SWCThreadPoolFactory.getCommonAsyncThreadpool()
            .submit(new AddCalPersonForApiTask(latch, taskId, fileIds, RequestContext.get()));
        latch.await();
        PayrollTaskHelper.updateCalpayrollTaskPersonCount(taskId);
        System.out.println("calperson ids: " + calPersonIds.get());
        return calPersonIds.get();
    }

    private static void printAddProgress(CalPersonAddProgressInfo progress) {
        System.out.println("total " + progress.getTotal() + ", success " + progress.getSuccess() + ", fail " + progress.getFail()
            + ", failed ids " + progress.getFailIds().getOrDefault("addFailIds", new ArrayList<>(0)) + ", status " + progress.getStatus());
    }

    /** "1,2,3" as ids; "-" as none. */
    private static List<Long> idList(String ids) {
        return "-".equals(ids) ? new ArrayList<>(0) : Arrays.stream(ids.split(",")).map(Long::valueOf).collect(Collectors.toList());
    }

    /** A new, unsaved lock row (hsas_tasklock) of the payroll task for that operation. */
    private static DynamicObject taskLock(Long taskId, String operationKey) {
        DynamicObject lock = new SWCDataServiceHelper("hsas_tasklock").generateEmptyDynamicObject();
        lock.set("entityname", "hsas_calpayrolltask");
        lock.set("dataid", String.valueOf(taskId));
        lock.set("operationkey", operationKey);
        return lock;
    }
    /**
     * refresh TASKID PERSONIDS|- CONTAINCALCULATED: what the refresh operation does before
     * RefreshCalPersonTask: takes the task's refresh lock (hsas_tasklock; a held lock stops it),
     * puts the refresh and add progress in the cache, lists the files with getRefreshIdMap and
     * hands the lists over (the files to delete as the versions their persons hold); then waits for
     * the batches and prints the progress (after the error of a refresh that failed).
     */
    public static void refreshPersons(Long taskId, List<Long> selectIds, boolean containCalculated) {
        SWCDataServiceHelper lockHelper = new SWCDataServiceHelper("hsas_tasklock");
        QFilter lockFilter = new QFilter("entityname", "=", "hsas_calpayrolltask");
        lockFilter.and("dataid", "=", String.valueOf(taskId));
        lockFilter.and("operationkey", "=", CalPersonOperationEnum.OP_REFRESH.getOperationKey());
        if (lockHelper.query("id", lockFilter.toArray()).length > 0) {
            System.out.println("the task's persons are being refreshed");
            return;
        }
        lockHelper.save(taskLock(taskId, CalPersonOperationEnum.OP_REFRESH.getOperationKey()));
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        CalPersonRefreshProgressInfo refreshProgress = new CalPersonRefreshProgressInfo();
        cache.put(CalPersonHelper.getRefreshPersonProgresKey(taskId), refreshProgress);
        Map<String, Object> idMap = GetRefreshListHelper.getRefreshIdMap(taskId, selectIds, containCalculated);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter delFilter = new QFilter("caltask.id", "=", taskId);
        delFilter.and("salaryfile.id", "in", refreshProgress.getDelIds());
        QFilter exceptionFilter = new QFilter("caltask.id", "=", taskId);
        exceptionFilter.and("addfiletype", "=", "1");
        Map<String, Object> params = new HashMap<>(8);
        params.put("calTaskId", taskId);
        params.put("addFileHisId", new ArrayList<>(refreshProgress.getAddIds()));
        params.put("updateFileHisId", idMap.get("sameFileHisIds"));
        params.put("updateFileBoId", idMap.get("sameFileIds"));
        params.put("delCalPersonId", calPersonHelper.queryOriginalCollection("salaryfilev.id", delFilter.toArray()).stream()
            .map(row -> row.getLong("salaryfilev.id")).collect(Collectors.toList()));
        params.put("exceptionFileBoIds", calPersonHelper.queryOriginalCollection("salaryfile.id", exceptionFilter.toArray()).stream()
            .map(row -> row.getLong("salaryfile.id")).collect(Collectors.toList()));
        CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
        progress.setTotal(((List<?>) params.get("addFileHisId")).size() + ((List<?>) params.get("updateFileHisId")).size()
            + ((List<?>) params.get("delCalPersonId")).size());
        cache.put(CalPersonHelper.getAddPersonProgresKey(taskId), progress);
        try {
            new RefreshCalPersonTask().execute(params);
        } catch (KDException e) {
            System.out.println("refresh failed: " + e.getMessage());
        }
        WorkerPools.awaitIdle();
        printAddProgress(cache.get(CalPersonHelper.getAddPersonProgresKey(taskId), CalPersonAddProgressInfo.class));
    }
    /**
     * calculate TASKID PERSONIDS CALTYPE MODE: prepares the request as the calculation operation
     * does, runs it in this thread (sync) or through batch messages (message) or serverless jobs
     * (serverless: the useserverless parameter), waits, and prints the record and, for sync,
     * responseMap.
     */
    public static void calculate(Long calTaskId, String personIds, String calType, String mode) {
        System.setProperty("useserverless", String.valueOf("serverless".equals(mode)));
        Long recordId = prepareCalculation(calTaskId, idList(personIds), calType);
        Map<Long, Map<String, Object>> responseMap = new HashMap<>(16);
        try {
            new SalaryCalculateAsyncTask().execute(RequestContext.get().getTraceId(), calTaskId, recordId, calType, false,
                "sync".equals(mode), responseMap, false);
        } catch (KDBizException e) {
            System.out.println("calculation failed: " + e.getMessage());
        }
        WorkerPools.awaitIdle();
        System.out.println("record " + new SWCDataServiceHelper("hsas_calrecord").queryOne("id,calstatus,totalcount,sucesscount,failcount", recordId));
        if ("sync".equals(mode)) {
            System.out.println("responseMap " + JSON.toJSONString(responseMap));
        }
    }

    /**
     * What the calculation operation does before SalaryCalculateAsyncTask runs: takes the task's
     * calculation lock, creates the calculation record and request, splits the persons into
     * batches of 500 and writes the request cache "SWC_CAL_<recordId>". Returns the record id.
     */
    public static Long prepareCalculation(Long calTaskId, List<Long> calPersonIdList, String calType) {
        DynamicObject record = new SWCDataServiceHelper("hsas_calrecord").generateEmptyDynamicObject();
        record.set("caltask", calTaskId);
        record.set("caltype", calType);
        record.set("calstatus", "0");
        record.set("totalcount", calPersonIdList.size());
        record.set("starttime", new Date());
        record.set("createtime", new Date());
        record.set("creator", RequestContext.get().getCurrUserId());
        EntityStore.save(new DynamicObject[] {taskLock(calTaskId, CalPersonOperationEnum.OP_CAL.getOperationKey()), record});
        Long recordId = DynamicObject.toLong(record.getPkValue());
        DynamicObject request = new SWCDataServiceHelper("hsas_calrequest").generateEmptyDynamicObject();
        request.set("record", recordId);
        request.set("caltask", calTaskId);
        request.set("status", "1");
        EntityStore.save(new DynamicObject[] {request});
        ISWCAppCache appCache = SWCAppCache.get("SWC_CAL_" + recordId);
        List<String> calBatchIdList = new ArrayList<>();
        for (List<Long> batchPersonIds : SWCListUtils.split(calPersonIdList, 500)) {
            String batchId = String.valueOf(DB.genLongId("t_hsas_calbatch"));
            Map<String, Object> calBatch = new HashMap<>(2);
            calBatch.put("calType", calType);
            calBatch.put("calPersonIdList", new ArrayList<>(batchPersonIds));
            appCache.put("calbatch_" + batchId, calBatch);
            calBatchIdList.add(batchId);
        }
        Map<String, Long> calPersonFileRelMap = new HashMap<>(calPersonIdList.size());
        for (DynamicObject calPerson : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,salaryfile.id",
                new QFilter[] {new QFilter("id", "in", calPersonIdList)})) {
            calPersonFileRelMap.put(calPerson.getString("id"), calPerson.getLong("salaryfile.id"));
        }
        appCache.put("calBatchIdList", calBatchIdList);
        appCache.put("calPersonFileRelMap", calPersonFileRelMap);
        appCache.put("cache_calPersonIdList_Key_" + recordId, calPersonIdList);
        return recordId;
    }
    /**
     * taxresult FILE / taxstate FILE: delivers the message body in the JSON file to the queue as the
     * tax service would (whole numbers as Long), waits for it, and prints the persons it names.
     */
    @SuppressWarnings("unchecked")
    private static void publishTaxMessage(String queue, String file) throws IOException {
        Map<String, Object> message = (Map<String, Object>) plainJson(JSON.parse(Files.readString(Paths.get(file))));
        MessageQueue.publish(queue, message);
        WorkerPools.awaitIdle();
        List<Long> ids = new ArrayList<>();
        ((List<Map<String, Object>>) message.getOrDefault("data", new ArrayList<>()))
            .forEach(data -> ids.add(Long.valueOf(String.valueOf(data.get("dataKey")))));
        ids.addAll((List<Long>) message.getOrDefault("calPersonIdList", new ArrayList<>()));
        printEntityRows("hsas_calperson", "id,calstatus,taxstatus,pulltime", new QFilter("id", "in", ids));
        printEntityRows("hsas_caltable", "calpersonid,hsas_caltableentry.salaryitem.number,hsas_caltableentry.calamountvalue",
            new QFilter("calpersonid", "in", ids));
    }

    /** JSON objects and arrays as HashMap and ArrayList, whole numbers as Long. */
    @SuppressWarnings("unchecked")
    private static Object plainJson(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            ((Map<String, Object>) value).forEach((key, item) -> map.put(key, plainJson(item)));
            return map;
        }
        if (value instanceof List) {
            return ((List<Object>) value).stream().map(Start::plainJson).collect(Collectors.toList());
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }
    /**
     * costallot ALLOTRECORDID ADAPTERID FILEID,... [BATCHSIZE]: what the missing cost allocation
     * operation does. The allocation record (from sql) gives the task, calculation record, HR org
     * and strategy; the adapter row is loaded; the salary files are cut into batches, one message
     * each to BatchCostAllotConsumer. When the queue is idle it prints the record and its details.
     */
    public static void costAllot(long allotRecordId, long adapterId, List<Long> fileIds, int batchSize) {
        DynamicObject record = EntityStore.loadById("hsas_costallotrecord", allotRecordId);
        DynamicObject adapter = EntityStore.loadById("hsas_costadapter", adapterId);
        List<List<Long>> batches = SWCListUtils.split(fileIds, batchSize);
        List<Long> batchList = new ArrayList<>(batches.size());
        for (long batchId : DB.genLongIds("hsas_costallotbatch", batches.size())) {
            batchList.add(batchId);
        }
        for (int i = 0; i < batches.size(); i++) {
            Map<String, Object> message = new HashMap<>(16);
            message.put("calTaskId", record.getLong("caltask.id"));
            message.put("costAllotDyId", allotRecordId);
            message.put("costHrOrgId", record.getLong("hrorg"));
            message.put("recordId", record.getLong("calrecord.id"));
            message.put("strategy", record.getString("strategy"));
            message.put("costAdapterObj", adapter);
            message.put("batchList", batchList);
            message.put("total", fileIds.size());
            message.put("salaryFileList", batches.get(i));
            message.put("batchId", String.valueOf(batchList.get(i)));
            MessageQueue.publish("hscs_costallot", message);
        }
        WorkerPools.awaitIdle();
        printEntityRows("hsas_costallotrecord", "id,handledcount,status", new QFilter("id", "=", allotRecordId));
        printEntityRows("hsas_costallotdetail", "calperson,salaryfile,salaryitem,costcenter,proportion,amount",
                new QFilter("allotrecord", "=", allotRecordId), "calperson, costcenter");
    }
    /**
     * cancelcal TASKID RECORDID PERSONIDS TYPE MODE: what the cancel operation does first (a new
     * record for the cancel when RECORDID has none; a stop keeps the calculation's record), then
     * CancelCalAsyncTask.execute (async, as the platform runs the task) or syncCancelCal (sync,
     * printing its results); prints the persons and the record afterwards.
     */
    public static void cancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIdList, String cancelType, boolean isSync) {
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_calrecord");
        if (recordHelper.queryOne("id", calRecordId) == null) {
            DynamicObject record = recordHelper.generateEmptyDynamicObject();
            record.set("id", calRecordId);
            record.set("caltask", calTaskId);
            record.set("caltype", cancelType);
            record.set("calstatus", "0");
            record.set("totalcount", calPersonIdList.size());
            record.set("starttime", new Date());
            recordHelper.save(record);
        }
        CancelCalAsyncTask task = new CancelCalAsyncTask();
        if (isSync) {
            task.syncCancelCal(calTaskId, calRecordId, calPersonIdList, cancelType).forEach(System.out::println);
        } else {
            Map<String, Object> param = new HashMap<>(4);
            param.put("calTaskId", calTaskId);
            param.put("calRecordId", calRecordId);
            param.put("calPersonIdList", calPersonIdList);
            param.put("cancelType", cancelType);
            task.execute(param);
        }
        printEntityRows("hsas_calperson", "id,caltask,calstatus,taxstatus,calresultid", new QFilter("id", "in", calPersonIdList));
        printEntityRows("hsas_calrecord", "id,calstatus,totalcount,sucesscount,failcount", new QFilter("id", "=", calRecordId));
    }

    private static void printEntityRows(String entity, String select, QFilter filter) {
        printEntityRows(entity, select, filter, null);
    }

    /** Prints the rows of the entity that match, in order (may be null): the select strings, then one line per row. */
    private static void printEntityRows(String entity, String select, QFilter filter, String order) {
        System.out.println(entity + ": " + select.replace(',', '\t'));
        for (DynamicObject row : new SWCDataServiceHelper(entity).queryOriginalCollection(select, filter.toArray(), order)) {
            StringJoiner values = new StringJoiner("\t");
            for (String field : select.split(",")) {
                values.add(String.valueOf(row.get(field)));
            }
            System.out.println(values);
        }
    }
    /**
     * payslip TASKID PERSONIDS [OPERATIONTYPE]: what the payslip operation (type 1 create, 2
     * recover) does before CalSalaryReleaseAsyncTask runs: takes the task's create or recover lock,
     * creates the payslip record, one batch and the task-batch row with the person count as total,
     * and writes the record's cache "SWC_CAL_SALARY_<recordId>" (batch ids, task ids, the view flag,
     * the task's dates as custom dates, and the batch's persons under "calbatch_<batchId>" for the
     * payslip service); then runs the task through the scheduler, waits, and prints the record,
     * batch, task-batch, slip and person rows.
     */
    public static void payslip(Long taskId, List<Long> calPersonIds, String operationType) {
        DynamicObject lock = taskLock(taskId, ("2".equals(operationType) ? CalPersonOperationEnum.OP_RECOVERSALARY
                : CalPersonOperationEnum.OP_CREATESALARY).getOperationKey());
        long recordId = DB.genLongId("t_hsas_calsalarysliprecord");
        long batchId = DB.genLongId("t_hsas_calsalaryslipbatch");
        DynamicObject record = new SWCDataServiceHelper("hsas_calsalarysliprecord").generateEmptyDynamicObject();
        record.set("id", recordId);
        record.set("operationtype", operationType);
        record.set("starttime", new Date());
        record.set("creator", RequestContext.get().getCurrUserId());
        DynamicObject batch = new SWCDataServiceHelper("hsas_calsalaryslipbatch").generateEmptyDynamicObject();
        batch.set("id", batchId);
        DynamicObject taskBatch = new SWCDataServiceHelper("hsas_caltasksalarybatch").generateEmptyDynamicObject();
        for (DynamicObject row : new DynamicObject[] {batch, taskBatch}) {
            row.set("record", recordId);
            row.set("caltask", taskId);
        }
        for (DynamicObject row : new DynamicObject[] {record, batch, taskBatch}) {
            row.set("totalcount", calPersonIds.size());
            row.set("successcount", 0);
            row.set("failcount", 0);
            row.set("salarystatus", "1");
        }
        EntityStore.save(new DynamicObject[] {lock, record, batch, taskBatch});
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,startdate,enddate", taskId);
        ISWCAppCache appCache = SWCAppCache.get("SWC_CAL_SALARY_" + recordId);
        appCache.put("calBatchIdList", new ArrayList<>(List.of(String.valueOf(batchId))));
        appCache.put("calTaskIdList", new ArrayList<>(List.of(taskId)));
        appCache.put("calIsUseOldView", Boolean.FALSE);
        appCache.put("customStartDate", task.getDate("startdate"));
        appCache.put("customEndDate", task.getDate("enddate"));
        appCache.put("calbatch_" + batchId, new ArrayList<>(calPersonIds));
        Map<String, Object> params = new HashMap<>(1);
        params.put("recordId", recordId);
        TaskScheduler.run(CalSalaryReleaseAsyncTask.class.getName(), params);
        WorkerPools.awaitIdle();
        String counts = "id,totalcount,successcount,failcount,salarystatus";
        printEntityRows("hsas_calsalarysliprecord", counts + ",operationtype,endtime", new QFilter("id", "=", recordId));
        printEntityRows("hsas_calsalaryslipbatch", counts, new QFilter("record", "=", recordId));
        printEntityRows("hsas_caltasksalarybatch", counts, new QFilter("record", "=", recordId));
        printEntityRows("hsas_salaryslip", "id,calpersonid,startdate,enddate,issend,islastversion,salaryslipdata",
                new QFilter("calpersonid", "in", calPersonIds));
        printEntityRows("hsas_calperson", "id,calstatus,salarystatus", new QFilter("id", "in", calPersonIds));
    }
    /**
     * paydetail TASKID PERSONIDS TYPE (NORMAL or RESEND): what the pay-detail operation starts,
     * CreatePayDetailThread for the persons on a worker thread with a latch and a batch key; prints
     * its result, the progress, messages and saved ids it cached, and the persons' detail rows;
     * returns the result.
     */
    public static PayDetailResult payDetail(Long taskId, List<Long> calPersonIds, CreatePayDetailType type, String batchId) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        Future<PayDetailResult> result = SWCThreadPoolFactory.getCommonAsyncThreadpool().submit(new CreatePayDetailThread(
                RequestContext.get(), latch, type, calPersonIds, taskId, batchId, "hsas_calperson"));
        latch.await();
        System.out.println(result.get());
        ISWCAppCache cache = SWCAppCache.get("SWC_PAYROLL_TASK");
        System.out.println("progress: " + cache.get("process" + batchId + taskId, HashMap.class));
        System.out.println("messages: " + cache.get(batchId + '_' + taskId + "opfail", HashSet.class));
        System.out.println("saved ids: " + cache.get(batchId + '_' + taskId + "createPayDetailIds", ArrayList.class));
        printEntityRows("hsas_calperson", "id,paystatus", new QFilter("id", "in", calPersonIds));
        printEntityRows("hsas_paydetail", "id,calpersonid,salaryitem,calamount,calcurrency.name,payamount,paycurrency.name,"
                + "exchangerate,perbankcard,agentpayorg,paystatus,abandonedstatus", new QFilter("calpersonid", "in", calPersonIds));
        return result.get();
    }
    /**
     * unwritein IMPORTTASKID VERIFYRECORDID [BGTASKID]: what the reversal operation does: loads the
     * import task's written-in rows (those pointing at a calculation person), puts their count and
     * the import task's status into the progress cache "dataUnWriteIn_progress_<verifyRecordId>"
     * and the background task id where updateWriteInProgress reads it, runs
     * ImportTaskUnWriteInAsyncTask per batch of 500 rows on a pool, waits for the latch, and prints
     * the import task, the verification record and its details, the rows and the task.
     */
    public static void unWriteIn(Long importTaskId, Long verifyRecordId, String bgTaskId) throws InterruptedException {
        DynamicObject importTask = new SWCDataServiceHelper("hsas_importtask").queryOne("id,caltask,taskstatus", importTaskId);
        if (importTask == null) {
            System.out.println("import task " + importTaskId + " not found");
            return;
        }
        QFilter rowFilter = new QFilter("importtask", "=", importTaskId);
        rowFilter.and("calpersonid", ">", 0L);
        List<DynamicObject> rows = Arrays.asList(new SWCDataServiceHelper("hsas_temporarydata").query("id", rowFilter.toArray()));
        ISWCAppCache progressCache = SWCAppCache.get("dataUnWriteIn_progress_" + verifyRecordId);
        progressCache.put("totalCount", rows.size());
        progressCache.put("preTaskStatus", importTask.getString("taskstatus"));
        SWCAppCache.get("bggroud_taskid_" + verifyRecordId).put("bgTaskId", bgTaskId);
        List<List<DynamicObject>> batches = SWCListUtils.split(rows, 500);
        CountDownLatch latch = new CountDownLatch(batches.size());
        for (List<DynamicObject> batch : batches) {
            SWCThreadPoolFactory.getCommonAsyncThreadpool().execute(new ImportTaskUnWriteInAsyncTask(importTaskId,
                    new ArrayList<>(batch), importTask.getLong("caltask.id"), verifyRecordId, latch));
        }
        latch.await();
        printEntityRows("hsas_importtask", "id,taskstatus", new QFilter("id", "=", importTaskId));
        printEntityRows("hsas_verifyrecord", "id,status,totalcount,sucesscount,failcount", new QFilter("id", "=", verifyRecordId));
        printEntityRows("hsas_verifydetail", "temporarydata,failtype,failmsg", new QFilter("verifyrecord", "=", verifyRecordId));
        printEntityRows("hsas_temporarydata", "id,calpersonid,datastatus", new QFilter("importtask", "=", importTaskId));
        printEntityRows("hsas_calpayrolltask", "id,calpersoncount,taskstatus", new QFilter("id", "=", importTask.getLong("caltask.id")));
        if (bgTaskId != null) {
            System.out.println("background task " + bgTaskId + ": " + HRBackgroundTaskHelper.getInstance().getProgress(bgTaskId) + "%");
        }
    }
}
