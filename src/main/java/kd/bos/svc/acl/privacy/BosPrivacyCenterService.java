package kd.bos.svc.acl.privacy;

/**
 * The platform's own privacy service, used when svc_acl.properties names no other.
 */
public class BosPrivacyCenterService implements IPrivacyCenterService {
}
