/*
 * Declares an empty Module implementation; its @SdkModule annotation supplies cloud, app, name and
 * description.
 */
package kd;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(
        cloud = "bos",
        app = "sys",
        name = "kd.bos.svc.bos-svc-metadata",
        desc = "bos-svc-metadata sdk 文档模块")
public class SvcMetadataSdkModule implements Module {
}
