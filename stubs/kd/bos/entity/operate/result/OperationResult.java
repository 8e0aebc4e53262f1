/*
 * Stand-in for the platform's operation result: a message per failed row, and an overall message
 * when the operation failed as a whole.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one error per failed row plus an optional overall message; isSuccess holds only while both
 * are absent.
 */
public class OperationResult {

    private final List<IOperateInfo> errors = new ArrayList<>();
    private String message;

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty() && message == null;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addError(Object pkValue, String message) {
        errors.add(new IOperateInfo() {
            @Override
            public Object getPkValue() {
                return pkValue;
            }

            @Override
            public String getMessage() {
                return message;
            }
        });
    }

    @Override
    public String toString() {
        List<String> messages = new ArrayList<>();
        errors.forEach(error -> messages.add(error.getPkValue() + ": " + error.getMessage()));
        return message + " " + messages;
    }
}
