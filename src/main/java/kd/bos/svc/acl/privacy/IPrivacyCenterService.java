package kd.bos.svc.acl.privacy;

/**
 * 隐私中心服务: the pluggable privacy service that AclAdapter hands out.
 */
public interface IPrivacyCenterService {
}
