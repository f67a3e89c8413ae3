/*
 * Turns designer model XML, parsed with dom4j, into plain maps, lists, strings, booleans and
 * fastjson values. elementToObject recurses over the tree, using elementAttributeToObj for
 * attributes and getElementData for text-only leaves, and gathers repeated child names into a
 * private list type. read is the hook subclasses override for elements that need another shape.
 * Common property groups come from one classpath document, loaded lazily once and shared by all
 * instances through a volatile static field.
 */
package kd.bos.print.business.control;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 设计器模型 XML 的读取基类。
 *
 * <pre>
 *   元素的属性读为 Map（"true"/"false" 读为布尔值，JSON 读为 JSON 对象或数组）；
 *   只有文本的元素读为其文本，文本为 JSON（以 { 或 [ 开头）时读为 JSON 对象或数组；
 *   有属性或子元素的元素读为 Map：属性，加上以子元素名为键的子元素数据（同名子元素为列表）。
 *   公共属性在 "/control/CommonProperty.xml" 中，根元素下每个子元素（以 Id 区分）是一组公共属性。
 * </pre>
 */
public class BaseModelReader {

    /**
     * The leading slash makes getResourceAsStream resolve this from the classpath root rather than
     * relative to the package.
     */
    private static final String COMMON_PROPERTY_PATH = "/control/CommonProperty.xml";

    // 公共属性文档，读一次
    private static volatile Document commonPropDocument;

    /**
     * 读取元素，未注册专门读取器的元素按普通元素转换。
     */
    protected Object read(Element element) throws Exception {
        return elementToObject(element);
    }

    protected Document getDocument(InputStream in) throws DocumentException {
        // A missing resource reaches here as null from getResourceAsStream and becomes a checked
        // DocumentException.
        if (in == null) {
            throw new DocumentException("model resource not found");
        }
        SAXReader reader = new SAXReader();
        try {
            // With this feature on, any document containing a DOCTYPE declaration fails to parse.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (org.xml.sax.SAXException e) {
            // 解析器不支持该特性时按默认方式读取
        }
        // The stream is decoded as UTF-8 whatever the platform default is.
        reader.setEncoding("UTF-8");
        return reader.read(in);
    }

    /**
     * 元素的属性。
     */
    protected Map<String, Object> elementAttributeToObj(Element element) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Attributes keep document order because the map is a LinkedHashMap.
        for (Iterator<Attribute> it = element.attributeIterator(); it.hasNext();) {
            Attribute attribute = it.next();
            map.put(attribute.getName(), toValue(attribute.getValue()));
        }
        return map;
    }

    /**
     * 元素的数据：只有文本的元素为其文本（或 JSON），否则为属性及子元素组成的 Map。
     */
    @SuppressWarnings("unchecked")
    protected <T> T elementToObject(Element element) {
        Map<String, Object> map = elementAttributeToObj(element);
        List<Element> children = element.elements();
        // An element with no attributes and no children reduces to its text, so <Name>abc</Name>
        // yields "abc"; text inside an element that also has attributes or children is dropped.
        if (map.isEmpty() && children.isEmpty()) {
            return (T) getElementData(element);
        }
        for (Element child : children) {
            Object value = elementToObject(child);
            String name = child.getName();
            // A second child with the same name turns the entry into a SameNameList holding both,
            // and later ones are appended, so three <Item> children give Item -> [first, second,
            // third]; a child named like an attribute merges with it the same way.
            if (map.containsKey(name)) {
                Object exists = map.get(name);
                List<Object> list;
                // Testing for SameNameList rather than List stops a first value that is itself a
                // JSON array from absorbing its siblings as elements.
                if (exists instanceof SameNameList) {
                    list = (List<Object>) exists;
                } else {
                    list = new SameNameList();
                    list.add(exists);
                    map.put(name, list);
                }
                list.add(value);
            } else {
                map.put(name, value);
            }
        }
        return (T) map;
    }

    /**
     * 元素的内容：有子元素时为各子元素数据的列表，否则为文本（JSON 文本读为 JSON 对象或数组）。
     */
    protected Object getElementData(Element element) {
        List<Element> children = element.elements();
        if (!children.isEmpty()) {
            List<Object> list = new ArrayList<>(children.size());
            for (Element child : children) {
                list.add(elementToObject(child));
            }
            return list;
        }
        // Text is trimmed, and only text starting with { or [ is parsed; malformed JSON here makes
        // JSON.parse throw, unlike attribute values, which fall back to the raw string.
        String text = element.getTextTrim();
        if (text.startsWith("{") || text.startsWith("[")) {
            return JSON.parse(text);
        }
        return text;
    }

    /**
     * 公共属性：每次返回新的列表及新的属性 Map，调用方可直接修改。
     *
     * @param ref 公共属性组的 Id
     */
    protected List<Map> readCommonProp(String ref) throws Exception {
        Element root = getCommonPropDocument().getRootElement();
        for (Element group : root.elements()) {
            // A null ref never matches and ends in the exception below; the first group with a
            // matching Id wins.
            if (ref != null && ref.equals(group.attributeValue("Id"))) {
                List<Map> props = new ArrayList<>();
                for (Element propEl : group.elements()) {
                    // Each property is converted afresh from the cached document, which is why
                    // callers get independent maps.
                    props.add(elementToObject(propEl));
                }
                return props;
            }
        }
        throw new DocumentException("common property not found: " + ref);
    }

    private Document getCommonPropDocument() throws Exception {
        // Double-checked lazy load: the volatile field publishes the loaded document to other
        // threads, and the second check inside the lock keeps two threads from both reading the
        // resource.
        Document doc = commonPropDocument;
        if (doc == null) {
            synchronized (BaseModelReader.class) {
                doc = commonPropDocument;
                if (doc == null) {
                    try (InputStream in = BaseModelReader.class.getResourceAsStream(COMMON_PROPERTY_PATH)) {
                        // If the resource is missing or unreadable the exception leaves the field
                        // null, so a later call tries again.
                        doc = getDocument(in);
                    }
                    commonPropDocument = doc;
                }
            }
        }
        return doc;
    }

    private static Object toValue(String value) {
        String v = value.trim();
        // JSON detection uses the trimmed value, but a parse failure returns the original
        // untrimmed attribute text.
        if (v.startsWith("[") || v.startsWith("{")) {
            try {
                return JSON.parse(v);
            } catch (RuntimeException e) {
                return value;
            }
        }
        // Booleans match the exact untrimmed text only, so "True" or " true" stay strings.
        if ("true".equals(value)) {
            return Boolean.TRUE;
        }
        if ("false".equals(value)) {
            return Boolean.FALSE;
        }
        return value;
    }

    /**
     * 同名子元素收集成的列表（与文本中的 JSON 数组区分）。
     */
    private static class SameNameList extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
    }
}
