-- Pay details: task 10050, whose pay group calculates in CNY with rate table 10010
-- (1 USD = 2 CNY); net pay (item 10040) is the rule's pay-out item. Person 10071 (file SF-P1,
-- net 1000) is paid 300 USD fixed, then the rest in CNY by proportion; person 10072 (SF-P2,
-- net 800) all in CNY; person 10073 (SF-P3) has net 0. All are audited (calstatus 14) without
-- pay details (paystatus 0). Pay setting entries: paymentway 1 fixed amount, 2 proportion;
-- salaryitemmark 1 the named item, 0 the other items.
-- Start: paydetail 10050 10071,10072 NORMAL (again: refused), then paydetail 10050 10071,10072 RESEND
INSERT INTO t_bd_currency (fid, fname, famtprecision) VALUES (10001, 'CNY', 2), (10002, 'USD', 2);
INSERT INTO t_bd_exratetable (fid, fname) VALUES (10010, 'Main rates');
INSERT INTO t_bd_exrate (fid, fexratetable, ffromcurrency, ftocurrency, fexchangerate, fquotetype, feffectdate)
  VALUES (10011, 10010, 10002, 10001, 2, FALSE, DATE '2020-01-01');
INSERT INTO t_hsas_payrollgrp (fid, fname, fcurrency, fexratetable) VALUES (10020, 'Monthly group', 10001, 10010);
INSERT INTO t_hsas_salaryitem (fid, fnumber, fname, fdataround) VALUES (10040, 'NET', 'Net pay', 1010), (10041, 'GROSS', 'Gross pay', 1010);
INSERT INTO t_hsas_calrule (fid, fname) VALUES (10030, 'Monthly rule');
INSERT INTO t_hsas_calrule_calruleitementry (fentryid, fid, fseq, fsalaryitem, fispayoutitem)
  VALUES (10031, 10030, 1, 10040, TRUE), (10032, 10030, 2, 10041, FALSE);
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, fpayrollgroupv, fcalrulev, fexratedate) VALUES (10050, 'T-2024-01', 10020, 10030, DATE '2024-01-31');
INSERT INTO t_hsas_salaryfile (fid, fnumber) VALUES (10061, 'SF-P1'), (10062, 'SF-P2'), (10063, 'SF-P3');
INSERT INTO t_hsas_calperson (fid, fcaltask, fsalaryfile, fsalaryfilev, fcalresultid, fcalstatus, fpaystatus) VALUES
  (10071, 10050, 10061, 10061, 10081, '14', '0'), (10072, 10050, 10062, 10062, 10082, '14', '0'), (10073, 10050, 10063, 10063, 10083, '14', '0');
INSERT INTO t_hsas_caltable (fid, fcalpersonid, fcaltask) VALUES (10081, 10071, 10050), (10082, 10072, 10050), (10083, 10073, 10050);
INSERT INTO t_hsas_caltable_hsas_caltableentry (fentryid, fid, fseq, fsalaryitem, fcalamountvalue, fslprorationindex) VALUES
  (10811, 10081, 1, 10040, 1000, 0), (10812, 10081, 2, 10041, 1200, 0), (10821, 10082, 1, 10040, 800, 0), (10831, 10083, 1, 10040, 0, 0);
INSERT INTO t_hsbs_paysubject (fid, fname) VALUES (10090, 'Salary');
INSERT INTO t_hsbs_paysubject_payorgent (fentryid, fid, fseq, fagentpayorg, fagentpayaccount, fagentpaybank, fisdefault)
  VALUES (10091, 10090, 1, 10901, 10902, 10903, TRUE);
INSERT INTO t_hrpi_perbankcard (fid) VALUES (10101), (10102), (10103);
INSERT INTO t_hsas_paysetting (fid, fsalaryfile, fiscurrentversion, fdatastatus) VALUES
  (10111, 10061, FALSE, '1'), (10112, 10062, FALSE, '1'), (10113, 10063, FALSE, '1');
INSERT INTO t_hsas_paysetting_entryentity (fentryid, fid, fseq, fsalaryitem, fsalaryitemmark, fpaymentway, fpayamount, fpayrate, fcurrency, fpaysubject, fperbankcard) VALUES
  (11111, 10111, 1, 10040, '1', '1', 300, 0, 10002, 10090, 10101), (11112, 10111, 2, 10040, '1', '2', 0, 100, 10001, 10090, 10101),
  (11121, 10112, 1, 0, '0', '2', 0, 100, 10001, 10090, 10102), (11131, 10113, 1, 0, '0', '2', 0, 100, 10001, 10090, 10103);
SELECT fid, fcalstatus, fpaystatus, fcalresultid FROM t_hsas_calperson WHERE fcaltask = 10050;
