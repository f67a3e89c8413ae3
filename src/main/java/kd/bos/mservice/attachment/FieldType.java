/*
 * Maps each of four control types to a fixed lowercase code; note that AttachmentEdit stores
 * attachmentfield, not its own name.
 */
package kd.bos.mservice.attachment;

/**
 * 文件所在的控件类型；value 存入单据文件关系表（bos_bill_file_mapping.fieldtype）。
 */
public enum FieldType {
    AttachmentPanel("attachmentpanel"),
    AttachmentEdit("attachmentfield"),
    PictureEdit("picturefield"),
    ImageList("imagelist");

    private final String value;

    FieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
