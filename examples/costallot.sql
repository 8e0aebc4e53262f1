-- Cost allocation: task 7010 with two fully calculated persons (calstatus 10) whose
-- results are 1000 (7031, file 7041) and 500 (7032, file 7042) for item NET, and an uncalculated
-- person 7033 (file 7043) without results. Adapter 7080 splits 60/40 between cost centres 7071
-- and 7072; allocation record 7090 belongs to the task and its calculation record 7015.
-- Start: costallot 7090 7080 7041,7042,7043
INSERT INTO t_hsas_salaryitem (fid, fnumber, fname) VALUES (7001, 'NET', 'Net pay');
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, ftasktype) VALUES (7010, 'T-2024-07', '0');
INSERT INTO t_hsas_calrecord (fid, fcaltask) VALUES (7015, 7010);
INSERT INTO t_hsas_salaryfile (fid, fnumber) VALUES (7041, 'SF-7041'), (7042, 'SF-7042'), (7043, 'SF-7043');
INSERT INTO t_hsas_calperson (fid, fcaltask, fsalaryfile, fcalstatus, fallotstatus) VALUES
  (7031, 7010, 7041, '10', 'A'), (7032, 7010, 7042, '10', 'A'), (7033, 7010, 7043, '1', 'A');
INSERT INTO t_hsas_caltable (fid, fcalpersonid, fcaltask, fsalaryfile, frecord) VALUES
  (7051, 7031, 7010, 7041, 7015), (7052, 7032, 7010, 7042, 7015);
INSERT INTO t_hsas_caltable_hsas_caltableentry (fentryid, fid, fseq, fsalaryitem, fcalamountvalue, fslprorationindex) VALUES
  (7061, 7051, 1, 7001, 1000, 0), (7062, 7052, 1, 7001, 500, 0);
INSERT INTO t_hsas_costcenter (fid, fnumber, fname) VALUES (7071, 'CC-A', 'Sales'), (7072, 'CC-B', 'Service');
INSERT INTO t_hsas_costadapter (fid, fnumber, fname) VALUES (7080, 'AD-1', 'Sales 60 / Service 40');
INSERT INTO t_hsas_costadapter_entryentity (fentryid, fid, fseq, fcostcenter, fproportion) VALUES
  (7081, 7080, 1, 7071, 60), (7082, 7080, 2, 7072, 40);
INSERT INTO t_hsas_costallotrecord (fid, fcaltask, fcalrecord, fhrorg, fstrategy, fhandledcount, fstatus) VALUES
  (7090, 7010, 7015, 1, '1', 0, '1');
