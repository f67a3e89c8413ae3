package kd.bos.entity.param;

/**
 * Host stand-in: the parameters of a bill form; here only its overall (list) parameters.
 */
public class BillParam {

    private final OverallParam overallParam;

    public BillParam(OverallParam overallParam) {
        this.overallParam = overallParam;
    }

    public OverallParam getOverallParam() {
        return overallParam;
    }

    /** Host stand-in: the overall parameters; the most rows a list query returns. */
    public static class OverallParam {

        private final int maxReturnData;

        public OverallParam(int maxReturnData) {
            this.maxReturnData = maxReturnData;
        }

        public int getMaxReturnData() {
            return maxReturnData;
        }
    }
}
