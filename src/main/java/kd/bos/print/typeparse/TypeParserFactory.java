/*
 * Maps a parser code to a parser built over the main entity and the fetch fields, together with
 * the property class that parser looks for.
 */
package kd.bos.print.typeparse;

import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.PrintCountProp;

/**
 * 数据类型解析器工厂。
 */
public class TypeParserFactory {

    /**
     * 枚举（下拉列表）：值翻译成名称
     */
    public static final int ENUM = 1;

    /**
     * 打印次数
     */
    public static final int PRINT_COUNT = 4;

    private TypeParserFactory() {
    }

    /**
     * 取解析器。
     *
     * @param type           解析类型：1 枚举，4 打印次数
     * @param useFields      取数字段
     * @param mainEntityType 取数的主实体
     * @return 解析器
     */
    public static AbstractTypeParser getTypeParser(int type, Set<String> useFields, MainEntityType mainEntityType) {
        // Code 1 selects combo properties and code 4 selects print count properties; any other
        // code throws IllegalArgumentException rather than returning null.
        switch (type) {
            case ENUM:
                return new EnumTypeParser(mainEntityType, useFields, ComboProp.class);
            case PRINT_COUNT:
                return new PrintCountTypeParser(mainEntityType, useFields, PrintCountProp.class);
            default:
                throw new IllegalArgumentException("unknown type parser " + type);
        }
    }
}
