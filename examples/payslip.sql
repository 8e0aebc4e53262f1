-- Salary slips: task 9010 of pay group 9011 (currency 9060 with 2 decimals, summary view
-- 9070) and rule 9020 whose gross item is GROSS (9001), net item NET (9003), and pay-out item NET.
-- Persons 9031 and 9032 are calculated (calstatus 10, results 9051 and 9052); 9033 is not.
-- Start: payslip 9010 9031,9032,9033 (then payslip 9010 9031 for a second version; with
-- -Duseserverless=true the batch goes as a serverless job; payslip 9010 9031 2 recovers the slip)
INSERT INTO t_bd_currency (fid, fname, famtprecision) VALUES (9060, 'CNY', 2);
INSERT INTO t_hsas_salaryslipsumview (fid, fname) VALUES (9070, 'Monthly slip');
INSERT INTO t_hsas_payrollgrp (fid, fname, fislssuepayslip, fcurrency) VALUES (9011, 'Office staff', TRUE, 9060);
INSERT INTO t_hsas_payrollgrp_payrollgrpmulsum (fentryid, fid, fseq, fbasedataid) VALUES (9012, 9011, 1, 9070);
INSERT INTO t_hsbs_dataprecision (fid, fscale, fenable) VALUES (9080, 2, '1'), (9081, 4, '0');
INSERT INTO t_hsas_salaryitem (fid, fnumber, fname) VALUES (9001, 'GROSS', 'Gross pay'), (9002, 'TAX', 'Income tax'), (9003, 'NET', 'Net pay');
INSERT INTO t_hsas_calrule (fid, fname, fopentaxcal, ftotalsalary, fnetsalary) VALUES (9020, 'Monthly rule', FALSE, 9001, 9003);
INSERT INTO t_hsas_calrule_calruleitementry (fentryid, fid, fseq, fsalaryitem, fispayoutitem) VALUES
  (9021, 9020, 1, 9001, FALSE), (9022, 9020, 2, 9002, FALSE), (9023, 9020, 3, 9003, TRUE);
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, fstartdate, fenddate, fpayrolldate, fpaydate, fcalcount, fcalrulev,
  fpayrollgroup, fpayrollgroupv, ftasktype, ftaskstatus, fcalpersoncount) VALUES
  (9010, 'T-2024-09', DATE '2024-09-01', DATE '2024-09-30', DATE '2024-09-30', DATE '2024-10-10', 1, 9020, 9011, 9011, '0', '4', 3);
INSERT INTO t_hsas_salaryfile (fid, fnumber, fperson) VALUES (9041, 'SF-9041', 9091), (9042, 'SF-9042', 9092), (9043, 'SF-9043', 9093);
INSERT INTO t_hsas_calperson (fid, fcaltask, fsalaryfile, fsalaryfilev, fcalstatus, fsalarystatus) VALUES
  (9031, 9010, 9041, 9041, '10', '2'), (9032, 9010, 9042, 9042, '10', '2'), (9033, 9010, 9043, 9043, '1', '2');
INSERT INTO t_hsas_caltable (fid, fcalpersonid, fcaltask, fsalaryfile) VALUES (9051, 9031, 9010, 9041), (9052, 9032, 9010, 9042);
INSERT INTO t_hsas_caltable_hsas_caltableentry (fentryid, fid, fseq, fsalaryitem, fcalamountvalue) VALUES
  (9053, 9051, 1, 9001, 5000), (9054, 9051, 2, 9002, 312.456), (9055, 9051, 3, 9003, 4687.544),
  (9056, 9052, 1, 9001, 4000), (9057, 9052, 2, 9002, 190), (9058, 9052, 3, 9003, 3810);
