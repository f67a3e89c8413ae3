/*
 * Checks print-template numbers. validate tests format and length and returns a pass flag with a
 * message, while the isNumberExist overloads ask whether a bos_print_meta record already has a
 * given number.
 */
package kd.bos.print.business.designer.plugin;

import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.servicehelper.QueryServiceHelper;

public class NumberCheckUtils {
	/**
	 * \w matches ASCII letters of either case, digits and underscore, so "tpl_01" passes and
	 * "tpl-01" fails.
	 */
	private static final String regex = "^\\w+$";
	private static final String tipOne = ResManager.loadKDString("编码必须由小写字母、数字或下划线组成。","NumberCheckUtils_1","bos-print-business");
	private static final String tipTwo = ResManager.loadKDString("编码长度不能超过50个字符。","NumberCheckUtils_2","bos-print-business");

	/**
	 * Blank numbers and pattern failures return tipOne, and only a length over 50 returns tipTwo;
	 * a valid number also comes back with tipOne, so callers must read item1 first. For example, a
	 * 51-letter number passes the pattern but fails on length.
	 */
	public static Tuple<Boolean, String> validate(String number) {
		String message = tipOne ;
		boolean valid = true;
		if(StringUtils.isNotBlank(number)){
			if(!Pattern.matches(regex,number)){
				valid = false;
			}else if(number.length() > 50){
				message = tipTwo;
				valid = false;
			}
		}else{
			valid =false;
		}
		return new Tuple<>(valid, message);
	}

	public static boolean isNumberExist(String tplKey){
		QFilter filter = new QFilter("number","=", tplKey);
		return QueryServiceHelper.exists("bos_print_meta", new QFilter[]{filter});
	}

	@Deprecated
	public static void isNumberExist(Map<String, Object> content, PrintMetadata printMetadata) {
		Object oldKey = content.get("key");
		String newKey = printMetadata.getKey();
		if(oldKey != null && !newKey.equals(oldKey)){
			QFilter filter = new QFilter("number","=", newKey);
			if(QueryServiceHelper.exists("bos_print_meta", new QFilter[]{filter})){
				throw new KDBizException(ResManager.loadKDString("模板编码已存在，请重新输入。","NumberCheckUtils_3","bos-print-business"));
			}
		}
	}
}
