package kd.bos;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * 文档sdk模块
 */
@SdkModule(cloud = "bos", app = "sys", name = "kd.bos.svc.attachment", desc = "bos-attachment sdk 文档模块")
public class AttachmentSdkModule implements Module {

}
