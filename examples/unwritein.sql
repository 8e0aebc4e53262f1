-- Reversing written-in history data: import task 11090 wrote three rows into payroll
-- task 11010 as calculation persons 11031, 11032 and 11033 (iscalresult FALSE, addfiletype 2);
-- 11033 already has pay details (paystatus 3), so it stays. 11034 and 11035 were added otherwise.
-- Verification record 11095 counts the three rows.
-- Start: unwritein 11090 11095 bg-11095
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, ftasktype, ftaskstatus, fcalpersoncount) VALUES (11010, 'T-2024-11', '0', '3', 5);
INSERT INTO t_hsas_calperson (fid, fcaltask, fcalstatus, fsalarystatus, fpaystatus, fallotstatus, fiscalresult, faddfiletype) VALUES
  (11031, 11010, '10', '1', '0', 'A', FALSE, '2'), (11032, 11010, '1', '', '', '', FALSE, '2'),
  (11033, 11010, '10', '1', '3', 'A', FALSE, '2'), (11034, 11010, '10', '1', '0', 'A', FALSE, '0'),
  (11035, 11010, '10', '1', '0', 'A', FALSE, '0');
INSERT INTO t_hsas_caltable (fid, fcalpersonid, fcaltask) VALUES (11051, 11031, 11010), (11053, 11033, 11010), (11054, 11034, 11010);
INSERT INTO t_hsas_importtask (fid, fcaltask, ftaskstatus) VALUES (11090, 11010, '2');
INSERT INTO t_hsas_temporarydata (fid, fimporttask, fcalpersonid, fdatastatus) VALUES
  (11091, 11090, 11031, '5'), (11092, 11090, 11032, '5'), (11093, 11090, 11033, '5');
INSERT INTO t_hsas_verifyrecord (fid, fimporttask, fstatus, ftotalcount, fsucesscount, ffailcount) VALUES (11095, 11090, '1', 3, 0, 0);
