/*
 * Builds the catalogue of functions offered in the print designer as two FunctionBuilder groups: a
 * "time" group with YEAR, MONTH and DAY, and a "set" group with sum, min, max, count, avg and if.
 * Each FunctionItem carries the function name, a short localized label, a signature with its
 * return type and a numbered help text, all loaded through ResManager under PROJECT_NAME. getFun
 * builds new lists on each call, so every caller gets its own list, with the time group first and
 * the set group second.
 */
package kd.bos.print.business.designer.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class InitFunctionUtil {
	
	/**
	 * Resource project passed to every ResManager lookup in getFun; the keys InitFunctionUtil_0 to
	 * InitFunctionUtil_28 are resolved within it.
	 */
	private static final String PROJECT_NAME ="bos-print-business";

    /**
     * Blocks instantiation, even through reflection, since every member is static.
     */
    private InitFunctionUtil(){
        throw new IllegalStateException("Utility class");
    }

    /**
     * Resource keys follow a fixed split: labels use _0 to _10 (the two group captions are _3 and
     * _10), signatures use _11 to _19 and help texts use _20 to _28. For example, YEAR uses _0,
     * _11 and _20, and if uses _9, _19 and _28, so a new function needs three unused keys.
     */
    public static List<FunctionBuilder> getFun(){
        // The capacity of 10 is only a starting size; the lists grow if more items are added.
        List<FunctionBuilder> ret = new ArrayList<>(10);

        List<FunctionItem> items=new ArrayList<>(10);
        //日期
        items.add(new FunctionItem("YEAR",ResManager.loadKDString("获取年份", "InitFunctionUtil_0",PROJECT_NAME),ResManager.loadKDString("YEAR(dateTime)\r\n返回值：int","InitFunctionUtil_11",PROJECT_NAME)
        , ResManager.loadKDString("1.函数描述：获取日期的年份\r\n2.函数格式：YEAR(dateTime)\r\n3.函数参数：dateTime 日期\r\n4.举例：YEAR('2018-08-08') 返回2018; YEAR(NOW()) 返回2019","InitFunctionUtil_20",PROJECT_NAME)));
        items.add(new FunctionItem("MONTH",ResManager.loadKDString("获取月份", "InitFunctionUtil_1", PROJECT_NAME),ResManager.loadKDString("MONTH(dateTime)\r\n返回值：int","InitFunctionUtil_12",PROJECT_NAME)
        , ResManager.loadKDString("1.函数描述：获取日期的月份\r\n2.函数格式：MONTH(dateTime)\r\n3.函数参数：dateTime 日期\r\n4.举例：MONTH('2018-08-09') 返回8; MONTH(NOW()) 返回10","InitFunctionUtil_21",PROJECT_NAME)));
        items.add(new FunctionItem("DAY",ResManager.loadKDString("获取日", "InitFunctionUtil_2", PROJECT_NAME),ResManager.loadKDString("DAY(dateTime)\r\n返回值：int","InitFunctionUtil_13",PROJECT_NAME)
        , ResManager.loadKDString("1.函数描述：获取日期的日\r\n2.函数格式：DAY(dateTime)\r\n3.函数参数：dateTime 日期\r\n4.举例：DAY('2018-08-09') 返回9; DAY(NOW()) 返回18","InitFunctionUtil_22",PROJECT_NAME)));
        // The first argument is the group key, "time" here and "set" for the second group.
        FunctionBuilder time=new FunctionBuilder("time",ResManager.loadKDString("时间函数", "InitFunctionUtil_3", PROJECT_NAME), items);

        // A new list is made instead of clearing the old one, so the list already handed to the
        // time group is left as it was.
        items=new ArrayList<>(10);
        items.add(new FunctionItem("sum",ResManager.loadKDString("合计", "InitFunctionUtil_4", PROJECT_NAME),ResManager.loadKDString("sum(number[])\r\n返回值：number","InitFunctionUtil_14",PROJECT_NAME)
        , ResManager.loadKDString("1.函数描述：合计传入的数值数组\r\n2.函数格式：sum(number[])\r\n3.函数参数：number[], 需合计的数值数组\r\n4.举例：sum(1,2) 返回 3","InitFunctionUtil_23",PROJECT_NAME)));
        items.add(new FunctionItem("min",ResManager.loadKDString("最小", "InitFunctionUtil_5", PROJECT_NAME),ResManager.loadKDString("min(number[])\r\n返回值：number","InitFunctionUtil_15",PROJECT_NAME)
        , ResManager.loadKDString("1.函数描述：从传入的数值数组中，取最小值返回\r\n2.函数格式：min(number[])\r\n3.函数参数：number[], 数值数组\r\n4.举例：min(1,2) 返回 1","InitFunctionUtil_24",PROJECT_NAME)));
        items.add(new FunctionItem("max",ResManager.loadKDString("最大", "InitFunctionUtil_6", PROJECT_NAME),ResManager.loadKDString("max(number[])\r\n返回值：number","InitFunctionUtil_16",PROJECT_NAME)
        , ResManager.loadKDString("1.函数描述：从传入的数值数组中，取最大值返回\r\n2.函数格式：max(number[])\r\n3.函数参数：number[], 数值数组\r\n4.举例：max(1,2) 返回2","InitFunctionUtil_25",PROJECT_NAME)));
        items.add(new FunctionItem("count",ResManager.loadKDString("计数", "InitFunctionUtil_7", PROJECT_NAME),ResManager.loadKDString("count(obj[])\r\n返回值：int","InitFunctionUtil_17",PROJECT_NAME)
        , ResManager.loadKDString("1.函数描述：对传入的数组计数\r\n2.函数格式：count(obj[])\r\n3.函数参数：obj[], 传入数组\r\n4.举例：count(1,2) 返回2; count() 返回0","InitFunctionUtil_26",PROJECT_NAME)));
        items.add(new FunctionItem("avg",ResManager.loadKDString("平均", "InitFunctionUtil_8", PROJECT_NAME),ResManager.loadKDString("avg(number[])\r\n返回值：number","InitFunctionUtil_18",PROJECT_NAME)
        , ResManager.loadKDString("1.函数描述：对传入的数值数组求和后取平均值\r\n2.函数格式：avg(number[])\r\n3.函数参数：number[], 数值数组\r\n4.举例：avg(1.0, 2.0) 返回1.5\r\n注意，返回值和传入的参数值类型有关，如avg(1, 2) 传入整数，返回结果也是整数1","InitFunctionUtil_27",PROJECT_NAME)));
        // Unlike the other set functions, if takes three separate arguments rather than an array,
        // and its signature declares an Object return.
        items.add(new FunctionItem("if",ResManager.loadKDString("按条件取数", "InitFunctionUtil_9", PROJECT_NAME),ResManager.loadKDString("if(condition, true_val, false_val)\r\n返回值：Object","InitFunctionUtil_19",PROJECT_NAME)
        , ResManager.loadKDString("1.函数描述：执行条件判断，根据条件判断结果分别输出不同的值\r\n2.函数格式：if(condition, true_val, false_val)\r\n3.函数参数：condition 条件表达式; true_val, 条件成立时返回的值; false_val 条件不成立时返回的值\r\n4.举例：if(a > b, a, b) 如果a大于b，返回a，否则返回b","InitFunctionUtil_28",PROJECT_NAME)));
        FunctionBuilder set =new FunctionBuilder("set",ResManager.loadKDString("集合函数", "InitFunctionUtil_10", PROJECT_NAME), items);


        // The order of adding fixes the order of groups in the result: time at index 0 and set at
        // index 1.
        ret.add(time);
        ret.add(set);

        return ret;
    }

}
