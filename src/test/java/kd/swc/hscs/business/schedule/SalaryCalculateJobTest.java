/*
 * Checks the calculation of a request for task 5010 and its two persons. It drives the work
 * through SalaryCalculateAsyncTask in sync, message and serverless modes, through messages
 * published straight to the batch and data-save queues, through an after-tax run, and through
 * failing cases. Every test shares one database loaded once, so each test first calls reset to
 * clear all results and set both persons' statuses. After the work starts, each test waits on
 * WorkerPools.awaitIdle so that asynchronous handlers have finished before results, record and
 * record-detail rows are read back.
 */
package kd.swc.hscs.business.schedule;

import static kd.swc.hscs.business.TestDb.execute;
import static kd.swc.hscs.business.TestDb.rows;
import static kd.swc.hscs.business.TestDb.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.context.RequestContext;
import kd.bos.example.Start;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageQueue;
import kd.bos.threads.WorkerPools;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.cal.utils.CalUtils;

/**
 * Calculating a request: the example data has task 5010 without tax calculation, rule
 * items BASE (5001) and BONUS (5002), and persons 5031 (cover values 5000 and 300) and 5032.
 */
class SalaryCalculateJobTest {

    /**
     * Both persons of the example data, used as the request's persons and as the person list of
     * published messages.
     */
    private static final List<Long> PERSONS = Arrays.asList(5031L, 5032L);

    @BeforeAll
    static void loadData() throws Exception {
        Start.sql("examples/calculate.sql");
    }

    @ParameterizedTest
    @ValueSource(strings = {"sync", "message", "serverless"})
    void calculatesEveryModeToTheSameResults(String mode) throws Exception {
        // Both persons start from status '1' with no result rows.
        reset("1", "1");
        // The property is true only for the serverless mode and false for the other two.
        System.setProperty("useserverless", String.valueOf("serverless".equals(mode)));
        // prepareCalculation creates the calculation record for the task and persons and returns
        // its id, which the later queries filter on.
        Long recordId = Start.prepareCalculation(5010L, PERSONS, "cal");
        Map<Long, Map<String, Object>> responseMap = new HashMap<>();
        // The sixth argument is true only in sync mode; in that mode the response map is filled
        // with each person's item values, which are checked at the end.
        new SalaryCalculateAsyncTask().execute(RequestContext.get().getTraceId(), 5010L, recordId, "cal", false,
                "sync".equals(mode), responseMap, false);
        // In message and serverless modes the work runs on worker threads, so the asserts wait
        // until the pools are idle.
        WorkerPools.awaitIdle();

        // 5031 gets its cover values 5000 and 300, and 5032 gets 0 for both items.
        assertEquals(Arrays.asList("5031 5001 5000", "5031 5002 300", "5032 5001 0", "5032 5002 0"), results());
        // each person points at its result row and is calculated
        assertEquals(Arrays.asList("5031 10", "5032 10"), rows("SELECT p.fid, p.fcalstatus FROM t_hsas_calperson p"
                + " JOIN t_hsas_caltable t ON t.fid = p.fcalresultid AND t.fcalpersonid = p.fid ORDER BY p.fid"));
        // The record shows status 1, 2 successes and 0 failures.
        assertEquals(Arrays.asList("1 2 0"), record(recordId));
        assertEquals(Arrays.asList("1 2"), rows("SELECT fcalstatus, COUNT(*) FROM t_hsas_caldetail WHERE frecord = ?"
                + " GROUP BY fcalstatus", recordId));
        // The two operation rows are ordered by type: type 1 with 0 successes and type 3 with 2.
        assertEquals(Arrays.asList("1 0", "3 2"), rows("SELECT foperationtype, fsuccesscount FROM t_hsas_caloperation"
                + " WHERE frecord = ? ORDER BY foperationtype", recordId));
        assertEquals(Arrays.asList("4"), rows("SELECT ftaskstatus FROM t_hsas_calpayrolltask WHERE fid = 5010"));
        if ("sync".equals(mode)) {
            // compareTo is used instead of equals, because BigDecimal.equals also compares scale,
            // so 5000 and 5000.00 would differ.
            assertEquals(0, new BigDecimal(5000).compareTo((BigDecimal) responseMap.get(5031L).get("BASE")));
            assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) responseMap.get(5031L).get("BONUS")));
            assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) responseMap.get(5032L).get("BONUS")));
        }
    }

    @Test
    void batchMessageLeavesOutPersonNotInCalculation() throws Exception {
        // 5031 starts at status '2' and 5032 at '1'.
        reset("2", "1");
        // The record covers 5031 only, while the message below lists both persons.
        Long recordId = Start.prepareCalculation(5010L, Arrays.asList(5031L), "cal");
        Map<String, Object> params = new HashMap<>();
        params.put("calTaskId", "5010");
        params.put("calRecordId", String.valueOf(recordId));
        // The batch id is given directly, since no batch was created for it.
        params.put("calBatchId", "5099");
        params.put("calType", "cal");
        params.put("calPersonIdList", new ArrayList<>(PERSONS));
        params.put("resultcheck", false);
        params.put("mqSendTime", System.currentTimeMillis());
        // Publishing to the batch queue runs the batch handler without going through the async
        // task.
        MessageQueue.publish(CalUtils.BATCH_CAL_QUEUE, params);
        WorkerPools.awaitIdle();

        assertEquals(Arrays.asList("5031 5001 5000", "5031 5002 300"), results());
        // 5032, named in the message but not in the record, keeps status 1 and gets no results.
        assertEquals(Arrays.asList("5031 10", "5032 1"), rows("SELECT fid, fcalstatus FROM t_hsas_calperson WHERE fid IN (5031, 5032) ORDER BY fid"));
        // The record counts one success.
        assertEquals(Arrays.asList("1 1 0"), record(recordId));
    }

    @Test
    void requestCountsOnlyThePersonsItCanCalculate() throws Exception {
        // 5032 starts at status '3', which the comment below calls before tax calculated.
        reset("1", "3");
        Long recordId = Start.prepareCalculation(5010L, PERSONS, "cal");
        new SalaryCalculateAsyncTask().execute(RequestContext.get().getTraceId(), 5010L, recordId, "cal", false, false, new HashMap<>(), false);
        WorkerPools.awaitIdle();

        // 5032 (before tax calculated) is left as it is and not counted; the request ends and frees the task
        assertEquals(Arrays.asList("1 1 0 1"), rows("SELECT fcalstatus, fsucesscount, ffailcount, ftotalcount FROM t_hsas_calrecord WHERE fid = ?", recordId));
        assertEquals(Arrays.asList("5031 10", "5032 3"), rows("SELECT fid, fcalstatus FROM t_hsas_calperson WHERE fid IN (5031, 5032) ORDER BY fid"));
        // Only 5031 gets a detail row on the record.
        assertEquals(Arrays.asList("5031 1"), rows("SELECT fcalpersonid, fcalstatus FROM t_hsas_caldetail WHERE frecord = ?", recordId));
        // The request ends with status 2 and no lock rows remain.
        assertEquals(Arrays.asList("2 0"), rows("SELECT (SELECT fstatus FROM t_hsas_calrequest WHERE frecord = ?),"
                + " (SELECT COUNT(*) FROM t_hsas_tasklock)", recordId));
    }

    @Test
    void afterTaxCalculationKeepsTheTaxValues() throws Exception {
        reset("1", "1");
        // The first sync calculation gives 5031 a result table, and the insert below finds that
        // table through fcalresultid.
        Start.calculate(5010L, "5031", "cal", "sync");
        // MERGE adds item 5003 'TAX' only if it is missing, so running this test again does not
        // fail on a duplicate key.
        update("MERGE INTO t_hsas_salaryitem (fid, fnumber) VALUES (5003, 'TAX')");
        // A tax entry of 450 is added as entry 3 of 5031's result, and 5031 is then set to status
        // '8' for the after-tax run.
        update("INSERT INTO t_hsas_caltable_hsas_caltableentry (fentryid, fid, fseq, fsalaryitem, fcalamountvalue)"
                + " SELECT 5004, fcalresultid, 3, 5003, 450 FROM t_hsas_calperson WHERE fid = 5031");
        update("UPDATE t_hsas_calperson SET fcalstatus = '8' WHERE fid = 5031");
        Start.calculate(5010L, "5031", "aftertaxcal", "sync");

        // The after-tax run keeps the two earlier items and the added tax value 450.
        assertEquals(Arrays.asList("5031 5001 5000", "5031 5002 300", "5031 5003 450"), results());
        assertEquals(Arrays.asList("10"), rows("SELECT fcalstatus FROM t_hsas_calperson WHERE fid = 5031"));
    }

    @Test
    void personWithoutResultFailsWhenTheBatchIsSaved() throws Exception {
        // Both persons start at status '2'.
        reset("2", "2");
        Long recordId = Start.prepareCalculation(5010L, PERSONS, "cal");
        // The map goes person to item to amount; only 5031 has an amount, 7 for item 5001.
        Map<Long, Map<Long, BigDecimal>> resultMap = new HashMap<>();
        resultMap.put(5031L, Map.of(5001L, new BigDecimal(7)));
        // The message's result_cache_key names this cache region, so the save handler reads the
        // map from there.
        SWCAppCache.get("SWC_CAL_RESULT_test").put("result_cache_key", resultMap);
        Map<String, Object> message = new HashMap<>();
        message.put("calTaskId", "5010");
        message.put("calRecordId", String.valueOf(recordId));
        message.put("calBatchId", "5098");
        message.put("calType", "cal");
        message.put("calPersonIdList", new ArrayList<>(PERSONS));
        message.put("result_cache_key", "SWC_CAL_RESULT_test");
        message.put("resultcheck", false);
        message.put("isRetroCal", false);
        message.put("mqSendTime", System.currentTimeMillis());
        // Publishing to the data-save queue runs only the save step, on the cached amounts.
        MessageQueue.publish(CalUtils.DATA_SAVE_QUEUE, message);
        WorkerPools.awaitIdle();

        // 5031 is saved with the cached 7, not its cover value 5000.
        assertEquals(Arrays.asList("5031 5001 7"), results());
        // 5032 had no result: error before tax
        assertEquals(Arrays.asList("5031 10", "5032 4"), rows("SELECT fid, fcalstatus FROM t_hsas_calperson WHERE fid IN (5031, 5032) ORDER BY fid"));
        // The record shows status 1, one success and one failure.
        assertEquals(Arrays.asList("1 1 1"), record(recordId));
    }

    @Test
    void analysisFailureOfMissingTaskFailsTheRequest() throws Exception {
        reset("1", "1");
        String traceId = RequestContext.get().getTraceId();
        // Task 9999 is not in the example data, so the analysis cannot find it.
        Long syncRecordId = Start.prepareCalculation(9999L, PERSONS, "cal");
        // With the sixth argument true the failure is thrown to the caller as a KDBizException.
        assertThrows(KDBizException.class, () -> new SalaryCalculateAsyncTask().execute(traceId, 9999L, syncRecordId, "cal",
                false, true, new HashMap<>(), false));
        Long asyncRecordId = Start.prepareCalculation(9999L, PERSONS, "cal");
        // The same failure in the asynchronous form does not throw, and it must still mark its own
        // record.
        new SalaryCalculateAsyncTask().execute(traceId, 9999L, asyncRecordId, "cal", false, false, new HashMap<>(), false);

        for (Long recordId : Arrays.asList(syncRecordId, asyncRecordId)) {
            // Each record ends with status 2, no success and 2 failures.
            assertEquals(Arrays.asList("2 0 2"), record(recordId));
            // one analysis failure detail per person
            assertEquals(Arrays.asList("2 1 2"), rows("SELECT fcalstatus, ffailtype, COUNT(*) FROM t_hsas_caldetail WHERE frecord = ?"
                    + " GROUP BY fcalstatus, ffailtype", recordId));
        }
        // Neither person's status changes and no result is written.
        assertEquals(Arrays.asList("5031 1", "5032 1"), rows("SELECT fid, fcalstatus FROM t_hsas_calperson WHERE fid IN (5031, 5032) ORDER BY fid"));
        assertEquals(Arrays.asList(), results());
    }

    /**
     * Entries are deleted before their tables; then both persons lose their result link and get
     * the given statuses.
     */
    private static void reset(String status5031, String status5032) throws SQLException {
        execute("DELETE FROM t_hsas_caltable_hsas_caltableentry");
        execute("DELETE FROM t_hsas_caltable");
        update("UPDATE t_hsas_calperson SET fcalresultid = NULL, fcalstatus = ? WHERE fid = 5031", status5031);
        update("UPDATE t_hsas_calperson SET fcalresultid = NULL, fcalstatus = ? WHERE fid = 5032", status5032);
    }

    private static List<String> results() throws SQLException {
        // Each row is person, item and amount cast to INT, so that values such as 5000 compare
        // without decimals, ordered by person then item.
        return rows("SELECT t.fcalpersonid, e.fsalaryitem, CAST(e.fcalamountvalue AS INT) FROM t_hsas_caltable t"
                + " JOIN t_hsas_caltable_hsas_caltableentry e ON e.fid = t.fid ORDER BY t.fcalpersonid, e.fsalaryitem");
    }

    private static List<String> record(Long recordId) throws SQLException {
        // Status, success count and failure count of one record.
        return rows("SELECT fcalstatus, fsucesscount, ffailcount FROM t_hsas_calrecord WHERE fid = ?", recordId);
    }
}
