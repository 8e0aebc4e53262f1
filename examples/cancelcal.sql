-- Cancelling a calculation, run after examples/calculate.sql and "calculate 5010 5031,5032 cal sync".
-- Persons 5031 and 5032 of task 5010 (no tax calculation) get person versions (the mutex key
-- personindexid) and data their calculation would have left: accumulator data and the task's
-- accumulator reference, business-data and attendance links, insurance data of the payroll date,
-- salary results, a result-check row and a calculation time record; the cancel removes or resets it.
-- Task 8010 (rule 8020, tax calculation on) has two calculated persons 8031 and 8032.
-- Start: cancelcal 5010 8101 5031,5032,8031 cancelcal async   (8031 is of another task: counted failed)
--        cancelcal 8010 8102 8031,8032 cancelcal sync         (the tax service cancels their tax data first)
UPDATE t_hsas_calpayrolltask SET fpayrolldate = DATE '2024-05-31', fcheckpersoncount = 1 WHERE fid = 5010;
INSERT INTO t_hsas_personhr (fid, fname, fpersonindexid) VALUES (8041, 'Ann Lee', 8051), (8042, 'Bo Chen', 8052), (8043, 'Cy Wu', 8053), (8044, 'Di Ma', 8054);
UPDATE t_hsas_calperson SET fpersonhrv = 8041, ftaxstatus = '0' WHERE fid = 5031;
UPDATE t_hsas_calperson SET fpersonhrv = 8042, ftaxstatus = '0' WHERE fid = 5032;
INSERT INTO t_hsas_accumulator (fid, fname, fordercheck) VALUES (8061, 'Year income', '2');
INSERT INTO t_hsas_accresult (fid, fcalpersonid, fcaltask, fsalaryfile, faccumulator, fvalue, fcreatetime) VALUES
  (8071, 5031, 5010, 5041, 8061, 5300, TIMESTAMP '2024-05-31 10:00:00'), (8072, 5032, 5010, 5042, 8061, 0, TIMESTAMP '2024-05-31 10:00:00');
INSERT INTO t_hsas_taskaccrel (fid, fcaltask, faccumulator) VALUES (8073, 5010, 8061);
INSERT INTO t_hsas_bizdatarel (fid, fcaltask, fcalpersonid, fbizdata) VALUES (8074, 5010, 5031, 1);
INSERT INTO t_hsas_attbizdatarel (fid, fcaltask, fcalpersonid, fattdata) VALUES (8075, 5010, 5032, 2);
INSERT INTO t_hsas_insurancedata (fid, fcalpersonid, fpayrolldate, famount) VALUES (8076, 5031, DATE '2024-05-31', 120);
INSERT INTO t_hsas_salaryresult (fid, fcaltask, fsalaryfile) VALUES (8077, 5010, 5041), (8078, 5010, 5042);
INSERT INTO t_hsas_resultcheck (fid, fcaltask, fcalpersonid, fcheckitem, fmessage) VALUES (8079, 5010, 5031, 1, 'BASE above limit');
INSERT INTO t_hsas_caltimerecord (fid, fcalpersonid, foptype, foptime) VALUES (8080, 5031, '1', TIMESTAMP '2024-05-31 10:00:00');
-- Task 8010 with tax calculation on, two calculated persons with their results.
INSERT INTO t_bd_country (fid, fname) VALUES (8090, 'CN');
INSERT INTO t_bd_currency (fid, fname) VALUES (8091, 'CNY');
INSERT INTO t_hsas_payrollgrp (fid, fname, fcurrency) VALUES (8092, 'Office staff', 8091);
INSERT INTO t_hsas_calrule (fid, fname, fopentaxcal) VALUES (8020, 'Monthly rule with tax', TRUE);
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, fname, fcalrulev, fcountry, fpayrollgroupv, fpaydate, fpayrolldate, ftasktype, ftaskstatus)
  VALUES (8010, 'T-2024-05-TAX', 'May with tax', 8020, 8090, 8092, DATE '2024-06-05', DATE '2024-05-31', '0', '4');
INSERT INTO t_hsas_salaryfile (fid, fnumber) VALUES (8033, 'SF-8033'), (8034, 'SF-8034');
INSERT INTO t_hsas_calperson (fid, fcaltask, fsalaryfile, fpersonhrv, fcalstatus, ftaxstatus, fcalresultid) VALUES
  (8031, 8010, 8033, 8043, '10', '2', 8035), (8032, 8010, 8034, 8044, '10', '2', 8036);
INSERT INTO t_hsas_caltable (fid, fcalpersonid, fcaltask, fsalaryfile) VALUES (8035, 8031, 8010, 8033), (8036, 8032, 8010, 8034);
INSERT INTO t_hsas_caltable_hsas_caltableentry (fentryid, fid, fseq, fsalaryitem, fcalamountvalue) VALUES (8037, 8035, 1, 5001, 4000), (8038, 8036, 1, 5001, 4200);
