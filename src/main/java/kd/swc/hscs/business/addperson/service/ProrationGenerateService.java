/*
 * Proration (分段) of a payroll task's calculation persons: the task period is cut where the
 * person's position version (hsas_empposorgrelhr) or job record (hsas_empjobrel) changes, and each
 * segment is saved in hsas_proration with its days, its share of the period and the position
 * version and job record valid in it.
 */
package kd.swc.hscs.business.addperson.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;

public class ProrationGenerateService {
    private final DynamicObject task;
    private final DynamicObjectCollection calPersons;
    private final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proration");

    /**
     * The task needs id, startdate and enddate; calPersons are the persons generateProration
     * works on (may be null when only checkAndRefreshProrationBackup is used).
     */
    public ProrationGenerateService(DynamicObject task, DynamicObjectCollection calPersons) {
        this.task = task;
        this.calPersons = calPersons;
    }

    /**
     * Saves the proration segments of the persons given to the constructor that were saved.
     */
    public void generateProration() {
        Map<Long, List<DynamicObject>> segmentMap = buildSegments(calPersons);
        segmentMap.keySet().retainAll(new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id",
            new QFilter[] {new QFilter("id", "in", segmentMap.keySet())}).stream().map(row -> row.getLong("id")).collect(Collectors.toSet()));
        List<DynamicObject> rows = new ArrayList<>(16);
        for (List<DynamicObject> segments : segmentMap.values()) {
            rows.addAll(segments);
        }
        helper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Rebuilds the segments of the persons; where they differ from the saved ones, replaces them.
     * Returns the persons whose proration changed, whose proration backups are then stale.
     */
    public List<DynamicObject> checkAndRefreshProrationBackup(DynamicObjectCollection persons) {
        Map<Long, List<DynamicObject>> newSegments = buildSegments(persons);
        Map<Long, List<DynamicObject>> oldSegments = helper.queryOriginalCollection("calperson.id,startdate,enddate,empposorgrelhrv.id,empjobrelv.id",
            new QFilter[] {new QFilter("calperson.id", "in", newSegments.keySet())}, "startdate").stream()
            .collect(Collectors.groupingBy(row -> row.getLong("calperson.id")));
        List<DynamicObject> changed = new ArrayList<>(16);
        List<DynamicObject> rows = new ArrayList<>(16);
        for (DynamicObject person : persons) {
            Long personId = person.getLong("id");
            List<DynamicObject> segments = newSegments.get(personId);
            if (!signature(segments).equals(signature(oldSegments.getOrDefault(personId, new ArrayList<>(0))))) {
                changed.add(person);
                rows.addAll(segments);
            }
        }
        deleteProration(changed.stream().map(person -> person.getLong("id")).collect(Collectors.toSet()));
        helper.save(rows.toArray(new DynamicObject[0]));
        return changed;
    }

    /**
     * Deletes the proration segments of the persons.
     */
    public static void deleteProration(Set<Long> calPersonIds) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        new SWCDataServiceHelper("hsas_proration").deleteByFilter(new QFilter[] {new QFilter("calperson.id", "in", calPersonIds)});
    }

    private static String signature(List<DynamicObject> segments) {
        return segments.stream().map(row -> String.format("%tF/%tF/%d/%d", row.getDate("startdate"), row.getDate("enddate"),
            row.getLong("empposorgrelhrv.id"), row.getLong("empjobrelv.id"))).collect(Collectors.joining(";"));
    }

    /**
     * Per person id, the unsaved segments of the task period.
     */
    private Map<Long, List<DynamicObject>> buildSegments(DynamicObjectCollection persons) {
        LocalDate start = day(task.getDate("startdate"));
        LocalDate end = day(task.getDate("enddate"));
        long periodDays = ChronoUnit.DAYS.between(start, end) + 1;
        // position versions valid in the period, by position record; job records by employee
        QFilter posFilter = new QFilter("boid", "in", persons.stream().map(p -> p.getLong("salaryfilev.empposinfo.id")).collect(Collectors.toSet()));
        BaseDataHisHelper.addHisVerFilter(posFilter);
        posFilter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        Map<Long, List<DynamicObject>> positions = queryInPeriod("hsas_empposorgrelhr", "id,boid,bsed,bsled", posFilter, "bsed", "bsled", "boid");
        QFilter jobFilter = new QFilter("employee.id", "in", persons.stream().map(p -> p.getLong("employee.id")).collect(Collectors.toSet()));
        BaseDataHisHelper.addHisCurrFilter(jobFilter);
        Map<Long, List<DynamicObject>> jobs = queryInPeriod("hsas_empjobrel", "employee.id,startdate,enddate,sourcevid", jobFilter,
            "startdate", "enddate", "employee.id");
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (DynamicObject person : persons) {
            List<DynamicObject> personPositions = positions.getOrDefault(person.getLong("salaryfilev.empposinfo.id"), new ArrayList<>(0));
            List<DynamicObject> personJobs = jobs.getOrDefault(person.getLong("employee.id"), new ArrayList<>(0));
            TreeSet<LocalDate> cuts = new TreeSet<>();
            cuts.add(start);
            personPositions.forEach(pos -> cuts.add(later(start, day(pos.getDate("bsed")))));
            personJobs.forEach(job -> cuts.add(later(start, day(job.getDate("startdate")))));
            List<DynamicObject> segments = new ArrayList<>(cuts.size());
            for (LocalDate cut : cuts) {
                LocalDate next = cuts.higher(cut);
                LocalDate segEnd = next == null ? end : next.minusDays(1);
                long days = ChronoUnit.DAYS.between(cut, segEnd) + 1;
                DynamicObject row = helper.generateEmptyDynamicObject();
                row.set("calperson", person.getLong("id"));
                row.set("caltask", task.getLong("id"));
                row.set("startdate", java.sql.Date.valueOf(cut));
                row.set("enddate", java.sql.Date.valueOf(segEnd));
                row.set("days", (int) days);
                row.set("ratio", BigDecimal.valueOf(days).divide(BigDecimal.valueOf(periodDays), 10, RoundingMode.HALF_UP));
                row.set("empposorgrelhrv", validOn(personPositions, "bsed", cut, "id"));
                row.set("empjobrelv", validOn(personJobs, "startdate", cut, "sourcevid"));
                segments.add(row);
            }
            result.put(person.getLong("id"), segments);
        }
        return result;
    }

    private Map<Long, List<DynamicObject>> queryInPeriod(String entity, String select, QFilter filter, String from, String to, String key) {
        filter.and(new QFilter(from, "<=", task.getDate("enddate")));
        QFilter toFilter = new QFilter(to, ">=", task.getDate("startdate"));
        toFilter.or(QFilter.isNull(to));
        filter.and(toFilter);
        return new SWCDataServiceHelper(entity).queryOriginalCollection(select, new QFilter[] {filter}, from).stream()
            .collect(Collectors.groupingBy(row -> row.getLong(key)));
    }

    /**
     * The id field of the last row (rows sorted by the from field) starting on or before the day.
     */
    private static Long validOn(List<DynamicObject> rows, String from, LocalDate date, String idField) {
        Long id = 0L;
        for (DynamicObject row : rows) {
            if (!day(row.getDate(from)).isAfter(date)) {
                id = row.getLong(idField);
            }
        }
        return id;
    }

    private static LocalDate day(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static LocalDate later(LocalDate first, LocalDate second) {
        return second.isAfter(first) ? second : first;
    }
}
