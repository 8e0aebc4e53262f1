/*
 * Tests cancelling and stopping calculations, through Start.cancelCal and
 * CancelCalAsyncTask.syncCancelCal, checking persons, calculation records, detail rows, operation
 * rows, cache entries and the tables a calculation fills. Because the database is shared, tests
 * that need calculated persons of task 5010 calculate them first with Start.calculate, and each
 * test uses its own calculation record id from 9101 to 9106. Several tests add blocking data (a
 * mutex row, accumulator results, a referencing table) before cancelling and remove it afterwards.
 * The synchronous path returns one map per handled person with calPersonId and success.
 */
package kd.swc.hscs.business.schedule;

import static kd.swc.hscs.business.TestDb.execute;
import static kd.swc.hscs.business.TestDb.rows;
import static kd.swc.hscs.business.TestDb.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.example.Start;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.TaxStateEnum;

/**
 * Cancelling a calculation: persons 5031 and 5032 of task 5010 (no tax calculation) are
 * calculated by the calculation job; examples/cancelcal.sql adds what their calculation leaves
 * and task 8010 (tax calculation on) with calculated persons 8031 and 8032.
 */
class CancelCalJobTest {

    @BeforeAll
    static void loadData() throws Exception {
        Start.sql("examples/calculate.sql");
        // Loaded after examples/calculate.sql because it adds to what that calculation leaves.
        Start.sql("examples/cancelcal.sql");
    }

    @Test
    void asyncCancelDeletesTheCalculationAndResetsThePersons() throws Exception {
        // Calculating both persons synchronously gives the cancel something to delete.
        Start.calculate(5010L, "5031,5032", "cal", "sync");
        Start.cancelCal(5010L, 9101L, Arrays.asList(5031L, 5032L), "cancelcal", false);

        // Cancelled persons go back to calculation status 1 and tax status 0 with no result id.
        assertEquals(Arrays.asList("5031 1 0 null", "5032 1 0 null"), rows("SELECT fid, fcalstatus, ftaxstatus, fcalresultid"
                + " FROM t_hsas_calperson WHERE fcaltask = 5010 ORDER BY fid"));
        assertEquals(Arrays.asList("2"), rows("SELECT COUNT(*) FROM t_hsas_caldetail WHERE frecord = 9101 AND fcalstatus = '1'"));
        // Record 9101 ends with status 1, two successes and no failure.
        assertEquals(Arrays.asList("1 2 0"), rows("SELECT fcalstatus, fsucesscount, ffailcount FROM t_hsas_calrecord WHERE fid = 9101"));
        // the task has no calculated person left; a cancel operation is recorded
        assertEquals(Arrays.asList("1"), rows("SELECT ftaskstatus FROM t_hsas_calpayrolltask WHERE fid = 5010"));
        assertEquals(Arrays.asList("2 2 0"), rows("SELECT foperationtype, fsuccesscount, ffailcount FROM t_hsas_caloperation WHERE frecord = 9101"));
        // results, accumulators and their task reference, links, insurance, salary results, checks, mutex
        assertEquals(Arrays.asList("0 0 0 0 0 0 0 0 0 0"), rows("SELECT (SELECT COUNT(*) FROM t_hsas_caltable WHERE fcaltask = 5010),"
                + " (SELECT COUNT(*) FROM t_hsas_accresult WHERE fcaltask = 5010), (SELECT COUNT(*) FROM t_hsas_taskaccrel WHERE fcaltask = 5010),"
                + " (SELECT COUNT(*) FROM t_hsas_bizdatarel), (SELECT COUNT(*) FROM t_hsas_attbizdatarel),"
                + " (SELECT COUNT(*) FROM t_hsas_insurancedata), (SELECT COUNT(*) FROM t_hsas_salaryresult WHERE fcaltask = 5010),"
                + " (SELECT COUNT(*) FROM t_hsas_resultcheck), (SELECT fcheckpersoncount FROM t_hsas_calpayrolltask WHERE fid = 5010),"
                + " (SELECT COUNT(*) FROM t_hsas_salarycalmutex)"));
        // Person 5031's time record is set to type 2 and points at the cancelling record.
        assertEquals(Arrays.asList("2 9101"), rows("SELECT foptype, fcalrecord FROM t_hsas_caltimerecord WHERE fcalpersonid = 5031"));
    }

    @Test
    void syncCancelWithTaxOnGoesThroughTheTaxServiceAndFailsAnIdOfAnotherTask() throws Exception {
        // Snapshot of 5031 of task 5010, to show that naming it under task 8010 changes nothing.
        List<String> before = rows("SELECT fcalstatus, fcalresultid FROM t_hsas_calperson WHERE fid = 5031");
        execute("INSERT INTO t_hsas_calrecord (fid, fcaltask, fcalstatus, ftotalcount, fsucesscount, ffailcount) VALUES (9102, 8010, '0', 3, 0, 0)");
        // 5031 belongs to task 5010, not 8010.
        List<Map<String, Object>> result = new CancelCalAsyncTask().syncCancelCal(8010L, 9102L, Arrays.asList(8031L, 8032L, 5031L), "cancelcal");

        // The returned list holds only the two persons of task 8010; 5031 has no entry.
        assertEquals(Arrays.asList("8031 true", "8032 true"), result.stream().map(map -> map.get("calPersonId") + " " + map.get("success"))
                .sorted().collect(Collectors.toList()));
        // The record still counts 5031 as its one failure: "1 2 1".
        assertEquals(Arrays.asList("1 2 1"), rows("SELECT fcalstatus, fsucesscount, ffailcount FROM t_hsas_calrecord WHERE fid = 9102"));
        assertEquals(before, rows("SELECT fcalstatus, fcalresultid FROM t_hsas_calperson WHERE fid = 5031"));
        assertEquals(Arrays.asList("8031 1 0 null", "8032 1 0 null"), rows("SELECT fid, fcalstatus, ftaxstatus, fcalresultid"
                + " FROM t_hsas_calperson WHERE fcaltask = 8010 ORDER BY fid"));
    }

    @Test
    void stopWritesTheStopKeyAndReplacesTheRecordsDetailRows() throws Exception {
        Start.calculate(5010L, "5031", "cal", "sync");
        // The latest record of task 5010 is the one this calculation just wrote.
        Long recordId = Long.valueOf(rows("SELECT MAX(fid) FROM t_hsas_calrecord WHERE fcaltask = ?", 5010L).get(0));
        List<String> calculationDetail = rows("SELECT fid FROM t_hsas_caldetail WHERE fcalpersonid = ? AND frecord = ?", 5031L, recordId);
        // "stopcal" instead of "cancelcal" stops the calculation.
        Start.cancelCal(5010L, recordId, Arrays.asList(5031L), "stopcal", false);

        // The stop key lands in the cache "SWC_CAL_" + record id.
        assertNotNull(SWCAppCache.get("SWC_CAL_" + recordId).get("stopLastOperateKey", String.class));
        List<String> details = rows("SELECT fid, fcalstatus, ffailtype FROM t_hsas_caldetail WHERE fcalpersonid = ? AND frecord = ?", 5031L, recordId);
        assertEquals(1, details.size());
        // The calculation's detail row is replaced by one with a new id, status 1 and no fail
        // type.
        assertNotEquals(calculationDetail.get(0), details.get(0).split(" ")[0]);
        assertTrue(details.get(0).endsWith(" 1 null"));
        assertEquals(Arrays.asList("1 null"), rows("SELECT fcalstatus, fcalresultid FROM t_hsas_calperson WHERE fid = 5031"));
    }

    @Test
    void checksFailPersonsHeldByAnotherTaskOrAfterALaterCalculation() throws Exception {
        Start.calculate(5010L, "5031,5032", "cal", "sync");
        // 5031's person is held by task 7777; 5032's accumulators were added to later by task 7777:
        // 8061 warns only, 8062 blocks
        execute("INSERT INTO t_hsas_salarycalmutex (fid, fpersonindexid, fcaltask, foptype) VALUES (9201, 8051, 7777, '1')");
        execute("INSERT INTO t_hsas_accumulator (fid, fname, fordercheck) VALUES (8062, 'Year tax', '1')");
        // 5032's own result on accumulator 8061 is dated May, and task 7777 adds a later one in
        // June on the same file.
        execute("INSERT INTO t_hsas_accresult (fid, fcalpersonid, fcaltask, fsalaryfile, faccumulator, fcreatetime) VALUES"
                + " (9202, 5032, 5010, 5042, 8061, TIMESTAMP '2024-05-31 10:00:00'), (9203, 9999, 7777, 5042, 8061, TIMESTAMP '2024-06-30 10:00:00')");
        execute("INSERT INTO t_hsas_calrecord (fid, fcaltask, fcalstatus, ftotalcount, fsucesscount, ffailcount) VALUES (9103, 5010, '0', 2, 0, 0)");
        List<Map<String, Object>> result = new CancelCalAsyncTask().syncCancelCal(5010L, 9103L, Arrays.asList(5031L, 5032L), "cancelcal");

        assertEquals(Arrays.asList("5031 false", "5032 true"), result.stream().map(map -> map.get("calPersonId") + " " + map.get("success"))
                .sorted().collect(Collectors.toList()));
        // 5031 fails with detail status 2 and keeps calculation status 10; 5032 is cancelled with
        // a warning (tip type 3).
        assertEquals(Arrays.asList("5031 2", "5032 1"), rows("SELECT fcalpersonid, fcalstatus FROM t_hsas_caldetail WHERE frecord = 9103 ORDER BY fcalpersonid"));
        assertEquals(Arrays.asList("10", "1"), rows("SELECT fcalstatus FROM t_hsas_calperson WHERE fid IN (5031, 5032) ORDER BY fid"));
        assertEquals(Arrays.asList("5032 3 Year income"), rows("SELECT fcalpersonid, ftype, SUBSTRING(fmessage, 5, 11) FROM t_hsas_caltipmessage WHERE frecord = 9103"));
        // the other task keeps its mutex; this task's is gone
        assertEquals(Arrays.asList("7777"), rows("SELECT fcaltask FROM t_hsas_salarycalmutex"));

        // The mutex is removed so 5032 can be calculated again, this time against accumulator
        // 8062.
        execute("DELETE FROM t_hsas_salarycalmutex");
        Start.calculate(5010L, "5032", "cal", "sync");
        execute("INSERT INTO t_hsas_accresult (fid, fcalpersonid, fcaltask, fsalaryfile, faccumulator, fcreatetime) VALUES"
                + " (9204, 5032, 5010, 5042, 8062, TIMESTAMP '2024-05-31 10:00:00'), (9205, 9999, 7777, 5042, 8062, TIMESTAMP '2024-06-30 10:00:00')");
        execute("INSERT INTO t_hsas_calrecord (fid, fcaltask, fcalstatus, ftotalcount, fsucesscount, ffailcount) VALUES (9104, 5010, '0', 1, 0, 0)");
        result = new CancelCalAsyncTask().syncCancelCal(5010L, 9104L, Arrays.asList(5032L), "cancelcal");
        // With the later result on accumulator 8062 the cancel is refused and 5032 stays at 10.
        assertEquals(false, result.get(0).get("success"));
        assertEquals(Arrays.asList("10"), rows("SELECT fcalstatus FROM t_hsas_calperson WHERE fid = 5032"));
        // Removes the accumulator results added here so later tests find only the loaded ones.
        execute("DELETE FROM t_hsas_accresult WHERE fid > 9200");
    }

    @Test
    void aFailedDeletionRecoversTheCachedStatusAndLeavesTheTimeRecord() throws Exception {
        Start.calculate(5010L, "5032", "cal", "sync");
        List<String> timeRecord = rows("SELECT foptype, fcalrecord FROM t_hsas_caltimerecord WHERE fcalpersonid = 5032");
        // A recover map for record 9106 gives the status 5032 goes back to, "10", if the cancel
        // fails.
        SWCAppCache.get("SWC_CAL_9106").put("RECOVER_CALSTATUS_9106", Map.of("5032", "10"));
        // a row elsewhere that refers to 5032's result makes the deletion fail
        execute("CREATE TABLE t_keepresult (fresult BIGINT REFERENCES t_hsas_caltable (fid))",
                "INSERT INTO t_keepresult SELECT fcalresultid FROM t_hsas_calperson WHERE fid = 5032");
        try {
            Start.cancelCal(5010L, 9106L, Arrays.asList(5032L), "cancelcal", false);
        } finally {
            // Dropped in finally so the foreign key does not block later tests.
            execute("DROP TABLE t_keepresult");
        }
        // The failed deletion leaves 5032 at the status from the recover map, its time record
        // unchanged, and the record at 0 successes and 1 failure.
        assertEquals(Arrays.asList("10"), rows("SELECT fcalstatus FROM t_hsas_calperson WHERE fid = 5032"));
        assertEquals(timeRecord, rows("SELECT foptype, fcalrecord FROM t_hsas_caltimerecord WHERE fcalpersonid = 5032"));
        assertEquals(Arrays.asList("0 1"), rows("SELECT fsucesscount, ffailcount FROM t_hsas_calrecord WHERE fid = 9106"));
    }

    @Test
    void taxServiceRefusesDeclaredTaxDataAndKeepsThatPersonOutOfTheDeletion() throws Exception {
        // persons 8131 and 8132 of task 8010 (tax calculation on) are calculated; 8132's tax data is declared
        update("INSERT INTO t_hsas_calperson (fid, fcaltask, fsalaryfile, fpersonhrv, fcalstatus, ftaxstatus, fcalresultid) VALUES"
                + " (?, ?, ?, ?, '10', ?, ?), (?, ?, ?, ?, '10', ?, ?)", 8131L, 8010L, 8033L, 8043L, TaxStateEnum.TAX_CALED.getCode(), 8135L,
                8132L, 8010L, 8034L, 8044L, TaxStateEnum.DECLARED.getCode(), 8136L);
        update("INSERT INTO t_hsas_caltable (fid, fcalpersonid, fcaltask, fsalaryfile) VALUES (?, ?, ?, ?), (?, ?, ?, ?)",
                8135L, 8131L, 8010L, 8033L, 8136L, 8132L, 8010L, 8034L);
        Start.cancelCal(8010L, 9105L, Arrays.asList(8131L, 8132L), "cancelcal", false);

        // 8131 is reset, while 8132 keeps status 10, tax status 4 and its result 8136.
        assertEquals(Arrays.asList("8131 1 0 null", "8132 10 4 8136"), rows("SELECT fid, fcalstatus, ftaxstatus, fcalresultid"
                + " FROM t_hsas_calperson WHERE fid IN (?, ?) ORDER BY fid", 8131L, 8132L));
        // Only 8132's result survives the deletion.
        assertEquals(Arrays.asList("8136"), rows("SELECT fid FROM t_hsas_caltable WHERE fid IN (?, ?)", 8135L, 8136L));
        assertEquals(Arrays.asList("8131 1 null null", "8132 2 3 tax data of key 8132 is declared and cannot be cancelled"),
                rows("SELECT fcalpersonid, fcalstatus, ffailtype, ffailmsg FROM t_hsas_caldetail WHERE frecord = ? ORDER BY fcalpersonid", 9105L));
        // One success and one failure on record 9105.
        assertEquals(Arrays.asList("1 1 1"), rows("SELECT fcalstatus, fsucesscount, ffailcount FROM t_hsas_calrecord WHERE fid = ?", 9105L));
    }
}
