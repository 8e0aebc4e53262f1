/*
 * Checks the refresh of a payroll task's calculation persons against one example database that is
 * loaded once and shared by every test. loadData copies task 22 into tasks 23 to 28 and gives them
 * their own persons. Each test then refreshes a different task through Start.refreshPersons and
 * reads back rows and the progress entry. The progress entry is the object that the refresh leaves
 * in the application cache under the task's key, so progress must only be read after a refresh of
 * that task.
 */
package kd.swc.hscs.business.schedule;

import static kd.swc.hscs.business.TestDb.execute;
import static kd.swc.hscs.business.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.example.Start;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Refreshing a payroll task's calculation persons, on examples/refresh.sql: task 22 of
 * group 12 with A (file 2001, still in the group), B (2002, moved, uncalculated), C (2003, moved,
 * calculated; retro task 27 holds B too); D (2004) newly joined the group.
 */
class RefreshCalPersonJobTest {

    @BeforeAll
    static void loadData() throws Exception {
        // The example data must be in place first, because the INSERT ... SELECT below reads task
        // 22's dates.
        Start.sql("examples/refresh.sql");
        // Each VALUES pair gives a new task id and its group: 25 goes to group 99 and the others
        // stay in group 12 like task 22, all with period 2 and proration flag '0'.
        execute("INSERT INTO t_hsas_calpayrolltask (fid, fstartdate, fenddate, fpayrolldate, fperiod, fpayrollgroup, fpayrollgroupv,"
            + " fishandleproration) SELECT x, fstartdate, fenddate, fpayrolldate, 2, g, g, '0' FROM t_hsas_calpayrolltask,"
            + " (VALUES (23, 12), (24, 12), (25, 99), (26, 12), (28, 12)) v(x, g) WHERE fid = 22");
        // Task 23 gets B (file 2002), task 24 gets C (2003) with faddfiletype '1', task 25 gets B
        // and D, task 26 gets two persons on the same version 2010 of A's file, and task 28 gets
        // one person on A's file.
        execute("INSERT INTO t_hsas_calperson (fid, fcaltask, fsalaryfile, fsalaryfilev, fcalstatus, fonholdstatus, faddfiletype) VALUES"
            + " (3012, 23, 2002, 2012, '1', '', '0'), (3013, 24, 2003, 2013, '1', '', '1'),"
            + " (3015, 25, 2002, 2012, '1', '', '0'), (3016, 25, 2004, 2014, '1', '', '0'),"
            + " (3061, 26, 2001, 2010, '1', '', '0'), (3062, 26, 2001, 2010, '1', '', '0'), (3081, 28, 2001, 2010, '1', '', '0')");
    }

    @Test
    void keepsUpdatesDeletesAndAddsThenReleasesTheLock() throws Exception {
        // With an empty selection nothing limits deletion, so B, moved out of the group and
        // uncalculated, is removed.
        Start.refreshPersons(22L, Collections.emptyList(), false);

        CalPersonAddProgressInfo first = progress(22L);
        // The three progress numbers are joined into one string, so a single assertion checks
        // total 3, success 3 and status 2.
        assertEquals("3 3 2", first.getTotal() + " " + first.getSuccess() + " " + first.getStatus());
        // A moves to version 2021 with relation 2515, C keeps 2013 and no relation, D is added
        // with 2014 and 2514, and B has no row.
        assertEquals(Arrays.asList("2001 2021 2515", "2003 2013 null", "2004 2014 2514"),
            rows("SELECT fsalaryfile, fsalaryfilev, fempposorgrelhrv FROM t_hsas_calperson WHERE fcaltask = 22 ORDER BY fsalaryfile"));
        // The task's person count follows the three remaining rows.
        assertEquals(Arrays.asList("3"), rows("SELECT fcalpersoncount FROM t_hsas_calpayrolltask WHERE fid = 22"));
        // B's cover, proration and retro rows are gone; A's proration changed (position change on 16 April), so its backup too
        assertEquals(Arrays.asList("0 0"), rows("SELECT (SELECT COUNT(*) FROM t_hsas_calresultcoverdata),"
            + " (SELECT COUNT(*) FROM t_hsas_proratecoverdata)"));
        // A's proration is now two 15-day segments ordered by start date, on the old relation 2511
        // and then the new 2515.
        assertEquals(Arrays.asList("3001 15 2511", "3001 15 2515"),
            rows("SELECT fcalperson, fdays, fempposorgrelhrv FROM t_hsas_proration WHERE fcalperson = 3001 ORDER BY fstartdate"));
        assertEquals(Arrays.asList("0 0"), rows("SELECT (SELECT COUNT(*) FROM t_hsas_proration WHERE fcalperson = 3002),"
            + " (SELECT COUNT(*) FROM t_hsas_calperson WHERE fid = 3402)"));
        // The refresh removes the lock row it held for task 22.
        assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM t_hsas_tasklock WHERE fdataid = '22'"));

        // A second refresh of the same task can start because the lock is gone, and it again ends
        // with status 2.
        Start.refreshPersons(22L, Collections.emptyList(), false);
        assertEquals(2, progress(22L).getStatus());
    }

    @Test
    void withoutDataPermissionNothingIsDeleted() throws Exception {
        // The system property is cleared in finally, so later tests keep their permissions even if
        // the refresh throws.
        System.setProperty("swc.permission.hsas_calperson", "none");
        try {
            Start.refreshPersons(23L, Collections.emptyList(), false);
        } finally {
            System.clearProperty("swc.permission.hsas_calperson");
        }
        // B stays in task 23 although it left the group, while A and D are added.
        assertEquals(Arrays.asList("2001", "2002", "2004"),
            rows("SELECT fsalaryfile FROM t_hsas_calperson WHERE fcaltask = 23 ORDER BY fsalaryfile"));
    }

    @Test
    void exceptionPersonKeepsItsFileOutsideTheGroup() throws Exception {
        Start.refreshPersons(24L, Collections.emptyList(), false);

        // C, marked with add type '1', keeps its file 2003 and moves to version 2023, while A and
        // D come in with type '0'.
        assertEquals(Arrays.asList("2001 2021 0", "2003 2023 1", "2004 2014 0"),
            rows("SELECT fsalaryfile, fsalaryfilev, faddfiletype FROM t_hsas_calperson WHERE fcaltask = 24 ORDER BY fsalaryfile"));
    }

    @Test
    void selectionLimitsDeletionAndDeleteOnlyRefreshEndsAtOnce() throws Exception {
        // Only 3016 is selected, so it is the only person that may be deleted.
        Start.refreshPersons(25L, Arrays.asList(3016L), false);

        // 3015 stays, 3016 is gone and nobody is added.
        assertEquals(Arrays.asList("3015"), rows("SELECT fid FROM t_hsas_calperson WHERE fcaltask = 25"));
        assertEquals(Arrays.asList("1"), rows("SELECT fcalpersoncount FROM t_hsas_calpayrolltask WHERE fid = 25"));
        // The progress totals 1 with 1 success and status 2 right after the deletion, and the lock
        // is freed as well.
        assertEquals("1 1 2", progress(25L).getTotal() + " " + progress(25L).getSuccess() + " " + progress(25L).getStatus());
        assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM t_hsas_tasklock WHERE fdataid = '25'"));
    }

    @Test
    void aFailedRefreshOrBatchEndsTheProgressAndReleasesTheLock() throws Exception {
        // two uncalculated persons of task 26 hold versions of one salary file: the refresh fails and changes nothing
        Start.refreshPersons(26L, Collections.emptyList(), false);
        // Both persons count as failures, so the totals read 2 total, 0 successes, 2 failures and
        // status 2.
        assertEquals("2 0 2 2", progress(26L).getTotal() + " " + progress(26L).getSuccess() + " " + progress(26L).getFail()
            + " " + progress(26L).getStatus());
        assertEquals(Arrays.asList("3061 2010", "3062 2010"), rows("SELECT fid, fsalaryfilev FROM t_hsas_calperson WHERE fcaltask = 26 ORDER BY fid"));

        // the database refuses task 28's person the new file version, so its update batch fails as a whole
        execute("ALTER TABLE t_hsas_calperson ADD CONSTRAINT c_refresh28 CHECK (fcaltask <> 28 OR fsalaryfilev <> 2021)");
        // The constraint is dropped in finally, so no later statement or test meets it.
        try {
            Start.refreshPersons(28L, Collections.emptyList(), false);
        } finally {
            execute("ALTER TABLE t_hsas_calperson DROP CONSTRAINT c_refresh28");
        }
        // One of the two operations succeeds and the progress still ends with status 2.
        assertEquals("2 1 2", progress(28L).getTotal() + " " + progress(28L).getSuccess() + " " + progress(28L).getStatus());
        // The ids under "addFailIds" are turned to strings; the only one is 2021, the version the
        // constraint refused.
        assertEquals(Arrays.asList("2021"), progress(28L).getFailIds().get("addFailIds").stream().map(String::valueOf).toList());
        // Neither the failed task nor the failed batch leaves a lock behind.
        assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM t_hsas_tasklock WHERE fdataid IN ('26', '28')"));
    }

    /**
     * Returns whatever the last refresh of that task stored in the refresh cache region under
     * CalPersonHelper's progress key.
     */
    private static CalPersonAddProgressInfo progress(Long taskId) {
        return SWCAppCache.get("cachekey_hsas_calperson_refresh").get(CalPersonHelper.getAddPersonProgresKey(taskId),
            CalPersonAddProgressInfo.class);
    }
}
