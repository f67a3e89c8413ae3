/*
 * Static wrappers that hand signature verification and signing-scheme lookup to SignService, plus
 * a single-id lookup built on the batch call.
 */
package kd.bos.servicehelper.ca;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.ca.SignService;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
@KSObject
public class SignServiceHelper {
    
    public static Map<Object, VerifySignInfo> verifySignByIds(String formId, List<Object> ids) {
        return SignService.verifySignByIds(formId, ids);
    }
    
    public static VerifySignInfo verifySignById(String formId, Object id) {
        // Wraps the single id in a one-element list so the batch verification call can be reused.
        List<Object>  ids = new ArrayList<Object>();
        ids.add(id);
        Map<Object, VerifySignInfo> verifyInfos =  SignService.verifySignByIds(formId, ids);
        Object firstKey = null;
        // An empty result returns null; otherwise the first key's type decides the lookup, e.g. id
        // "1001" against Long keys becomes 1001L, while a non-numeric id there throws
        // NumberFormatException.
        if((firstKey = verifyInfos.keySet().stream().findFirst().orElse(null)) != null ) {
            // look the id up with the same key type the result map uses
            if(firstKey instanceof Long ) {
                return  verifyInfos.get(Long.parseLong(id.toString()));
            }else {
                return   verifyInfos.get(String.valueOf(id));
            }
        }
        return null;
    }
    
    public static SignScheme getSignSCheme(String orgId, String formId) {
        return SignService.getSignScheme(orgId, formId);
    }

}
