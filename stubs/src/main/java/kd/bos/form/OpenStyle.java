package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: how a form is opened (show type and client parameters of the opening style).
 */
public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;

    private Map<String, String> custParam = new HashMap<>();

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public Map<String, String> getCustParam() {
        return custParam;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam = custParam;
    }

    @Override
    public String toString() {
        return showType + (custParam.isEmpty() ? "" : " " + custParam);
    }
}
