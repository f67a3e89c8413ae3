/**
 * Marks the kd.bos.servicehelper package as an SDK package belonging to the OldPrintModule module.
 */
@SdkPackage(module = OldPrintModule.class)
package kd.bos.servicehelper;

import kd.bos.print.OldPrintModule;
import kd.sdk.annotation.SdkPackage;
