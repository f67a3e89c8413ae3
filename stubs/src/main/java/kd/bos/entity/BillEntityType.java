package kd.bos.entity;

/**
 * Host stand-in: the type of a bill form.
 */
public class BillEntityType extends MainEntityType {

    /** The key of the bill number field (definition key "billNo", default "billno" when there is one). */
    private String billNo;

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
