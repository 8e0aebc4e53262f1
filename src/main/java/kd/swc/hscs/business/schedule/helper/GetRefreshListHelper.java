/*
 * Works out, for one payroll calculation task, which salary files a roster refresh should add,
 * keep or drop. It gathers the file history ids that may be added now plus those tied to rows
 * marked with addfiletype 1, maps them to file ids, and matches them against the task's existing
 * calculation person rows, which are classified by calculation and hold status. The add and delete
 * sets go into the refresh progress object held in the app cache, while the kept file ids and
 * their history ids are returned in a map. The optional selection narrows only the kept and
 * deleted sets, and the delete set is further limited by the data permission filter.
 */
package kd.swc.hscs.business.schedule.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 刷新名单，查询可刷新人员
 */
public class GetRefreshListHelper {

    private static final Log logger = LogFactory.getLog(GetRefreshListHelper.class);

    /**
     * selectIds are calculation person row ids, not file ids, and an empty list means no
     * narrowing. A null isContainCaled throws as soon as a row is not uncalculated, because it is
     * unboxed in that test.
     */
    public static Map<String, Object> getRefreshIdMap(Long calTaskId, List<Long> selectIds, Boolean isContainCaled) {
        //用于检验本次是否有档案要排除
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Rows of this task with addfiletype 1 supply the file boids handled separately below:
        // such files are kept only through the history ids returned by getExceptionForRefresh.
        QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);
        QFilter exceptionFilter = new QFilter("addfiletype", "=", "1");
        DynamicObject[] exceptionCalPersons = calPersonHelper.query("salaryfilev.id,salaryfilev.boid", new QFilter[]{taskFilter, exceptionFilter});
        List<Long> exceptionCalPersonBoIds = new ArrayList<>(10);
        Arrays.stream(exceptionCalPersons).forEach(calPerson -> exceptionCalPersonBoIds.add(calPerson.getLong("salaryfilev.boid")));

        //所有可添加的人员
        List<Long> salaryFileHisIds = CalPersonHelper.getCouldAddPersonListForRefresh(calTaskId);
        logger.info("getRefreshaddList {}", salaryFileHisIds.size());
        //排除档案的所有人员，和本次可添加的人员取并集
        List<Long> exceptionSalaryFileHisIds = CalPersonHelper.getExceptionForRefresh(calTaskId, exceptionCalPersonBoIds);
        // Union without duplicates: exception history ids not already present are appended, so
        // salaryFileHisIds is changed in place.
        exceptionSalaryFileHisIds.forEach(hisId -> {
            if (!salaryFileHisIds.contains(hisId)) {
                salaryFileHisIds.add(hisId);
            }
        });
        // Sorting ascending lines this list up, position by position, with the file rows queried
        // next in id asc order; the pairing of file ids with history ids in the matching loop
        // depends on every id being found there.
        Collections.sort(salaryFileHisIds);

        //查询新方案的档案id
        List<Long> salaryFileIds = new ArrayList<>(10);
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter fileIdFilter = new QFilter("id", "in", salaryFileHisIds);
        DynamicObject[] files = fileHelper.query("boid", new QFilter[]{fileIdFilter}, "id asc");
        for (DynamicObject file : files) {
            // A file whose boid is in the addfiletype 1 group is kept only when its history id
            // came from the exception list; otherwise its history id is removed, so both lists
            // keep the same length and stay aligned.
            if (exceptionCalPersonBoIds.contains(file.getLong("boid"))) {
                if (exceptionSalaryFileHisIds.contains(file.getLong("id"))) {
                    salaryFileIds.add(file.getLong("boid"));
                } else {
                    salaryFileHisIds.remove(file.getLong("id"));
                }
            } else {
                salaryFileIds.add(file.getLong("boid"));
            }
        }

        //旧方案的档案id
        Set<Long> oldSalaryFileIds = new HashSet<>(10);
        //旧方案中属于这次可添加且已经计算过的档案
        List<Long> oldSalaryFileIdsIsCal = new ArrayList<>(10);
        //还是符合条件人员的档案历史版本id
        List<Long> sameFileHisIds = new ArrayList<>(10);
        //还符合条件人员的档案版本id
        List<Long> sameFileIds = new ArrayList<>(10);
        //新方案中的新增的档案版本id
        Set<Long> addIds = new HashSet<>(10);

        QFilter[] qFilters = {taskFilter};
        DynamicObject[] oldCalPersons = calPersonHelper.query("salaryfile.id,calstatus,onholdstatus", qFilters);

        for (DynamicObject oldCalPerson : oldCalPersons) {
            // Each existing row is sorted by salary file id into one of two sets. Uncalculated
            // rows, or rows with any listed status when isContainCaled is true, count as
            // replaceable only if not on hold (empty status or the release code). All other rows
            // go to oldSalaryFileIdsIsCal, whose files are never added or deleted.
            String calStatus = oldCalPerson.getString("calstatus");
            //未计算
            boolean unCal = SWCStringUtils.equals(calStatus, CalStateEnum.UNCAL.getCode());
            //已计算
            boolean isCal = SWCStringUtils.equals(calStatus, CalStateEnum.UNCAL.getCode())
                    || SWCStringUtils.equals(calStatus, CalStateEnum.CALING.getCode())
                    || SWCStringUtils.equals(calStatus, CalStateEnum.PRECAL_ERROR.getCode())
                    || SWCStringUtils.equals(calStatus, CalStateEnum.PARTIAL_CALED.getCode())
                    || SWCStringUtils.equals(calStatus, CalStateEnum.PUSHTAX_ERROR.getCode())
                    || SWCStringUtils.equals(calStatus, CalStateEnum.TAXCAL_ERROR.getCode())
                    || SWCStringUtils.equals(calStatus, CalStateEnum.PULLTAX_ERROR.getCode())
                    || SWCStringUtils.equals(calStatus, CalStateEnum.TAX_CALED.getCode())
                    || SWCStringUtils.equals(calStatus, CalStateEnum.AFTERCAL_ERROR.getCode())
                    || SWCStringUtils.equals(calStatus, CalStateEnum.CANCELCALING.getCode())
                    || SWCStringUtils.equals(calStatus, CalStateEnum.CANCELCAL_ERROR.getCode())
                    || SWCStringUtils.equals(calStatus, CalStateEnum.ALL_CALED.getCode()) ;
            //非停薪
            boolean unHold = SWCStringUtils.equals(oldCalPerson.getString("onholdstatus"), "") || oldCalPerson.getInt("onholdstatus") == OnHoldStatusEnum.STATUS_RELEASE.getCode();
            //当前选择不排除已计算，则都为未计算人员
            if ((unCal || (isContainCaled && isCal)) && unHold) {
                //未计算的人员
                oldSalaryFileIds.add(oldCalPerson.getLong("salaryfile.id"));
            } else {
                // 已计算的人员
                oldSalaryFileIdsIsCal.add(oldCalPerson.getLong("salaryfile.id"));
            }
        }

        //循环收集了待新增人员和相同人员
        for (int i = 0; i < salaryFileIds.size(); i++) {
            long newSalaryFileId = salaryFileIds.get(i);
            // Removing from the set tests membership and leaves in oldSalaryFileIds only files
            // missing from the new list, which become delete candidates. Example: old replaceable
            // files {5,7}, new files [7,9] with history ids [70,90]: 7 is kept with 70, 9 is added
            // as 90 unless already calculated, and 5 remains to be deleted.
            if (oldSalaryFileIds.remove(newSalaryFileId)) {
                sameFileHisIds.add(salaryFileHisIds.get(i));
                sameFileIds.add(newSalaryFileId);
            } else {
                if (!oldSalaryFileIdsIsCal.contains(newSalaryFileId)) {
                    addIds.add(salaryFileHisIds.get(i));
                }
            }
        }

        //如果选择了范围，要剔除范围外的指定人员
        if (!selectIds.isEmpty()) {
            //获取指定范围的档案id
            QFilter selectIdFilter = new QFilter("id", "in", selectIds);
            // The selection holds calculation person ids, so they are mapped to their salary file
            // ids before filtering.
            DynamicObject[] selectCalPersons = calPersonHelper.query("salaryfile.id", new QFilter[]{selectIdFilter});
            List<Long> selectFileIds = Arrays.stream(selectCalPersons).map(selectCalPerson -> selectCalPerson.getLong("salaryfile.id")).collect(Collectors.toList());

            // The two same-lists are walked in step, so removing a file id also removes the
            // history id at the same position; addIds is not narrowed by the selection.
            Iterator<Long> sameFileIterator = sameFileIds.iterator();
            Iterator<Long> sameFileHisIterator = sameFileHisIds.iterator();
            Iterator<Long> delFileIterator = oldSalaryFileIds.iterator();
            while (sameFileIterator.hasNext()) {
                Long fileId = sameFileIterator.next();
                sameFileHisIterator.next();
                if (!selectFileIds.contains(fileId)) {
                    sameFileIterator.remove();
                    sameFileHisIterator.remove();
                }
            }
            while (delFileIterator.hasNext()) {
                if (!selectFileIds.contains(delFileIterator.next())) {
                    delFileIterator.remove();
                }
            }
        }

        //构造返回结果
        Map<String, Object> resultMap = new HashMap<>(16);
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        CalPersonRefreshProgressInfo progressInfo = cache.get(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), CalPersonRefreshProgressInfo.class);
        // Without a cached progress object an empty map is returned and neither the add/delete
        // sets nor the same-lists are published.
        if (progressInfo == null) {
            return resultMap;
        }
        // Delete candidates are re-read from this task's calculation person rows so that only rows
        // passing the data permission rule stay in the delete set.
        QFilter delFilter = new QFilter("salaryfile", "in", oldSalaryFileIds);
        delFilter.and("caltask.id", "=", calTaskId);

        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        if (authorizedDataRuleQFilter != null) {
            for (QFilter qFilter : authorizedDataRuleQFilter) {
                delFilter.and(qFilter);
            }
        } else {
            // With no permission rule returned, this always-false condition makes the query match
            // nothing, so the delete set ends up empty.
            delFilter.and("1", "!=", 1);
        }

        DynamicObjectCollection delPersons = calPersonHelper.queryOriginalCollection("salaryfile.id", new QFilter[]{delFilter});
        oldSalaryFileIds = delPersons.stream().map(delPerson -> delPerson.getLong("salaryfile.id")).collect(Collectors.toSet());
        progressInfo.setAddIds(addIds);
        progressInfo.setDelIds(oldSalaryFileIds);
        cache.put(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), progressInfo);
        resultMap.put("sameFileIds", sameFileIds);
        resultMap.put("sameFileHisIds", sameFileHisIds);
        return resultMap;
    }
}
