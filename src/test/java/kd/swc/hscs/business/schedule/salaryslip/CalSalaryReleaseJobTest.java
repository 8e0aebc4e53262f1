/*
 * Checks salary-slip generation for task 9010 through Start.payslip. It runs through batch
 * messages and serverless jobs, and it covers repeated generation, recovery with type "2", an
 * uncalculated person and a batch whose detail rows cannot be written. The data is loaded once and
 * shared, so each test works on its own persons. lastRun then checks the newest slip record
 * together with its batch and task-batch rows.
 */
package kd.swc.hscs.business.schedule.salaryslip;

import static kd.swc.hscs.business.TestDb.execute;
import static kd.swc.hscs.business.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.example.Start;

/**
 * Generating salary slips: the example data has task 9010 with persons 9031 and 9032
 * calculated and 9033 not; 9034 to 9037 are more calculated persons of the task.
 */
class CalSalaryReleaseJobTest {

    @BeforeAll
    static void loadData() throws Exception {
        Start.sql("examples/payslip.sql");
        // Adds four calculated persons with salary status '2'. 9034 and 9036 are on file 9041, and
        // 9035 and 9037 are on file 9042. Each has a result table with one entry of item 9003,
        // worth 100 to 400.
        execute("INSERT INTO t_hsas_calperson (fid, fcaltask, fsalaryfile, fcalstatus, fsalarystatus) VALUES"
                + " (9034, 9010, 9041, '10', '2'), (9035, 9010, 9042, '10', '2'), (9036, 9010, 9041, '10', '2'), (9037, 9010, 9042, '10', '2')",
                "INSERT INTO t_hsas_caltable (fid, fcalpersonid, fcaltask) VALUES (9064, 9034, 9010),"
                + " (9065, 9035, 9010), (9066, 9036, 9010), (9071, 9037, 9010)",
                "INSERT INTO t_hsas_caltable_hsas_caltableentry (fentryid, fid, fseq, fsalaryitem, fcalamountvalue)"
                + " VALUES (9067, 9064, 1, 9003, 100), (9068, 9065, 1, 9003, 200), (9069, 9066, 1, 9003, 300), (9072, 9071, 1, 9003, 400)");
    }

    @Test
    void runsThroughBatchMessages() throws Exception {
        // These two persons come from the example data.
        releaseTwiceAndCheck(9031L, 9032L);
    }

    @Test
    void runsThroughServerlessJobs() throws Exception {
        // The property is cleared in finally, so other tests go through batch messages again.
        System.setProperty("useserverless", "true");
        try {
            releaseTwiceAndCheck(9034L, 9035L);
        } finally {
            System.clearProperty("useserverless");
        }
    }

    /** Two persons make two last-version slips and close the run; a second run versions the first. */
    private static void releaseTwiceAndCheck(long first, long second) throws Exception {
        // The last argument is the run type: "1" generates, while the recover test passes "2".
        Start.payslip(9010L, Arrays.asList(first, second), "1");
        // Ordered by fid, each person has exactly one slip, flagged as last version.
        assertEquals(List.of(first + " 1", second + " 1"),
                rows("SELECT fcalpersonid, fislastversion FROM t_hsas_salaryslip WHERE fcalpersonid IN (?, ?) ORDER BY fid", first, second));
        // Both persons move to salary status 3.
        assertEquals(List.of("3", "3"), rows("SELECT fsalarystatus FROM t_hsas_calperson WHERE fid IN (?, ?)", first, second));
        // Record, batch and task-batch each show 2 successes, 0 failures and status 2, and 2
        // detail rows carry the success status '2' of a type "1" run.
        assertEquals(List.of("2 0 2 2 0 2 2 0 2 2"), lastRun());
        // No lock rows are left after the run.
        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM t_hsas_tasklock"));

        // Generating again for the first person alone adds a new slip for it.
        Start.payslip(9010L, Arrays.asList(first), "1");
        // The older slip loses the last-version flag and the new slip holds it.
        assertEquals(List.of("0", "1"), rows("SELECT fislastversion FROM t_hsas_salaryslip WHERE fcalpersonid = ? ORDER BY fid", first));
        // This run counts one success at every level.
        assertEquals(List.of("1 0 2 1 0 2 1 0 2 1"), lastRun());
    }

    @Test
    void uncalculatedPersonFailsAndStillClosesTheRun() throws Exception {
        // 9033 is uncalculated and 9999 does not exist, so both fail: 0 successes, 2 failures,
        // status 2 at every level and no success details.
        Start.payslip(9010L, Arrays.asList(9033L, 9999L), "1");
        assertEquals(List.of("0 2 2 0 2 2 0 2 2 0"), lastRun());
        // 9033 moves to salary status 5 and gets no slip.
        assertEquals(List.of("5"), rows("SELECT fsalarystatus FROM t_hsas_calperson WHERE fid = 9033"));
        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM t_hsas_salaryslip WHERE fcalpersonid = 9033"));
    }

    @Test
    void recoverUpdatesTheSlipKeepsItsDatesAndFreesTheRecoverLock() throws Exception {
        Start.payslip(9010L, Arrays.asList(9036L), "1");
        // The slip is marked sent and its start date is moved, so the asserts can show what
        // recovery resets and what it keeps.
        execute("UPDATE t_hsas_salaryslip SET fissend = '1', fstartdate = DATE '2024-09-15' WHERE fcalpersonid = 9036");
        Start.payslip(9010L, Arrays.asList(9036L), "2");
        // Type "2" gives status 4 at every level, and the one detail row carries the matching
        // success status '4'.
        assertEquals(List.of("1 0 4 1 0 4 1 0 4 1"), lastRun());
        // Recovery clears the sent flag, keeps the slip as last version and leaves the moved start
        // date as it is.
        assertEquals(List.of("0 1 2024-09-15"),
                rows("SELECT fissend, fislastversion, CAST(fstartdate AS DATE) FROM t_hsas_salaryslip WHERE fcalpersonid = 9036"));
        // 9036 moves to salary status 4 and no lock row remains.
        assertEquals(List.of("4"), rows("SELECT fsalarystatus FROM t_hsas_calperson WHERE fid = 9036"));
        assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM t_hsas_tasklock"));
    }

    @Test
    void aBatchWhoseRowsCannotBeWrittenIsNotCountedAndFreesTheLock() throws Exception {
        // The check constraint refuses detail rows for 9037; it is dropped in finally so the other
        // tests can write details.
        execute("ALTER TABLE t_hsas_calsalaryslipdetail ADD CONSTRAINT c_slipdetail9037 CHECK (fcalpersonid <> 9037)");
        try {
            Start.payslip(9010L, Arrays.asList(9037L), "1");
        } finally {
            execute("ALTER TABLE t_hsas_calsalaryslipdetail DROP CONSTRAINT c_slipdetail9037");
        }
        // The failed batch counts neither a success nor a failure, every level shows status 1 and
        // there are no detail rows.
        assertEquals(List.of("0 0 1 0 0 1 0 0 1 0"), lastRun());
        // 9037 keeps salary status 2, gets no slip and leaves no lock.
        assertEquals(List.of("2 0 0"), rows("SELECT fsalarystatus, (SELECT COUNT(*) FROM t_hsas_salaryslip WHERE fcalpersonid = 9037),"
                + " (SELECT COUNT(*) FROM t_hsas_tasklock) FROM t_hsas_calperson WHERE fid = 9037"));
    }

    /**
     * The last run's successes, failures and status on record, batch and task-batch, and how many
     * detail rows carry the detail status that the run's type gives a success.
     */
    private static List<String> lastRun() throws SQLException {
        // The newest record is the one with the highest fid, so a test must call this right after
        // the run it checks.
        return rows("SELECT r.fsuccesscount, r.ffailcount, r.fsalarystatus, b.fsuccesscount, b.ffailcount, b.fsalarystatus,"
                + " t.fsuccesscount, t.ffailcount, t.fsalarystatus, (SELECT COUNT(*) FROM t_hsas_calsalaryslipdetail d"
                + " WHERE d.frecord = r.fid AND d.fsalarystatus = CASE r.foperationtype WHEN '2' THEN '4' ELSE '2' END)"
                + " FROM t_hsas_calsalarysliprecord r JOIN t_hsas_calsalaryslipbatch b ON b.frecord = r.fid"
                + " JOIN t_hsas_caltasksalarybatch t ON t.frecord = r.fid ORDER BY r.fid DESC LIMIT 1");
    }
}
