/*
 * Tests the reversal of written-in history data against a real database. loadData seeds rows once.
 * Three tests call Start.unWriteIn with an import task and its verification record, then read back
 * persons, temporary rows, verification details and counts. Two tests call
 * ImportTaskHelper.deleteCalPerson directly and check which persons it deletes and which it
 * refuses with a reason. All tests share the seeded tables, so a row that one test deletes is gone
 * for the others.
 */
package kd.swc.hscs.business.hisdata.writein;

import static kd.swc.hscs.business.TestDb.execute;
import static kd.swc.hscs.business.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.example.Start;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hscs.business.hisdata.helper.ImportTaskHelper;

/**
 * Reversing written-in history data: the example's import task 11090 wrote persons
 * 11031 to 11033 into task 11010, and 11033 has pay details. Import task 11190 (verification record
 * 11195) wrote 11131 into task 11110; persons 11141 to 11147 are checked one by one.
 */
class ImportTaskUnWriteInJobTest {

    /**
     * Runs once for the class, so every test sees these rows and any changes made by earlier
     * tests.
     */
    @BeforeAll
    static void loadData() throws Exception {
        Start.sql("examples/unwritein.sql");
        execute("INSERT INTO t_hsas_calpayrolltask (fid, ftasktype, ftaskstatus, fcalpersoncount) VALUES (11110, '0', '4', 1)");
        execute("INSERT INTO t_hsas_calperson (fid, fcaltask, fcalstatus, fiscalresult, faddfiletype) VALUES"
                + " (11131, 11110, '10', FALSE, '2')");
        execute("INSERT INTO t_hsas_importtask (fid, fcaltask, ftaskstatus) VALUES (11190, 11110, '2')");
        execute("INSERT INTO t_hsas_temporarydata (fid, fimporttask, fcalpersonid, fdatastatus) VALUES (11191, 11190, 11131, '5')");
        execute("INSERT INTO t_hsas_verifyrecord (fid, fimporttask, fstatus, ftotalcount) VALUES (11195, 11190, '1', 1)");
        execute("INSERT INTO t_hsas_calperson (fid, fcalstatus, fsalarystatus, fpaystatus, fallotstatus, fiscalresult, faddfiletype)"
                + " VALUES (11141, '1', '3', '3', 'B', FALSE, '2'), (11142, '10', '6', '0', 'B', FALSE, '2'),"
                + " (11143, '10', '1', '0', 'A', TRUE, '2'), (11144, '10', '1', '0', 'A', TRUE, '0'),"
                + " (11145, '14', '1', '0', 'A', FALSE, '2'), (11146, '2', '1', '0', 'A', FALSE, '2'),"
                + " (11147, '1', '1', '0', 'A', FALSE, '0')");
    }

    @Test
    void reversesFreeRowsAndRecordsTheBlockedOne() throws Exception {
        // The arguments are the import task, its verification record and the background task id
        // whose progress is checked at the end; the other runs pass null for the id.
        Start.unWriteIn(11090L, 11095L, "bg-11095");

        // Persons 11031 and 11032 are removed from task 11010. 11033 stays because it is blocked,
        // and 11034 and 11035, which the import did not write, are left alone.
        assertEquals(List.of("11033", "11034", "11035"), rows("SELECT fid FROM t_hsas_calperson WHERE fcaltask = 11010 ORDER BY fid"));
        assertEquals(List.of("11033", "11034"), rows("SELECT fcalpersonid FROM t_hsas_caltable ORDER BY fid"));
        // The reversed temporary rows lose their person link and end with status 4. Row 11093,
        // which was blocked, keeps 11033 and status 5.
        assertEquals(List.of("11091 null 4", "11092 null 4", "11093 11033 5"),
                rows("SELECT fid, fcalpersonid, fdatastatus FROM t_hsas_temporarydata WHERE fimporttask = 11090 ORDER BY fid"));
        // Only the blocked row gets a verification detail, with fail type 3 and the
        // HAS_CREATE_RELEASE_DETAIL message.
        assertEquals(List.of("11093 3 " + ImportTaskFailMsgEnum.HAS_CREATE_RELEASE_DETAIL.getMsg()),
                rows("SELECT ftemporarydata, ffailtype, ffailmsg FROM t_hsas_verifydetail WHERE fverifyrecord = 11095"));
        // The person count drops to 3, which matches the three rows left at 1072.
        assertEquals(List.of("3 4"), rows("SELECT fcalpersoncount, ftaskstatus FROM t_hsas_calpayrolltask WHERE fid = 11010"));
        assertEquals(List.of("1"), rows("SELECT ftaskstatus FROM t_hsas_importtask WHERE fid = 11090"));
        // Two successes and one failure match the two reversed rows and the one blocked row.
        assertEquals(List.of("2 2 1"), rows("SELECT fstatus, fsucesscount, ffailcount FROM t_hsas_verifyrecord WHERE fid = 11095"));
        assertEquals(100, HRBackgroundTaskHelper.getInstance().getProgress("bg-11095"));
    }

    @Test
    void cancelFlagSetBeforeTheStartChangesNothing() throws Exception {
        // The cache key is built from verification record 11195, so this flag applies only to the
        // run below.
        SWCAppCache.get("dataUnWriteIn_progress_11195").put("isCancel", Boolean.TRUE);
        Start.unWriteIn(11190L, 11195L, null);

        assertEquals(List.of("11131"), rows("SELECT fid FROM t_hsas_calperson WHERE fcaltask = 11110"));
        assertEquals(List.of("11131 5"), rows("SELECT fcalpersonid, fdatastatus FROM t_hsas_temporarydata WHERE fid = 11191"));
        // Every value equals what loadData inserted, and no detail exists, so the cancelled run
        // wrote nothing.
        assertEquals(List.of("1 4 2 1 0"), rows("SELECT t.fcalpersoncount, t.ftaskstatus, i.ftaskstatus, v.fstatus,"
                + " (SELECT COUNT(*) FROM t_hsas_verifydetail WHERE fverifyrecord = 11195) FROM t_hsas_calpayrolltask t, t_hsas_importtask i,"
                + " t_hsas_verifyrecord v WHERE t.fid = 11110 AND i.fid = 11190 AND v.fid = 11195"));
    }

    @Test
    void aFailedProgressUpdateStillEndsTheRun() throws Exception {
        // person 11231 has pay details, so its row becomes a verification detail, which the database refuses
        execute("INSERT INTO t_hsas_calpayrolltask (fid, ftasktype, ftaskstatus, fcalpersoncount) VALUES (11210, '0', '4', 1)",
                "INSERT INTO t_hsas_calperson (fid, fcaltask, fcalstatus, fsalarystatus, fpaystatus, fallotstatus, fiscalresult, faddfiletype)"
                + " VALUES (11231, 11210, '10', '1', '3', 'A', FALSE, '2')",
                "INSERT INTO t_hsas_importtask (fid, fcaltask, ftaskstatus) VALUES (11290, 11210, '2')",
                "INSERT INTO t_hsas_temporarydata (fid, fimporttask, fcalpersonid, fdatastatus) VALUES (11291, 11290, 11231, '5')",
                "INSERT INTO t_hsas_verifyrecord (fid, fimporttask, fstatus, ftotalcount) VALUES (11295, 11290, '1', 1)",
                "ALTER TABLE t_hsas_verifydetail ADD CONSTRAINT c_detail11295 CHECK (fverifyrecord <> 11295)");
        // The finally block drops the constraint even when the run fails or times out, so later
        // tests can still write details.
        try {
            // Preemptive: the run executes on another thread and is abandoned after 60 seconds, so
            // a run that hangs after the refused insert fails the test instead of blocking it.
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> Start.unWriteIn(11290L, 11295L, null));
        } finally {
            execute("ALTER TABLE t_hsas_verifydetail DROP CONSTRAINT c_detail11295");
        }
        // Person 11231 still exists and no detail was saved for record 11295.
        assertEquals(List.of("11231 0"), rows("SELECT (SELECT fid FROM t_hsas_calperson WHERE fid = 11231),"
                + " (SELECT COUNT(*) FROM t_hsas_verifydetail WHERE fverifyrecord = 11295)"));
    }

    @Test
    void reversalChecksSalaryThenPayThenAllotStatusAndSkipsOtherPersons() throws Exception {
        Set<Long> success = new HashSet<>();
        Map<Long, ImportTaskFailMsgEnum> fail = new HashMap<>();
        // The true flag selects the reversal checks. Only 11141 and 11142 get a reason; 11143 and
        // 11144 appear in neither set.
        ImportTaskHelper.deleteCalPerson(Set.of(11141L, 11142L, 11143L, 11144L), true, success, fail);

        assertEquals(Set.of(), success);
        assertEquals(Map.of(11141L, ImportTaskFailMsgEnum.HAS_DEPLOY_RELEASE_SALARY_SLIP,
                11142L, ImportTaskFailMsgEnum.HAS_CREATE_ALLOT_DETAIL), fail);
    }

    @Test
    void writeInDeletesOnlyUncalculatedOrFinishedNonResultPersons() throws Exception {
        Set<Long> success = new HashSet<>();
        Map<Long, ImportTaskFailMsgEnum> fail = new HashMap<>();
        // The false flag selects the write-in checks. 11142 and 11147 pass and are deleted, and
        // each of the other three gets its own reason.
        ImportTaskHelper.deleteCalPerson(Set.of(11142L, 11143L, 11145L, 11146L, 11147L), false, success, fail);

        assertEquals(Set.of(11142L, 11147L), success);
        assertEquals(Map.of(11143L, ImportTaskFailMsgEnum.CALPERSON_NEED_UNCAL, 11145L, ImportTaskFailMsgEnum.CALPERSON_HAS_OVER_STEP,
                11146L, ImportTaskFailMsgEnum.CALPERSON_IS_CALLING), fail);
        // Only the two successes are missing. 11141 and 11144 were not passed in this call and
        // stay.
        assertEquals(List.of("11141", "11143", "11144", "11145", "11146"),
                rows("SELECT fid FROM t_hsas_calperson WHERE fid BETWEEN 11141 AND 11147 ORDER BY fid"));
    }
}
