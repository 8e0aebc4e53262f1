/*
 * A holder of counters and collections that callers fill through the setters and the two map
 * getters. Nothing here keeps total, finish, success, fail and remain consistent with each other,
 * so whoever changes one must update the rest. The two maps have no setters and start empty rather
 * than null, so callers add to the maps those getters return, in place.
 */
package kd.swc.hsbp.business.addperson.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Progress of adding (or refreshing) the calculation persons of a payroll task, kept in an app
 * cache: counts, the failed file ids with their messages, and the status (1 running, 2 done).
 */
public class CalPersonAddProgressInfo {
    private int total;
    private int finish;
    private int success;
    private int fail;
    private int remain;
    private int status;
    private int pageSize;
    private Date startDate;
    private Date endDate;
    private List<Long> fileIds;
    /**
     * Failed file id to its message; starts empty, so callers can put entries without a null
     * check.
     */
    private Map<Long, String> failMap = new HashMap<>(16);
    /**
     * Lists of failed ids grouped under a string key; starts empty and is filled in place through
     * getFailIds.
     */
    private Map<String, List<Long>> failIds = new HashMap<>(2);

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }

    public Map<Long, String> getFailMap() {
        return failMap;
    }

    public Map<String, List<Long>> getFailIds() {
        return failIds;
    }
}
