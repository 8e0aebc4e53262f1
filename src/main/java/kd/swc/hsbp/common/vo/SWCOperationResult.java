package kd.swc.hsbp.common.vo;

import java.util.Map;

/**
 * Result of an operation on a number of records: how many were handled, how many succeeded, and
 * the reason for each failed id.
 */
public class SWCOperationResult {

    private int total;
    private int success;
    private Map<Long, String> failMap;

    public SWCOperationResult(int total, int success, Map<Long, String> failMap) {
        this.total = total;
        this.success = success;
        this.failMap = failMap;
    }

    public int getTotal() {
        return total;
    }

    public int getSuccess() {
        return success;
    }

    public Map<Long, String> getFailMap() {
        return failMap;
    }
}
