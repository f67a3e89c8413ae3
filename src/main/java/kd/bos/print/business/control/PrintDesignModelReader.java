/*
 * Reads /PrintDesignModel.xml from the classpath into a map keyed by the names of the root's child
 * elements. A child with a Reader attribute is handed to the reader registered under that value;
 * every other child goes through the inherited element conversion.
 */
package kd.bos.print.business.control;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 数据源为：<code>"/PrintDesignModel.xml"</code>
 * 
 * <pre>
 *   根元素下的子元素设置了Reader属性时，由readerMap中以该值注册的读取器解析；
 *   未设置Reader属性时，按普通元素转换。
 * </pre>
 */
public class PrintDesignModelReader extends BaseModelReader {

	/**
	 * Static registry filled once at class load; the same reader instances are reused by every
	 * read.
	 */
	private static Map<String, BaseModelReader> readerMap = new HashMap<>();

	static {
		// 注册时，key与Reader属性值一致
		readerMap.put("PrintControlReader", new PrintControlReader());
		readerMap.put("TabLayoutReader", new TabLayoutReader());
	}

	public Map read() throws Exception {
		return read("/PrintDesignModel.xml");
	}

	// 读取模型
	private Map read(String path) throws Exception {
		Map meta = new HashMap<>();
		InputStream inputStream = this.getClass().getResourceAsStream(path);
		try (inputStream) {
			Document document = this.getDocument(inputStream);
			Element rootElement = document.getRootElement();
			Iterator<Element> iterator = rootElement.elementIterator();
			while (iterator.hasNext()) {
				Element element = iterator.next();
				String readerKey = element.attributeValue("Reader");
				// A missing or blank Reader attribute means the element is converted as ordinary
				// data.
				if(StringUtils.isNotBlank(readerKey)) {
					BaseModelReader reader = readerMap.get(readerKey);
					Object readObj = reader.read(element);
					// Keyed by element name, so when two children share a name the later one
					// replaces the earlier.
					meta.put(element.getName(), readObj);
				}else {
					meta.put(element.getName(), this.elementToObject(element));
				}
			}
		}
		return meta;
	}
}
