/*
 * Prints a time-of-day property stored as seconds. The value becomes an hh:mm:ss TextField whose
 * display value is that text passed through the current user's time format. Zero, negative or null
 * seconds produce empty strings for both.
 */
package kd.bos.print.service.dataprovider.convert;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.inte.api.IInteService;
import kd.bos.print.core.ctrl.common.digitalstyle.FormatResult;
import kd.bos.print.core.ctrl.common.digitalstyle.Formats;
import com.dornemex.bos.ctrl.common.variant.Variant;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.service.dataprovider.PropertyObject;
import kd.bos.service.ServiceFactory;

/**
 * 时间属性转换器
 */
public class TimePropConvert extends BaseConvert{

    @Override
    public Field convertToField(PropertyObject propObject) {
        Object value = propObject.getValue();

        // Both calls cast the value to Integer, so the stored time must be an Integer count of
        // seconds.
        Field field = new TextField(getTime((Integer) value));
        field.setDisplayVal(formatTime((Integer) value));
        return field;
    }

    /**
     * 秒->时分秒
     * @param time
     * @return
     */
    private String getTime(Integer time) {
        // For example, 3725 gives hour 1, remainder 125, minutes 2 and seconds 5, so "01:02:05";
        // hours are not capped at 24, so 90000 gives "25:00:00".
        if(time != null && time > 0){
            Integer hour = time/3600;
            time = time%3600;
            Integer minutes = time/60;
            Integer second = time%60;
            return (hour < 10 ? "0" : "") + hour + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (second < 10 ? "0" : "") + second;
        }
        return "";
    }

    /**
     * 获取时间显示值
     */
    private String formatTime(Integer time) {
        if(time != null && time > 0){
            String result = getTime(time);
            // The user's time format is fetched from the internationalisation service on every
            // call, and the pattern under the key timeFormat is applied to the hh:mm:ss string.
            IInteService inteService = ServiceFactory.getService(IInteService.class);
            Long userId = RequestContext.get().getCurrUserId();
            Map<String, String> timeFormat = inteService.getTimeFormat(userId);
            FormatResult r =
                    Formats.getFormat(timeFormat.get("timeFormat"))
                            .format(new Variant(result));
            result = new TextField(r.toString()).getValue();
            return result;
        }
        return "";
    }
}
