/*
 * Tests adding salary files to payroll tasks as calculation persons, through Start.addPerson, the
 * API call and CalAddPersonService, checking the new t_hsas_calperson rows, proration rows,
 * on-hold links, task person counts and the add progress kept in the "hsas" cache. loadData copies
 * task 21 into tasks 23 to 26 under a payroll group without payslips and without proration, so
 * each test adds into a task of its own. Tests that change shared tables (on-hold files, a check
 * constraint) undo that in finally blocks so later tests see the loaded data. progress turns the
 * cached progress object into "total success fail status".
 */
package kd.swc.hscs.business.schedule;

import static kd.swc.hscs.business.TestDb.execute;
import static kd.swc.hscs.business.TestDb.rows;
import static kd.swc.hscs.business.TestDb.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.Start;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;

/**
 * Adding salary files to a payroll task as calculation persons, on examples/addperson.sql:
 * task 21 (proration, payslips) and files 1011, 1012 (two job records), 1013 (on-hold bill).
 */
class AddCalPersonJobTest {

    @BeforeAll
    static void loadData() throws Exception {
        Start.sql("examples/addperson.sql");
        // Group 14 has fislssuepayslip FALSE, which the copied tasks use instead of task 21's
        // group.
        execute("INSERT INTO t_hsas_payrollgrp (fid, fname, fislssuepayslip) VALUES (14, 'No slips', FALSE)");
        // Joining task 21 with the VALUES list yields one copy per id 23, 24, 25 and 26, with the
        // same dates, period 1, group 14 and proration flag '0'.
        execute("INSERT INTO t_hsas_calpayrolltask (fid, fstartdate, fenddate, fpayrolldate, fperiod, fpayrollgroup, fpayrollgroupv,"
            + " fishandleproration) SELECT x, fstartdate, fenddate, fpayrolldate, 1, 14, 14, '0' FROM t_hsas_calpayrolltask,"
            + " (VALUES 23, 24, 25, 26) v(x) WHERE fid = 21");
        // This on-hold bill, with status 'x', is on task 25, which the rolled-back batch test
        // uses.
        execute("INSERT INTO t_hsas_onholdbill (fid, fsalaryfile, fcaltask, fstatus) VALUES (902, 1001, 25, 'x')");
    }

    @Test
    void addsOnePersonPerFileWithLatestVersionsAndStatuses() throws Exception {
        // All three files are added to task 21, which has proration and payslips on.
        Start.addPerson(21L, Arrays.asList(1011L, 1012L, 1013L), false);

        // Progress "3 3 0 2": three files in total, three succeeded, none failed.
        assertEquals("3 3 0 2", progress(21L));
        assertEquals(Arrays.asList(
            "1001 1011 Ann Lee 311 411 511 811 331 351 711 721 751 771 1 0 2 ",
            "1002 1012 Bo Chen 312 412 512 812 332 352 713 722 752 772 1 0 2 ",
            "1003 1013 Cy Wu 313 413 513 813 333 353 714 723 753 773 1 0 2 2"),
            rows("SELECT fsalaryfile, fsalaryfilev, fname, fpersonhrv, femployeev, fempposorgrelhrv, fmanascoperecordv, fpernontspropv,"
                + " fpertspropv, fempjobrelv, fempentrelv, fperserlenv, ftrialperiodv, fcalstatus, faddfiletype, fsalarystatus,"
                + " fonholdstatus FROM t_hsas_calperson WHERE fcaltask = 21 ORDER BY fsalaryfile"));
        // the job change on 15 March cuts the period in two
        assertEquals(Arrays.asList("1001 31 711", "1002 14 712", "1002 17 713", "1003 31 714"),
            rows("SELECT p.fsalaryfile, r.fdays, r.fempjobrelv FROM t_hsas_proration r JOIN t_hsas_calperson p"
                + " ON p.fid = r.fcalperson WHERE p.fcaltask = 21 ORDER BY p.fsalaryfile, r.fstartdate"));
        // On-hold bill 901 from the example data now points, through fcaltableid, at the new
        // person row of file 1013.
        assertEquals(Arrays.asList("1003"),
            rows("SELECT p.fsalaryfile FROM t_hsas_onholdbill b JOIN t_hsas_calperson p ON p.fid = b.fcaltableid WHERE b.fid = 901"));
    }

    @Test
    void leavesOutIdsThatAreNoFileAndMarksExceptions() throws Exception {
        // 9999 is no salary file: it still counts in total and success ("2 2 0 2") but creates no
        // row.
        Start.addPerson(23L, Arrays.asList(1011L, 9999L), true);

        assertEquals("2 2 0 2", progress(23L));
        // Task 23 handles no proration, so no proration rows are written for it.
        assertEquals(Arrays.asList("1011 1 1"), rows("SELECT fsalaryfilev, faddfiletype, fsalarystatus FROM t_hsas_calperson WHERE fcaltask = 23"));
        assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM t_hsas_proration WHERE fcaltask = 23"));
    }

    @Test
    void onHoldFilesDecideTheStatusByPeriod() throws Exception {
        execute("INSERT INTO t_hsas_onholdfile (fid, fsalaryfile, fstatus, fstartdate, factualreleasedate) VALUES"
            + " (951, 1001, '3', DATE '2024-02-01', NULL), (952, 1002, '1', DATE '2024-02-01', DATE '2024-03-05'),"
            + " (953, 1003, '1', DATE '2024-02-01', DATE '2024-02-20')");
        // The on-hold files are removed in finally so later tests add persons without them.
        try {
            Start.addPerson(24L, Arrays.asList(1011L, 1012L, 1013L), false);
        } finally {
            execute("DELETE FROM t_hsas_onholdfile");
        }
        // to pay counts as on hold; a release inside the period as released; one before it as blank
        assertEquals(Arrays.asList("1001 2", "1002 1", "1003  "),
            rows("SELECT fsalaryfile, fonholdstatus FROM t_hsas_calperson WHERE fcaltask = 24 ORDER BY fsalaryfile"));
    }

    @Test
    void failingBatchIsRolledBackAndReportsEveryId() throws Exception {
        // Progress "2 0 2 2" and zero rows show that the whole batch is rolled back and both ids
        // are reported as failed.
        Start.addPerson(25L, Arrays.asList(1011L, 1012L), false);

        assertEquals("2 0 2 2", progress(25L));
        assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM t_hsas_calperson WHERE fcaltask = 25"));
    }

    @Test
    void rowThatFailsToSaveGetsNoProrationAndIsNotCounted() throws Exception {
        // Task 27 copies task 21 with group 11 and proration on, so proration rows are written.
        update("INSERT INTO t_hsas_calpayrolltask (fid, fstartdate, fenddate, fpayrolldate, fperiod, fpayrollgroup, fpayrollgroupv,"
            + " fishandleproration) SELECT 27, fstartdate, fenddate, fpayrolldate, 1, 11, 11, '1' FROM t_hsas_calpayrolltask WHERE fid = 21");
        // The check constraint refuses only file 1003 in task 27 and is dropped in finally.
        update("ALTER TABLE t_hsas_calperson ADD CONSTRAINT sf3_refused CHECK (fcaltask <> 27 OR fsalaryfile <> 1003)");
        try {
            Start.addPerson(27L, Arrays.asList(1011L, 1012L, 1013L), false);
        } finally {
            update("ALTER TABLE t_hsas_calperson DROP CONSTRAINT sf3_refused");
        }

        // 1003 fails alone ("3 2 1 2") while the other two rows are saved.
        assertEquals("3 2 1 2", progress(27L));
        assertEquals(Arrays.asList("2"), rows("SELECT fcalpersoncount FROM t_hsas_calpayrolltask WHERE fid = 27"));
        // Three proration rows (one for 1011, two for 1012) and none without a person: the refused
        // row of 1003 got none.
        assertEquals(Arrays.asList("3 0"), rows("SELECT COUNT(*), COUNT(*) - COUNT(p.fid) FROM t_hsas_proration r"
            + " LEFT JOIN t_hsas_calperson p ON p.fid = r.fcalperson WHERE r.fcaltask = 27"));
    }

    @Test
    void apiAddReturnsTheIdsOfTheRowsItMade() throws Exception {
        // The API call returns the ids of the rows it inserted, and the task's person count
        // becomes 2.
        List<Long> ids = Start.addPersonApi(26L, Arrays.asList(1012L, 1013L));

        List<String> made = rows("SELECT fid FROM t_hsas_calperson WHERE fcaltask = 26 ORDER BY fid");
        assertEquals(2, made.size());
        assertEquals(made, ids.stream().sorted().map(String::valueOf).collect(Collectors.toList()));
        assertEquals(Arrays.asList("2"), rows("SELECT fcalpersoncount FROM t_hsas_calpayrolltask WHERE fid = 26"));
    }

    @Test
    void unsavedRowsForOtherCallersAreBuiltButNotSaved() throws Exception {
        // Snapshot of all person ids, used at the end to show nothing was saved.
        List<String> before = rows("SELECT fid FROM t_hsas_calperson");
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(
            "id,startdate,enddate,payrolldate,period.id,ishandleproration,tasktype", 21L);
        // The service is built on task 21 for file 1012 and called without Start.
        CalAddPersonService service = new CalAddPersonService(task, Arrays.asList(1012L), new HashMap<>(), true);
        // Built rows take the latest versions, here job record 713 of file 1012's two.
        DynamicObject row = service.batchGetCalPerson().get(0);
        assertEquals("1012 713 1 1", row.getLong("salaryfilev.id") + " " + row.getLong("empjobrelv.id") + " "
            + row.getString("calstatus") + " " + row.getString("salarystatus"));
        // imported rows of a task of type 0 count as calculated and follow the payslip flag
        row = service.createWriteInCalPersonList().get(0);
        assertEquals("10 2", row.getString("calstatus") + " " + row.getString("salarystatus"));
        // Neither builder saved a row: the ids are unchanged.
        assertEquals(before, rows("SELECT fid FROM t_hsas_calperson"));
    }

    /** total, success, fail and status of the task's add progress. */
    private static String progress(Long taskId) {
        // The cache key comes from CalPersonHelper for the task id.
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey(taskId),
            CalPersonAddProgressInfo.class);
        return progress.getTotal() + " " + progress.getSuccess() + " " + progress.getFail() + " " + progress.getStatus();
    }
}
