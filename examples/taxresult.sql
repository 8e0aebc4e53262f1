-- Tax results: task 6010 (rule 6020 with item GROSS, tax calculation on) with persons 6031
-- and 6032 (cover values 8000 and 6000) as a calculation leaves them before tax (calstatus 3,
-- results of record 6090) and the push to the tax service (taxstatus 1). The tax service then
-- sends TAX values back.
-- Start: taxresult examples/taxresult.json   (both persons: TAX written, calstatus 8, taxstatus 2)
--        taxstate examples/taxstate.json     (both persons: taxstatus 4, declared)
INSERT INTO t_hsas_salaryitem (fid, fnumber, fname) VALUES (6001, 'GROSS', 'Gross pay'), (6002, 'TAX', 'Income tax');
INSERT INTO t_hsas_calrule (fid, fname, fopentaxcal) VALUES (6020, 'Monthly rule with tax', TRUE);
INSERT INTO t_hsas_calrule_calruleitementry (fentryid, fid, fseq, fsalaryitem) VALUES (6021, 6020, 1, 6001);
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, fcalrulev, ftasktype, ftaskstatus) VALUES (6010, 'T-2024-06', 6020, '0', '3');
INSERT INTO t_hsas_calrecord (fid, fcaltask, fcaltype, fcalstatus, ftotalcount, fsucesscount, ffailcount) VALUES (6090, 6010, 'cal', '1', 2, 2, 0);
INSERT INTO t_hsas_salaryfile (fid, fnumber) VALUES (6041, 'SF-6041'), (6042, 'SF-6042');
INSERT INTO t_hsas_calperson (fid, fcaltask, fsalaryfile, fcalstatus, ftaxstatus, fcalresultid) VALUES
  (6031, 6010, 6041, '3', '1', 6035), (6032, 6010, 6042, '3', '1', 6036);
INSERT INTO t_hsas_calresultcoverdata (fid, fcalperson, fsalaryitem, fitemvalue) VALUES (6051, 6031, 6001, 8000), (6052, 6032, 6001, 6000);
INSERT INTO t_hsas_caltable (fid, fcalpersonid, fcaltask, fsalaryfile, frecord) VALUES (6035, 6031, 6010, 6041, 6090), (6036, 6032, 6010, 6042, 6090);
INSERT INTO t_hsas_caltable_hsas_caltableentry (fentryid, fid, fseq, fsalaryitem, fcalamountvalue) VALUES (6037, 6035, 1, 6001, 8000), (6038, 6036, 1, 6001, 6000);
