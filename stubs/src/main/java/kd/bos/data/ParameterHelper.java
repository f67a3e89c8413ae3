package kd.bos.data;

import kd.bos.entity.param.BillParam;

/**
 * Host stand-in: the parameters of forms. Every bill has the host's overall list parameters.
 */
public final class ParameterHelper {

    private ParameterHelper() {
    }

    /** The parameters of the bill form formId. */
    public static BillParam getBillParam(String formId) {
        return new BillParam(new BillParam.OverallParam(Integer.getInteger("list.maxReturnData", 100000)));
    }
}
