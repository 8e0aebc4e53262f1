-- A payroll task for April 2024 of payroll group 12 with three calculation persons:
-- A (file 2001) still belongs to group 12 and gets a new file version (2021) from 1 April;
-- B (file 2002) moved to group 13 on 1 April and is uncalculated: deleted with its cover and proration rows
-- and its person in the linked retro task 27;
-- C (file 2003) moved to group 13 too but is calculated: kept; D (file 2004) joined group 12: added.
-- Start: refresh 22 - false   (a second refresh can follow; -Dswc.permission.hsas_calperson=none keeps B)
INSERT INTO t_hsas_calperiod (fid, fname, fstartdate, fenddate) VALUES (2, '2024-04', DATE '2024-04-01', DATE '2024-04-30');
INSERT INTO t_hsas_payrollgrp (fid, fname, fislssuepayslip) VALUES (12, 'Office staff', FALSE), (13, 'Workshop', FALSE);
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, fstartdate, fenddate, fpayrolldate, fperiod, fpayrollgroup, fpayrollgroupv,
  fishandleproration, ftasktype, fcalpersoncount) VALUES
  (22, 'T-2024-04', DATE '2024-04-01', DATE '2024-04-30', DATE '2024-04-30', 2, 12, 12, '1', '0', 3);
INSERT INTO t_hsas_personhr (fid, fboid, fiscurrentversion, fdatastatus, fbsed, fsourcevid, fname) VALUES
  (2301, 2301, TRUE, '1', DATE '2020-01-01', 2311, 'Ada'), (2311, 2301, FALSE, '1', DATE '2020-01-01', 0, 'Ada'),
  (2302, 2302, TRUE, '1', DATE '2020-01-01', 2312, 'Ben'), (2312, 2302, FALSE, '1', DATE '2020-01-01', 0, 'Ben'),
  (2303, 2303, TRUE, '1', DATE '2020-01-01', 2313, 'Cid'), (2313, 2303, FALSE, '1', DATE '2020-01-01', 0, 'Cid'),
  (2304, 2304, TRUE, '1', DATE '2020-01-01', 2314, 'Dee'), (2314, 2304, FALSE, '1', DATE '2020-01-01', 0, 'Dee');
INSERT INTO t_hsas_employee (fid, fboid, fiscurrentversion, fdatastatus, fbsed, fsourcevid, fempnumber) VALUES
  (2401, 2401, TRUE, '1', DATE '2020-01-01', 2411, 'E-A'), (2402, 2402, TRUE, '1', DATE '2020-01-01', 2412, 'E-B'),
  (2403, 2403, TRUE, '1', DATE '2020-01-01', 2413, 'E-C'), (2404, 2404, TRUE, '1', DATE '2020-01-01', 2414, 'E-D');
-- A's position changed on 16 April (position versions 2511 and 2515).
INSERT INTO t_hsas_empposorgrelhr (fid, fboid, fiscurrentversion, fdatastatus, fbsed, fbsled, fsourcevid) VALUES
  (2501, 2501, TRUE, '1', DATE '2024-04-16', NULL, 2515), (2511, 2501, FALSE, '2', DATE '2023-01-01', DATE '2024-04-15', 0),
  (2515, 2501, FALSE, '1', DATE '2024-04-16', NULL, 0), (2504, 2504, TRUE, '1', DATE '2023-01-01', NULL, 2514),
  (2514, 2504, FALSE, '1', DATE '2023-01-01', NULL, 0);
INSERT INTO t_hsas_salaryfile (fid, fboid, fiscurrentversion, fdatastatus, fbsed, fbsled, fsourcevid, fnumber, fperson, femployee, fempposinfo, fpayrollgroup) VALUES
  (2001, 2001, TRUE, '1', DATE '2024-04-01', NULL, 2021, 'SF-A', 2301, 2401, 2501, 12),
  (2010, 2001, FALSE, '2', DATE '2023-01-01', DATE '2024-03-31', 0, 'SF-A', 2301, 2401, 2501, 12),
  (2021, 2001, FALSE, '1', DATE '2024-04-01', NULL, 0, 'SF-A', 2301, 2401, 2501, 12),
  (2002, 2002, TRUE, '1', DATE '2024-04-01', NULL, 2022, 'SF-B', 2302, 2402, 0, 13),
  (2012, 2002, FALSE, '2', DATE '2023-01-01', DATE '2024-03-31', 0, 'SF-B', 2302, 2402, 0, 12),
  (2022, 2002, FALSE, '1', DATE '2024-04-01', NULL, 0, 'SF-B', 2302, 2402, 0, 13),
  (2003, 2003, TRUE, '1', DATE '2024-04-01', NULL, 2023, 'SF-C', 2303, 2403, 0, 13),
  (2013, 2003, FALSE, '2', DATE '2023-01-01', DATE '2024-03-31', 0, 'SF-C', 2303, 2403, 0, 12),
  (2023, 2003, FALSE, '1', DATE '2024-04-01', NULL, 0, 'SF-C', 2303, 2403, 0, 13),
  (2004, 2004, TRUE, '1', DATE '2024-04-01', NULL, 2014, 'SF-D', 2304, 2404, 2504, 12),
  (2014, 2004, FALSE, '1', DATE '2024-04-01', NULL, 0, 'SF-D', 2304, 2404, 2504, 12);
INSERT INTO t_hsas_calperson (fid, fcaltask, fsalaryfile, fsalaryfilev, ffilenumber, fname, femployee, fcalstatus, fonholdstatus, faddfiletype) VALUES
  (3001, 22, 2001, 2010, 'SF-A', 'Ada', 2401, '1', '', '0'),
  (3002, 22, 2002, 2012, 'SF-B', 'Ben', 2402, '1', '', '0'),
  (3003, 22, 2003, 2013, 'SF-C', 'Cid', 2403, '10', '', '0');
INSERT INTO t_hsas_calresultcoverdata (fid, fcalperson) VALUES (3102, 3002);
INSERT INTO t_hsas_proratecoverdata (fid, fcalperson) VALUES (3201, 3001), (3202, 3002);
INSERT INTO t_hsas_proration (fid, fcalperson, fcaltask, fstartdate, fenddate, fdays, fratio) VALUES
  (3301, 3001, 22, DATE '2024-04-01', DATE '2024-04-30', 30, 1), (3302, 3002, 22, DATE '2024-04-01', DATE '2024-04-30', 30, 1);
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, fstartdate, fenddate, fpayrollgroup, fpayrollgroupv) VALUES
  (27, 'T-2024-03-RETRO', DATE '2024-03-01', DATE '2024-03-31', 12, 12);
INSERT INTO t_hsas_retrotaskref (fid, fcurtask, fretrotask) VALUES (3401, 22, 27);
INSERT INTO t_hsas_calperson (fid, fcaltask, fsalaryfile, fsalaryfilev, ffilenumber, fname, fcalstatus, fonholdstatus) VALUES
  (3402, 27, 2002, 2012, 'SF-B', 'Ben', '1', '');
