/*
 * What an operation on a calculation record carries: the trace id, the calculation or cancel type
 * and the success and fail counts.
 */
package kd.swc.hscs.common.vo;

public class CalOperationVO {

    private final String traceId;

    private final String calType;

    private final int successCount;

    private final int failCount;

    public CalOperationVO(String traceId, String calType, int successCount, int failCount) {
        this.traceId = traceId;
        this.calType = calType;
        this.successCount = successCount;
        this.failCount = failCount;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getCalType() {
        return calType;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }
}
