package kd.bos.service.attachment.extend.permission;

/** Host stand-in: the kind of file a download asks for. */
public enum FileTypeEnum {
    /** a file of the temp-file cache */
    TEMPFILE,
    /** a file of the attachment file service */
    ATTACHMENT
}
