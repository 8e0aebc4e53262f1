-- Salary calculation: task 5010 with rule 5020 (no tax calculation) whose entries are
-- the items BASE (5001) and BONUS (5002). Persons 5031 and 5032 are not calculated (calstatus 1);
-- person 5031 has cover values 5000 for BASE and 300 for BONUS, so 5032 gets 0 for both.
-- Start: calculate 5010 5031,5032 cal sync (or message, or serverless; on a fresh database each)
INSERT INTO t_hsas_salaryitem (fid, fnumber, fname) VALUES (5001, 'BASE', 'Base pay'), (5002, 'BONUS', 'Bonus');
INSERT INTO t_hsas_calrule (fid, fname, fopentaxcal) VALUES (5020, 'Monthly rule', FALSE);
INSERT INTO t_hsas_calrule_calruleitementry (fentryid, fid, fseq, fsalaryitem) VALUES (5021, 5020, 1, 5001), (5022, 5020, 2, 5002);
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, fcalrulev, ftasktype, ftaskstatus) VALUES (5010, 'T-2024-05', 5020, '0', '1');
INSERT INTO t_hsas_salaryfile (fid, fnumber) VALUES (5041, 'SF-5041'), (5042, 'SF-5042');
INSERT INTO t_hsas_calperson (fid, fcaltask, fsalaryfile, fcalstatus) VALUES (5031, 5010, 5041, '1'), (5032, 5010, 5042, '1');
INSERT INTO t_hsas_calresultcoverdata (fid, fcalperson, fsalaryitem, fitemvalue) VALUES (5051, 5031, 5001, 5000), (5052, 5031, 5002, 300);
