/*
 * Overrides read to give a list of tab maps instead of the generic nested structure: each tab
 * takes only its attributes, and its child elements are converted generically into an Items list.
 */
package kd.bos.print.business.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 读取设计器的页签布局：每个子元素是一个页签（属性 Id、Name 等），页签的子元素为其内容项，
 * 放在页签的 "Items" 中。
 */
public class TabLayoutReader extends BaseModelReader {

    @Override
    protected Object read(Element element) throws Exception {
        List<Map<String, Object>> tabs = new ArrayList<>();
        for (Element tabEl : element.elements()) {
            Map<String, Object> tab = elementAttributeToObj(tabEl);
            List<Object> items = new ArrayList<>();
            for (Element itemEl : tabEl.elements()) {
                items.add(elementToObject(itemEl));
            }
            // Put after the attributes, so it replaces any attribute named Items; text directly
            // inside a tab element is ignored.
            tab.put("Items", items);
            tabs.add(tab);
        }
        return tabs;
    }
}
