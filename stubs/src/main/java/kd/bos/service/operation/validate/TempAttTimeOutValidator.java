package kd.bos.service.operation.validate;

/**
 * Host stand-in: the save validator that refuses a bill whose page still holds attachment-field
 * uploads that have timed out (AttachmentFieldServiceHelper.getTimeOutAttList). The host's save
 * runs no validators, so only the validator object is made here.
 */
public class TempAttTimeOutValidator {
}
