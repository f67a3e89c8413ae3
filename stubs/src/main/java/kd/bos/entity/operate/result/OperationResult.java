package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the result of an operation: success, message and the primary keys it
 * processed.
 */
public class OperationResult {

    private boolean success;

    private String message;

    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return (success ? "success" : "failed") + (message == null ? "" : ": " + message)
                + (successPkIds.isEmpty() ? "" : " " + successPkIds);
    }
}
