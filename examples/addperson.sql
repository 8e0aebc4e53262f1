-- A payroll task for March 2024 (proration handled, payslips issued) and three salary files.
-- Versioned base data: the current row (id = boid, iscurrentversion TRUE) names in fsourcevid the
-- history version (iscurrentversion FALSE) it mirrors.
-- Start: addperson 21 1011,1012,1013 false, or addpersonapi 21 1011,1012
INSERT INTO t_hsas_calperiod (fid, fname, fstartdate, fenddate) VALUES (1, '2024-03', DATE '2024-03-01', DATE '2024-03-31');
INSERT INTO t_hsas_job (fid, fname) VALUES (601, 'Clerk'), (602, 'Team lead');
INSERT INTO t_hsas_payrollgrp (fid, fname, fislssuepayslip) VALUES (11, 'Office staff', TRUE);
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, fstartdate, fenddate, fpayrolldate, fperiod, fpayrollgroup, fpayrollgroupv,
  fishandleproration, ftasktype, fcalpersoncount) VALUES
  (21, 'T-2024-03', DATE '2024-03-01', DATE '2024-03-31', DATE '2024-03-31', 1, 11, 11, '1', '0', 0);
INSERT INTO t_hsas_personhr (fid, fboid, fiscurrentversion, fdatastatus, fbsed, fsourcevid, fname) VALUES
  (301, 301, TRUE, '1', DATE '2020-01-01', 311, 'Ann Lee'), (311, 301, FALSE, '1', DATE '2020-01-01', 0, 'Ann Lee'),
  (302, 302, TRUE, '1', DATE '2020-01-01', 312, 'Bo Chen'), (312, 302, FALSE, '1', DATE '2020-01-01', 0, 'Bo Chen'),
  (303, 303, TRUE, '1', DATE '2020-01-01', 313, 'Cy Wu'), (313, 303, FALSE, '1', DATE '2020-01-01', 0, 'Cy Wu');
INSERT INTO t_hsas_employee (fid, fboid, fiscurrentversion, fdatastatus, fbsed, fsourcevid, fempnumber) VALUES
  (401, 401, TRUE, '1', DATE '2020-01-01', 411, 'E001'), (411, 401, FALSE, '1', DATE '2020-01-01', 0, 'E001'),
  (402, 402, TRUE, '1', DATE '2020-01-01', 412, 'E002'), (412, 402, FALSE, '1', DATE '2020-01-01', 0, 'E002'),
  (403, 403, TRUE, '1', DATE '2020-01-01', 413, 'E003'), (413, 403, FALSE, '1', DATE '2020-01-01', 0, 'E003');
INSERT INTO t_hsas_empposorgrelhr (fid, fboid, fiscurrentversion, fdatastatus, fbsed, fsourcevid, fjob) VALUES
  (501, 501, TRUE, '1', DATE '2023-01-01', 511, 601), (511, 501, FALSE, '1', DATE '2023-01-01', 0, 601),
  (502, 502, TRUE, '1', DATE '2023-01-01', 512, 601), (512, 502, FALSE, '1', DATE '2023-01-01', 0, 601),
  (503, 503, TRUE, '1', DATE '2023-01-01', 513, 601), (513, 503, FALSE, '1', DATE '2023-01-01', 0, 601);
INSERT INTO t_hsas_managingscope (fid, fboid, fiscurrentversion, fdatastatus, fbsed, fsourcevid) VALUES
  (801, 801, TRUE, '1', DATE '2023-01-01', 811), (802, 802, TRUE, '1', DATE '2023-01-01', 812), (803, 803, TRUE, '1', DATE '2023-01-01', 813);
INSERT INTO t_hsas_pernontsprop (fid, fperson, fboid, fiscurrentversion, fdatastatus, fbsed, fsourcevid) VALUES
  (321, 301, 321, TRUE, '1', DATE '2020-01-01', 331), (322, 302, 322, TRUE, '1', DATE '2020-01-01', 332), (323, 303, 323, TRUE, '1', DATE '2020-01-01', 333);
INSERT INTO t_hsas_pertsprop (fid, fperson, fboid, fiscurrentversion, fdatastatus, fbsed, fsourcevid) VALUES
  (341, 301, 341, TRUE, '1', DATE '2020-01-01', 351), (342, 302, 342, TRUE, '1', DATE '2020-01-01', 352), (343, 303, 343, TRUE, '1', DATE '2020-01-01', 353);
-- Employee 402 changed job on 15 March: two job records, the later one wins.
INSERT INTO t_hsas_empjobrel (fid, femployee, fjob, fstartdate, fenddate, fboid, fiscurrentversion, fdatastatus, fbsed, fsourcevid) VALUES
  (701, 401, 601, DATE '2023-01-01', NULL, 701, TRUE, '1', DATE '2023-01-01', 711),
  (702, 402, 601, DATE '2023-01-01', DATE '2024-03-14', 702, TRUE, '1', DATE '2023-01-01', 712),
  (703, 402, 602, DATE '2024-03-15', NULL, 703, TRUE, '1', DATE '2024-03-15', 713),
  (704, 403, 601, DATE '2023-01-01', NULL, 704, TRUE, '1', DATE '2023-01-01', 714);
INSERT INTO t_hsas_empentrel (fid, femployee, fboid, fiscurrentversion, fdatastatus, fbsed, fbsled) VALUES
  (721, 401, 720, FALSE, '1', DATE '2020-01-01', NULL), (722, 402, 730, FALSE, '1', DATE '2020-01-01', NULL), (723, 403, 740, FALSE, '1', DATE '2020-01-01', NULL);
INSERT INTO t_hsas_perserlen (fid, femployee, fboid, fiscurrentversion, fdatastatus, fbsed, fsourcevid) VALUES
  (741, 401, 741, TRUE, '1', DATE '2020-01-01', 751), (742, 402, 742, TRUE, '1', DATE '2020-01-01', 752), (743, 403, 743, TRUE, '1', DATE '2020-01-01', 753);
INSERT INTO t_hsas_trialperiod (fid, femployee, fboid, fiscurrentversion, fdatastatus, fbsed, fsourcevid) VALUES
  (761, 401, 761, TRUE, '1', DATE '2020-01-01', 771), (762, 402, 762, TRUE, '1', DATE '2020-01-01', 772), (763, 403, 763, TRUE, '1', DATE '2020-01-01', 773);
INSERT INTO t_hsas_salaryfile (fid, fboid, fiscurrentversion, fdatastatus, fbsed, fsourcevid, fnumber, fperson, femployee, fempposinfo, fmanagingscope, fpayrollgroup) VALUES
  (1001, 1001, TRUE, '1', DATE '2023-01-01', 1011, 'SF-1', 301, 401, 501, 801, 11), (1011, 1001, FALSE, '1', DATE '2023-01-01', 0, 'SF-1', 301, 401, 501, 801, 11),
  (1002, 1002, TRUE, '1', DATE '2023-01-01', 1012, 'SF-2', 302, 402, 502, 802, 11), (1012, 1002, FALSE, '1', DATE '2023-01-01', 0, 'SF-2', 302, 402, 502, 802, 11),
  (1003, 1003, TRUE, '1', DATE '2023-01-01', 1013, 'SF-3', 303, 403, 503, 803, 11), (1013, 1003, FALSE, '1', DATE '2023-01-01', 0, 'SF-3', 303, 403, 503, 803, 11);
-- SF-3 is on hold through an on-hold bill of the task.
INSERT INTO t_hsas_onholdbill (fid, fsalaryfile, fcaltask, fstatus, fcaltableid) VALUES (901, 1003, 21, '2', 0);
