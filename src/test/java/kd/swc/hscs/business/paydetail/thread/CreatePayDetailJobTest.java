/*
 * Tests creating pay details for task 10050 in NORMAL and RESEND mode through Start.payDetail,
 * reading the returned PayDetailResult, the t_hsas_paydetail rows, the persons' pay status and the
 * progress kept in the "SWC_PAYROLL_TASK" cache. loadData adds three more persons with their
 * files, results and pay settings, giving a missing rate, a missing bank card and a fixed amount
 * larger than net pay. The database is shared across tests: the first test runs persons 10071 and
 * 10072 three times, and the resend test inserts its own persons and old details. Each run takes a
 * new batch key from a static counter, so cache keys written by one run are never read by another.
 */
package kd.swc.hscs.business.paydetail.thread;

import static kd.swc.hscs.business.TestDb.execute;
import static kd.swc.hscs.business.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.example.Start;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.vo.PayDetailResult;

/**
 * Creating pay details on the example data (task 10050, 1 USD = 2 CNY) and three more
 * persons: 10074 paid in EUR (no rate), 10075 with no bank card, 10076 with net 500 under the
 * 300 USD fixed setting.
 */
class CreatePayDetailJobTest {

    /**
     * Shared batch counter; run increments it before use, so the first call uses "b1", and the
     * cache keys checked after a run are built from its current value.
     */
    private static int batch;

    @BeforeAll
    static void loadData() throws Exception {
        Start.sql("examples/paydetail.sql");
        // Pay settings: 10074 pays 100% in currency 10003 (EUR), 10075 has bank card 0, and 10076
        // has a fixed 300 in 10002 followed by the rest by proportion in 10001.
        execute("INSERT INTO t_bd_currency (fid, fname, famtprecision) VALUES (10003, 'EUR', 2)",
                "INSERT INTO t_hsas_salaryfile (fid, fnumber) VALUES (10064, 'SF-P4'), (10065, 'SF-P5'), (10066, 'SF-P6')",
                "INSERT INTO t_hsas_calperson (fid, fcaltask, fsalaryfile, fsalaryfilev, fcalresultid, fcalstatus, fpaystatus) VALUES"
                        + " (10074, 10050, 10064, 10064, 10084, '14', '0'), (10075, 10050, 10065, 10065, 10085, '14', '0'),"
                        + " (10076, 10050, 10066, 10066, 10086, '14', '0')",
                "INSERT INTO t_hsas_caltable (fid, fcalpersonid) VALUES (10084, 10074), (10085, 10075), (10086, 10076)",
                "INSERT INTO t_hsas_caltable_hsas_caltableentry (fentryid, fid, fseq, fsalaryitem, fcalamountvalue, fslprorationindex)"
                        + " VALUES (10841, 10084, 1, 10040, 1000, 0), (10851, 10085, 1, 10040, 800, 0), (10861, 10086, 1, 10040, 500, 0)",
                "INSERT INTO t_hsas_paysetting (fid, fsalaryfile, fiscurrentversion, fdatastatus) VALUES"
                        + " (10114, 10064, FALSE, '1'), (10115, 10065, FALSE, '1'), (10116, 10066, FALSE, '1')",
                "INSERT INTO t_hsas_paysetting_entryentity (fentryid, fid, fseq, fsalaryitem, fsalaryitemmark, fpaymentway,"
                        + " fpayamount, fpayrate, fcurrency, fpaysubject, fperbankcard) VALUES"
                        + " (11141, 10114, 1, 0, '0', '2', 0, 100, 10003, 10090, 10101),"
                        + " (11151, 10115, 1, 0, '0', '2', 0, 100, 10001, 10090, 0),"
                        + " (11161, 10116, 1, 10040, '1', '1', 300, 0, 10002, 10090, 10102),"
                        + " (11162, 10116, 2, 10040, '1', '2', 0, 100, 10001, 10090, 10102)");
    }

    @Test
    void createsDetailsRefusesExistingAndResends() throws Exception {
        PayDetailResult result = run(CreatePayDetailType.NORMAL, 10071L, 10072L);
        // Result text reads "success error [messages]": both persons succeed with no messages.
        assertEquals("2 0 []", text(result));
        // 300 USD fixed is 600 CNY, the rest 400 CNY by proportion; both add up to the calculated amount
        assertEquals(Arrays.asList("10071 600 300 USD FALSE", "10071 400 400 CNY FALSE", "10072 800 800 CNY FALSE"), details(10071L, 10072L));
        // The split rows of each person sum to its calculated amount: 600 + 400 = 1000 for 10071
        // and 800 for 10072.
        assertEquals(Arrays.asList("10071 1000", "10072 800"), rows("SELECT fcalpersonid, CAST(SUM(fcalamount) AS INT) FROM t_hsas_paydetail"
                + " WHERE fcalpersonid IN (10071, 10072) GROUP BY fcalpersonid ORDER BY fcalpersonid"));
        assertEquals(Arrays.asList("3", "3"), rows("SELECT fpaystatus FROM t_hsas_calperson WHERE fid IN (10071, 10072)"));
        // Progress is a map stored under "processb" + batch + task id, and its successCount
        // matches the two persons.
        Map<?, ?> progress = SWCAppCache.get("SWC_PAYROLL_TASK").get("processb" + batch + "10050", HashMap.class);
        assertEquals(2, progress.get("successCount"));
        // The stored detail id list has one id per created row: two for 10071 plus one for 10072
        // gives 3.
        assertEquals(3, SWCAppCache.get("SWC_PAYROLL_TASK").get("b" + batch + "_10050createPayDetailIds", ArrayList.class).size());

        // A second NORMAL run finds active details for both files and refuses each with the
        // message naming its file number.
        result = run(CreatePayDetailType.NORMAL, 10071L, 10072L);
        assertEquals(0, result.getSuccess());
        assertTrue(result.getErrorMsgList().contains("编号为SF-P1的档案：已存在有效的发放明细，不可重复生成，请检查后重试。"));
        assertTrue(result.getErrorMsgList().contains("编号为SF-P2的档案：已存在有效的发放明细，不可重复生成，请检查后重试。"));
        // The refused run leaves the operation log with only the single "createpaydetail" row.
        assertEquals(Arrays.asList("1"), rows("SELECT COUNT(*) FROM t_hsbp_oplog WHERE fopkey = 'createpaydetail'"));

        // RESEND succeeds for the same persons: afterwards each of the three rows exists once
        // abandoned and once active.
        assertEquals("2 0 []", text(run(CreatePayDetailType.RESEND, 10071L, 10072L)));
        assertEquals(Arrays.asList("10071 600 300 USD FALSE", "10071 400 400 CNY FALSE", "10072 800 800 CNY FALSE",
                "10071 600 300 USD TRUE", "10071 400 400 CNY TRUE", "10072 800 800 CNY TRUE"), details(10071L, 10072L));
    }

    @Test
    void zeroPayOutIsRefusedUnlessTheParameterAllowsIt() throws Exception {
        // Person 10073 has a net pay of 0, which is refused by default.
        assertEquals("0 1 [编号为SF-P3的档案：实发项目均为0为空或存在值小于0，无法生成发放明细。]",
                text(run(CreatePayDetailType.NORMAL, 10073L)));
        // The system property allows zero pay-out; clearing it in finally keeps it from reaching
        // the other tests.
        System.setProperty("SWC_HSAS_PAYDETAIL_CAN_ZERO", "true");
        try {
            assertEquals("1 0 []", text(run(CreatePayDetailType.NORMAL, 10073L)));
        } finally {
            System.clearProperty("SWC_HSAS_PAYDETAIL_CAN_ZERO");
        }
        assertEquals(Arrays.asList("10073 0 0 CNY FALSE"), details(10073L));
    }

    @Test
    void missingRateAndBankCardAreReported() throws Exception {
        PayDetailResult result = run(CreatePayDetailType.NORMAL, 10074L, 10075L, 10076L);
        // 10074 fails for the missing CNY to EUR rate, while 10075 and 10076 succeed; 10076's 500
        // CNY at 1 USD = 2 CNY becomes 500 / 2 = 250 USD.
        assertEquals(2, result.getSuccess());
        assertTrue(result.getErrorMsgList().contains("汇率表Main rates中不存在CNY到EUR的汇率，请维护后重试。"));
        assertTrue(result.getErrorMsgList().contains("编号为SF-P5的档案：缺少有效的个人收款卡，请维护后重试。"));
        // Two messages for one failure: 10075's missing card is reported while its detail is still
        // created.
        assertEquals(2, result.getErrorMsgList().size());
        // 500 CNY is less than 300 USD: all of it is paid in USD at the reversed rate
        assertEquals(Arrays.asList("10075 800 800 CNY FALSE", "10076 500 250 USD FALSE"), details(10074L, 10075L, 10076L));
        // COALESCE reads a null card as 0, so the check holds whether the missing card is stored
        // as null or 0.
        assertEquals(Arrays.asList("0"), rows("SELECT COALESCE(fperbankcard, 0) FROM t_hsas_paydetail WHERE fcalpersonid = 10075"));
    }

    @Test
    void resendKeepsOldDetailsOfAPersonWhoseNewRowsFail() throws Exception {
        // 10077: only 100 CNY fixed of net 500 is covered, so its new rows fail the reconciliation
        execute("INSERT INTO t_hsas_salaryfile (fid, fnumber) VALUES (10067, 'SF-P7'), (10068, 'SF-P8')",
                "INSERT INTO t_hsas_calperson (fid, fcaltask, fsalaryfile, fsalaryfilev, fcalresultid, fcalstatus, fpaystatus)"
                        + " VALUES (10077, 10050, 10067, 10067, 10087, '14', '3'), (10078, 10050, 10068, 10068, 10088, '14', '3')",
                "INSERT INTO t_hsas_caltable (fid, fcalpersonid) VALUES (10087, 10077), (10088, 10078)",
                "INSERT INTO t_hsas_caltable_hsas_caltableentry (fentryid, fid, fseq, fsalaryitem, fcalamountvalue, fslprorationindex)"
                        + " VALUES (10871, 10087, 1, 10040, 500, 0), (10881, 10088, 1, 10040, 200, 0)",
                "INSERT INTO t_hsas_paysetting (fid, fsalaryfile, fiscurrentversion, fdatastatus) VALUES (10117, 10067, FALSE, '1'), (10118, 10068, FALSE, '1')",
                "INSERT INTO t_hsas_paysetting_entryentity (fentryid, fid, fseq, fsalaryitem, fsalaryitemmark, fpaymentway,"
                        + " fpayamount, fpayrate, fcurrency, fpaysubject, fperbankcard) VALUES"
                        + " (11171, 10117, 1, 10040, '1', '1', 100, 0, 10001, 10090, 10101), (11181, 10118, 1, 0, '0', '2', 0, 100, 10001, 10090, 10102)",
                "INSERT INTO t_hsas_paydetail (fid, fcalpersonid, fcalamount, fabandonedstatus) VALUES (10997, 10077, 500, FALSE), (10998, 10078, 200, FALSE)");
        // 10077 has only a fixed 100 CNY against net 500, so its new rows do not reconcile; 10078
        // pays 100% of 200 and succeeds.
        PayDetailResult result = run(CreatePayDetailType.RESEND, 10077L, 10078L);
        assertEquals("1 1", result.getSuccess() + " " + result.getError());
        // Only the successful person's old detail 10998 is abandoned; 10997 of the failed 10077
        // stays active.
        assertEquals(Arrays.asList("10997 FALSE", "10998 TRUE"), rows("SELECT fid, fabandonedstatus FROM t_hsas_paydetail"
                + " WHERE fid IN (10997, 10998) ORDER BY fid"));
    }

    private static PayDetailResult run(CreatePayDetailType type, Long... calPersonIds) throws Exception {
        // Pre-increment gives every call, including repeated ones in one test, its own batch key.
        return Start.payDetail(10050L, Arrays.asList(calPersonIds), type, "b" + (++batch));
    }

    private static String text(PayDetailResult result) {
        return result.getSuccess() + " " + result.getError() + " " + result.getErrorMsgList();
    }

    private static List<String> details(Long... calPersonIds) throws Exception {
        // The whole id array is bound as one SQL array parameter for ARRAY_CONTAINS; the Object
        // cast keeps varargs from spreading it into several parameters. Ordering by abandoned
        // status then id lists active rows before abandoned ones.
        return rows("SELECT d.fcalpersonid, CAST(d.fcalamount AS INT), CAST(d.fpayamount AS INT), c.fname, d.fabandonedstatus"
                + " FROM t_hsas_paydetail d JOIN t_bd_currency c ON c.fid = d.fpaycurrency WHERE ARRAY_CONTAINS(?, d.fcalpersonid)"
                + " ORDER BY d.fabandonedstatus, d.fid", (Object) calPersonIds);
    }
}
