package kd.bos.entity.ca;

/** Host stand-in: the CA service's verdict on one bill's signature. */
public class VerifySignInfo {

    private Object dataId;
    private String signer;
    private boolean success;
    private String message;

    public VerifySignInfo(Object dataId, String signer, boolean success, String message) {
        this.dataId = dataId;
        this.signer = signer;
        this.success = success;
        this.message = message;
    }

    public Object getDataId() {
        return dataId;
    }

    public String getSigner() {
        return signer;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
