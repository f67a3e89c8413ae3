/*
 * Loads svc_acl.properties from the classpath once, when the class initializes, and serves string
 * lookups from it.
 */
package kd.bos.svc.acl.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * Description: 对svc_acl配置文件的加载工具类
 */
public class ConfigPropUtil {

	private static Properties properties;

	static {
		// If loading fails, the exception escapes class initialization, so this class cannot be
		// used at all.
		loadProperty();
	}

	public static String getProperty(String key) {
		// A missing key yields an empty string.
		return getProperty(key, "");
	}

	public static String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * 从classpath加载svc_acl.properties配置文件
	 */
	private static void loadProperty() {
		if (properties == null) {
			// A missing resource gives a null stream, so load fails and the failure is rethrown
			// below.
			try (InputStream in = ConfigPropUtil.class.getResourceAsStream("/svc_acl.properties")) {
				properties = new Properties();
				properties.load(in);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("示例厂商服务配置文件初始化失败：" + e.getMessage());
			}
		}
	}
}
