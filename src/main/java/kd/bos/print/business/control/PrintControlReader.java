/*
 * Turns the print control catalogue element into a list of category maps and loads each listed
 * control's definition from a classpath resource named after its Id. readControl builds each
 * control map from that resource. It adds the optional Default and Accept data and a Properties
 * list of groups. getInheritProperties expands InheritProperty nodes from shared property sets,
 * filters them by Remove or Use, and patches them with ModifyProperty entries. The tenant's
 * richtext_print setting decides which category shows the RichText control.
 */
package kd.bos.print.business.control;

import com.alibaba.fastjson.JSONArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

import org.dom4j.Document;
import org.dom4j.Element;

public class PrintControlReader extends BaseModelReader {

	@Override
	protected Object read(Element element) throws Exception {
		List categoryList = new ArrayList<>();
		Iterator<Element> iterator = element.elementIterator();
		// Read once per call, so every category is filtered against the same setting value.
		String enableRich = SystemPropertyUtils.getProptyByTenant("richtext_print", RequestContext.get().getTenantId());
		while (iterator.hasNext()) {

			Element categoryEl = iterator.next();

			Map category = elementAttributeToObj(categoryEl);
			categoryList.add(category);
			List<Element> controlEls = categoryEl.elements();
			List controls = new ArrayList<>(10);
			// The list is stored under the category element's name before it is filled; the
			// controls added below appear in the category map because the map holds this same
			// list.
			category.put(categoryEl.getName(), controls);

			for (Element controlEl : controlEls) {
				String controlName = controlEl.attributeValue("Id");
				// 特殊处理，RichText
				if ("RichText".equals(controlName) && ("HiddenControl".equals(category.get("Id")) && "true".equals(enableRich)
						|| ("CommonControl".equals(category.get("Id")) && !"true".equals(enableRich)))) {
					// With the flag "true", RichText is skipped under HiddenControl and kept under
					// CommonControl. With any other value it is skipped under CommonControl and
					// kept under HiddenControl, so a RichText listed in both categories is kept in
					// just one.
					continue;
				}
				controls.add(readControl(controlName));
			}

		}
		return categoryList;

	}

	private Map readControl(String key) throws Exception {
		// Example: Id "Text" resolves to /control/Text.xml, looked up from the classpath root
		// because the name starts with a slash.
		String name = "/control/" + key + ".xml";
		InputStream in = getClass().getResourceAsStream(name);
		// try-with-resources closes the stream once the control is built or an exception leaves
		// the block.
		try (in) {
			Document doc = getDocument(in);
			Element rootElement = doc.getRootElement();
			Map control = elementAttributeToObj(rootElement);

			// 扩展属性
			loadExtProp(control, rootElement);

			Element propertiesEl = rootElement.element("Properties");
			List properties = new ArrayList<>();
			control.put(propertiesEl.getName(), properties);
			Iterator<Element> groupIterator = propertiesEl.elementIterator();
			while (groupIterator.hasNext()) {
				Element groupEl = groupIterator.next();
				Map groupNode = elementAttributeToObj(groupEl);
				List<Element> elements = groupEl.elements();

				// 处理属性
				List propNodes = new ArrayList<>();
				for (Element groupChildEl : elements) {
					// Only the Nodes child is expanded into property entries; every other child of
					// a group is stored on the group map under its own element name.
					if ("Nodes".equals(groupChildEl.getName())) {
						Iterator<Element> iterator = groupChildEl.elementIterator();
						while (iterator.hasNext()) {
							Element propEl = iterator.next();
							if("InheritProperty".equals(propEl.getName())) {
								//继承属性
								propNodes.addAll(getInheritProperties(propEl));
							}else {
								propNodes.add(elementToObject(propEl));
							}
						}
					} else {
						groupNode.put(groupChildEl.getName(), getElementData(groupChildEl));
					}
				}
				// Set after the loop, so a group without a Nodes child still gets an empty list.
				groupNode.put("Nodes", propNodes);
				properties.add(groupNode);
			}
			return control;
		}

	}

	/**
	 * Each key is added only when its element exists, so an absent Default or Accept leaves no key
	 * at all.
	 */
	private void loadExtProp(Map control, Element rootElement) {
		Element elementDefault = rootElement.element("Default");
		if (elementDefault != null) {
			control.put("Default", getElementData(elementDefault));
		}
		Element elementAccept = rootElement.element("Accept");
		if (elementAccept != null) {
			control.put("Accept", getElementData(elementAccept));
		}
	}

	// 继承属性的处理
	private List<Map> getInheritProperties(Element propEl) throws Exception{
		//首先读取，公共属性
		String ref = propEl.attributeValue("Ref");
		List<Map> inheritProperties = readCommonProp(ref);
		
		//获取修改属性map，key为id
		List<Element> modifyList = propEl.elements("ModifyProperty");
		// Stays null when there are no ModifyProperty children, which turns off the patch step in
		// the loop below; entries are keyed by their Id value.
		Map<Object,Map> modifyMap = null;
		if(modifyList != null && modifyList.size() > 0) {
			modifyMap = new HashMap<>(4);
			for(Element element : modifyList) {
				Map map = elementToObject(element);
				modifyMap.put(map.get("Id"), map);
			}	
		}
		
		
		//获取移除属性，或者获取使用属性，二选一
		Element remove = propEl.element("Remove");
		Element use = propEl.element("Use");
		JSONArray removeProps = null;
		JSONArray useProps = null;
		// Remove takes precedence: when both elements are present, Use is ignored.
		if(remove != null) {
			removeProps = JSONArray.parseArray(remove.getText());
		}else if(use != null){
			useProps = JSONArray.parseArray(use.getText());
		}
		
		Iterator<Map> iterator = inheritProperties.iterator();
		while(iterator.hasNext()) {
			Map next = iterator.next();
			Object id = next.get("Id");
			//先处理，移除属性
			if(removeProps != null && removeProps.contains(id)) {
				iterator.remove();
				continue;
			}
			//处理使用属性
			if(useProps != null && !useProps.contains(id)) {
				iterator.remove();
				continue;
			}
			
			//处理修改属性
			if(modifyMap != null) {
				Map map = modifyMap.get(id);
				if(map != null) {
					// putAll overwrites matching keys of the inherited entry with the
					// ModifyProperty values and leaves its other keys unchanged.
					next.putAll(map);
				}
			}
		}
		return inheritProperties;
	}
	

}
