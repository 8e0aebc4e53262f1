/*
 * Tests the consumers of the tax service's messages by publishing maps to the "hscs_aftertaxcal"
 * and "hscs_taxdatastate" queues, then reading task 6010's calculation persons, result entries and
 * detail rows. The database is loaded once for the class, so each test first sets the persons'
 * fcalstatus and ftaxstatus itself instead of relying on what an earlier test left. The helpers
 * entry and message build the payload the consumer reads: a list of per-person maps (dataKey,
 * success, taxItems) wrapped with operateType, calTaskId, operateKey and calBatchId. publish waits
 * for the worker pools to go idle so the assertions see the consumer's writes.
 */
package kd.swc.hscs.business.mq;

import static kd.swc.hscs.business.TestDb.execute;
import static kd.swc.hscs.business.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.example.Start;
import kd.bos.mq.MessageQueue;
import kd.bos.threads.WorkerPools;
import kd.swc.hscs.business.schedule.SalaryCalculateAsyncTask;

/**
 * Tax results and tax data states from the tax service, on examples/taxresult.sql: task
 * 6010 calculates tax, its rule has item GROSS, and TAX is the item the tax service sends.
 */
class TaxResultJobTest {

    /**
     * Each result entry of task 6010 comes out as "person item amount", with the amount cast to
     * INT, so a test can compare all rows before and after a message.
     */
    private static final String RESULTS = "SELECT t.fcalpersonid, i.fnumber, CAST(e.fcalamountvalue AS INT) FROM t_hsas_calperson p"
            + " JOIN t_hsas_caltable t ON t.fid = p.fcalresultid JOIN t_hsas_caltable_hsas_caltableentry e ON e.fid = t.fid"
            + " JOIN t_hsas_salaryitem i ON i.fid = e.fsalaryitem WHERE p.fcaltask = 6010 ORDER BY t.fcalpersonid, i.fnumber";

    private static final String PERSONS = "SELECT fid, fcalstatus, ftaxstatus FROM t_hsas_calperson WHERE fcaltask = 6010 ORDER BY fid";

    @BeforeAll
    static void loadData() throws Exception {
        Start.sql("examples/taxresult.sql");
    }

    @Test
    void calculateMessageAfterACalculationWritesTheTaxValuesAndMovesThePersonsOn() throws Exception {
        // Clearing fpulltime here means the COUNT(fpulltime) check below counts only the times
        // written while handling this message.
        execute("UPDATE t_hsas_calperson SET fcalstatus = '1', ftaxstatus = '1', fpulltime = NULL WHERE fcaltask = 6010");
        // A real calculation of both persons puts them into the state the consumer accepts; before
        // the message they read "3 1".
        Long recordId = Start.prepareCalculation(6010L, Arrays.asList(6031L, 6032L), "cal");
        new SalaryCalculateAsyncTask().execute(RequestContext.get().getTraceId(), 6010L, recordId, "cal", false, true,
                new HashMap<>(), false);
        assertEquals(Arrays.asList("6031 3 1", "6032 3 1"), rows(PERSONS));

        // dataKey carries the calculation person id as text; the TAX values are added as new
        // result entries next to the existing GROSS entry.
        publish("hscs_aftertaxcal", message("calculate", recordId, entry("6031", true, "TAX", 790), entry("6032", true, "TAX", 390)));

        assertEquals(Arrays.asList("6031 GROSS 8000", "6031 TAX 790", "6032 GROSS 6000", "6032 TAX 390"), rows(RESULTS));
        assertEquals(Arrays.asList("6031 8 2", "6032 8 2"), rows(PERSONS));
        assertEquals(Arrays.asList("2"), rows("SELECT COUNT(fpulltime) FROM t_hsas_calperson WHERE fcaltask = 6010"));
    }

    @Test
    void anotherOperateTypeOrAnEmptyDataListChangesNothing() throws Exception {
        execute("UPDATE t_hsas_calperson SET fcalstatus = '3', ftaxstatus = '1' WHERE fcaltask = 6010");
        List<String> results = rows(RESULTS);
        // Only operateType "calculate" is handled, so this "declare" message must leave results
        // and statuses as they were.
        publish("hscs_aftertaxcal", message("declare", 6090L, entry("6031", true, "TAX", 1)));
        List<String> acked = new ArrayList<>();
        // Called directly instead of through the queue, so the acknowledgement can be captured: a
        // calculate message with no data entries is still acknowledged under its id "m1".
        new AfterTaxCalConsumer().onMessage(message("calculate", 6090L), "m1", false, acked::add);
        assertEquals(Arrays.asList("m1"), acked);

        assertEquals(results, rows(RESULTS));
        assertEquals(Arrays.asList("6031 3 1", "6032 3 1"), rows(PERSONS));
    }

    @Test
    void entriesPayrollCannotTakeOrTheTaxServiceFailedBecomeFailedDetails() throws Exception {
        execute("UPDATE t_hsas_calperson SET fcalstatus = '3', ftaxstatus = '1' WHERE fcaltask = 6010");
        List<String> results = rows(RESULTS);
        Map<String, Object> failed = entry("6031", false, "TAX", 1);
        failed.put("message", "no tax rule");
        // Three failure kinds in one message: the tax service reports failure for 6031, item
        // NOITEM is unknown to payroll for 6032, and 9999 is no person of the task.
        publish("hscs_aftertaxcal", message("calculate", 6092L, failed, entry("6032", true, "NOITEM", 1), entry("9999", true, "TAX", 1)));

        assertEquals(results, rows(RESULTS));
        // the tax calculation failed for 6031; payroll could not take 6032's entry
        assertEquals(Arrays.asList("6031 6 3", "6032 7 1"), rows(PERSONS));
        // Every failure becomes a t_hsas_caldetail row with fail type 4 under the record and batch
        // taken from the message; person 9999 gets a row even though it has no t_hsas_calperson
        // row, and its message says it is not waiting for a tax result.
        assertEquals(Arrays.asList("6031 2 4 no tax rule", "6032 2 4 薪酬项目NOITEM不存在。", "9999 2 4 核算任务6010的核算人员9999未在等待个税结果。"),
                rows("SELECT fcalpersonid, fcalstatus, ffailtype, ffailmsg FROM t_hsas_caldetail WHERE frecord = 6092 AND fbatch = 6091 ORDER BY fcalpersonid"));
    }

    @Test
    void stateMessageChangesTheTaxStatusWhereTheChangeIsAllowed() throws Exception {
        // All persons get calculation status 8, while only 6031 gets tax status 2, so the same
        // state message meets one allowed and one refused change.
        execute("UPDATE t_hsas_calperson SET fcalstatus = '8', ftaxstatus = CASE fid WHEN 6031 THEN '2' ELSE '0' END WHERE fcaltask = 6010");
        Map<String, Object> message = new HashMap<>();
        message.put("taxState", "4");
        message.put("calPersonIdList", Arrays.asList(6031L, 6032L));
        publish("hscs_taxdatastate", message);

        // declared from tax calculated; a person never pushed stays not pushed
        assertEquals(Arrays.asList("6031 8 4", "6032 8 0"), rows(PERSONS));
    }

    /**
     * Builds one data entry holding a single tax item whose amount is a BigDecimal.
     */
    private static Map<String, Object> entry(String dataKey, boolean success, String item, int value) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("dataKey", dataKey);
        entry.put("success", success);
        entry.put("taxItems", Map.of(item, new BigDecimal(value)));
        return entry;
    }

    @SafeVarargs
    private static Map<String, Object> message(String operateType, Long recordId, Map<String, Object>... data) {
        Map<String, Object> message = new HashMap<>();
        message.put("operateType", operateType);
        message.put("calTaskId", "6010");
        message.put("operateKey", String.valueOf(recordId));
        message.put("calBatchId", "6091");
        // The varargs are copied into a mutable ArrayList; with no entries the list is empty.
        message.put("data", new ArrayList<>(Arrays.asList(data)));
        return message;
    }

    private static void publish(String queue, Map<String, Object> message) {
        MessageQueue.publish(queue, message);
        // publish only hands the message over; awaiting idle workers blocks until the consumer has
        // finished.
        WorkerPools.awaitIdle();
    }
}
