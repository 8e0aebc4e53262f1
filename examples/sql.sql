-- A payroll task, two salary files and one calculation person, selected back.
-- Start: sql examples/sql.sql
INSERT INTO t_hsas_calpayrolltask (fid, fnumber, fstartdate, fenddate) VALUES (1, 'T-1', DATE '2024-05-01', DATE '2024-05-31');
INSERT INTO t_hsas_salaryfile (fid, fboid, fnumber, fiscurrentversion) VALUES (11, 11, 'SF-1', TRUE), (12, 12, 'SF-2', TRUE);
INSERT INTO t_hsas_calperson (fid, fcaltask, fsalaryfile, fsalaryfilev, fcalstatus) VALUES (21, 1, 11, 11, '1');
SELECT fid, fnumber, fstartdate, fenddate FROM t_hsas_calpayrolltask;
SELECT fid, fnumber FROM t_hsas_salaryfile ORDER BY fid;
SELECT fid, fcaltask, fsalaryfile, fcalstatus FROM t_hsas_calperson;
