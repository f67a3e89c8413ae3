/**
 * Registers kd.bos.entity as an SDK package under OldPrintModule.
 */
@SdkPackage(module = OldPrintModule.class)
package kd.bos.entity;

import kd.bos.print.OldPrintModule;
import kd.sdk.annotation.SdkPackage;
