package kd.bos.entity.ca;

/** Host stand-in: the signature scheme an organisation uses for a form. */
public class SignScheme {

    private String orgId;
    private String formId;
    private String number;
    private String algorithm;

    public SignScheme(String orgId, String formId, String number, String algorithm) {
        this.orgId = orgId;
        this.formId = formId;
        this.number = number;
        this.algorithm = algorithm;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getFormId() {
        return formId;
    }

    public String getNumber() {
        return number;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
