/*
 * Formats date properties as text using the current user's date and time formats. A Timestamp
 * value stays a DateTimeField with the formatted text as its display value; any other value
 * becomes a TextField of the formatted text.
 */
package kd.bos.print.service.dataprovider.convert;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.inte.api.IInteService;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.service.dataprovider.PropertyObject;
import kd.bos.service.InteTimeZone;
import kd.bos.service.ServiceFactory;

public class DateTimePropConvert extends BaseConvert {

	@Override
	public Field convertToField(PropertyObject propObject){
		Object value = propObject.getValue();
		String format = formatDate(propObject);
		Field field;
		if (value instanceof Timestamp) {
			field = new DateTimeField((Timestamp)value);
			field.setDisplayVal(format);
		}else {
			field = new TextField(format);
		}
		
		return field;
	}
	
	/**
	 * Returns "" for a null value. A DateProp is formatted as date only, and creation or
	 * modification dates as date plus time in the system time zone. Any other property is treated
	 * as a DateTimeProp and gets the time only when its region type is 2. For example,
	 * "yyyy-MM-dd" plus "HH:mm:ss" gives the pattern "yyyy-MM-dd HH:mm:ss".
	 */
	private String formatDate(PropertyObject propObject){
		
		String timeFormatKey = "timeFormat";
		
    	String result = "";
		Object oldDate = propObject.getValue();
    	IDataEntityProperty prop = propObject.getProperty();
		if (oldDate == null) {
			return result;
		}

		//数据源信息：用户id，日期属性格式，日期
		IInteService inteService = ServiceFactory.getService(IInteService.class);
		Long userId = RequestContext.get().getCurrUserId();
		String dateFormat = inteService.getDateFormat(userId);
		// The time pattern is read from the "timeFormat" entry of this map.
		Map<String,String> timeFormat = inteService.getTimeFormat(userId);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		//有日期控件和日期时间控件/创建时间修改时间
		if (prop instanceof DateProp) {
			result = sdf.format((Date) oldDate);
		} else if((prop instanceof CreateDateProp) || (prop instanceof ModifyDateProp)){
			sdf = new SimpleDateFormat(dateFormat +" "+timeFormat.get(timeFormatKey));
			InteTimeZone sysTz = InteTimeZone.getSysTimeZone();
			result = sysTz.format((Date) oldDate, sdf);
		}else {
			DateTimeProp dProp = (DateTimeProp) prop;
			if(dProp.getRegionType() == 2) {
				sdf = new SimpleDateFormat(dateFormat +" "+timeFormat.get(timeFormatKey));
			}
			result = sdf.format((Date) oldDate);
		}
		
		return result;
	}
}
