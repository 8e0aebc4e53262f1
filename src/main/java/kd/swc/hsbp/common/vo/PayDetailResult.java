package kd.swc.hsbp.common.vo;

import java.util.List;

/**
 * Result of one pay-detail creation run: persons that got details, persons that did not, and the
 * messages gathered on the way.
 */
public class PayDetailResult {

    private int success;
    private int error;
    private List<String> errorMsgList;

    public PayDetailResult(int success, int error, List<String> errorMsgList) {
        this.success = success;
        this.error = error;
        this.errorMsgList = errorMsgList;
    }

    public int getSuccess() {
        return success;
    }

    public int getError() {
        return error;
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    @Override
    public String toString() {
        return "PayDetailResult{success=" + success + ", error=" + error + ", errorMsgList=" + errorMsgList + "}";
    }
}
