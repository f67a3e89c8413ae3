/*
 * Registers a bill type, fills one bill, runs the enum parser over it and checks the results. The
 * header has a multi-select combo "sizes" and a text field "code", and an entry row has a single
 * combo "color". Combo values must become their item names, while the text field keeps its value.
 * The parser comes from the factory and then gets scanTypeFields and processTypeField in that
 * order, with the same field set passed to the factory and to processing.
 */
package kd.bos.print.typeparse;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Combo values of the data to print become their captions (EnumTypeParser started by its factory
 * as the old data provider starts it).
 */
public class EnumTypeParserTest {

    @Test
    public void comboValuesOfHeaderAndEntryRowsBecomeCaptions() {
        // The type must be registered before getDataEntityType looks it up by its id
        // "demo_oldenum".
        EntityMetadataCache.register(JSON.parseArray("[{\"id\": \"demo_oldenum\", \"type\": \"bill\","
                + " \"table\": \"t_demo_oldenum\", \"fields\": [{\"key\": \"sizes\", \"type\": \"mulcombo\", \"items\": ["
                + "{\"value\": \"S\", \"name\": \"小\"}, {\"value\": \"M\", \"name\": \"中\"}, {\"value\": \"L\", \"name\": \"大\"}]},"
                + " {\"key\": \"code\", \"type\": \"text\"}], \"entries\": [{\"key\": \"entryentity\","
                + " \"table\": \"t_demo_oldenumentry\", \"fields\": [{\"key\": \"color\", \"type\": \"combo\", \"items\": ["
                + "{\"value\": \"R\", \"name\": \"红\"}, {\"value\": \"G\", \"name\": \"绿\"}]}]}]}]"));
        MainEntityType type = EntityMetadataCache.getDataEntityType("demo_oldenum");
        DynamicObject bill = new DynamicObject(type);
        // The values are stored out of item order ("L" before "S"), yet the expected result "小,大"
        // follows the item order S, M, L.
        bill.set("sizes", "L,S");
        // "L" is also an item value of "sizes", but "code" is a text field, so it must come
        // through unchanged.
        bill.set("code", "L");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // "X" matches no item of "color", so its row checks what happens to an unknown value.
        for (String color : Arrays.asList("G", "R", "X")) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("color", color);
            rows.add(row);
        }
        // An entry field is named with its entry key as a prefix, as in "entryentity.color".
        Set<String> fields = new HashSet<>(Arrays.asList("sizes", "code", "entryentity.color"));

        AbstractTypeParser parser = TypeParserFactory.getTypeParser(TypeParserFactory.ENUM, fields, type);
        parser.scanTypeFields();
        parser.processTypeField(Collections.singletonList(bill), fields);

        // several values: their captions in the order of the items
        assertEquals("小,大", bill.getString("sizes"));
        assertEquals("L", bill.getString("code"));
        assertEquals("绿", rows.get(0).getString("color"));
        assertEquals("红", rows.get(1).getString("color"));
        // A value with no matching item becomes the empty string.
        assertEquals("", rows.get(2).getString("color"));
    }
}
