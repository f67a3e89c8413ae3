package kd.bos.print.core.model.widget;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.model.widget.context.WidgetExecuteContext;
import kd.bos.print.core.model.widget.runner.IRunner;
import kd.bos.print.core.model.widget.runner.RunnerFactory;

/**
 * Base of every print widget. A widget is a template object of the output model; runners copy it
 * for each output, so copies are deep: changing a copy never changes the widget it came from.
 * <p>
 * The rectangle is in lom (0.1 mm), relative to the page body or to the holding cell.
 */
public abstract class AbstractPrintWidget implements IPrintWidget, Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    // 控件标识
    private String key;
    // 控件类型，如 Text、Picture、Barcode、DataGrid、LayoutGrid、RichText、Header、Footer
    private String type;
    // 输出页码
    private int pageIndex;
    private Rectangle rectangle = new Rectangle();
    private PrintAtPage printAtPage = PrintAtPage.Normal;
    private boolean hide;
    private boolean printable = true;
    private Style style;
    // 插件等设置的样式属性，键见 StyleKey
    private Map<String, Object> properties = new LinkedHashMap<>();
    // 输出值
    private Field outputValue;
    // 运行期上下文
    private WidgetExecuteContext context;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public Rectangle getRectangle() {
        return rectangle;
    }

    @Override
    public void setRectangle(Rectangle rectangle) {
        this.rectangle = rectangle;
    }

    public PrintAtPage getPrintAtPage() {
        return printAtPage;
    }

    public void setPrintAtPage(PrintAtPage printAtPage) {
        this.printAtPage = printAtPage;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setPrintable(boolean printable) {
        this.printable = printable;
    }

    /**
     * The widget's own style; may be null. {@link StyleAccess#getStyle} never gives null.
     */
    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /**
     * Stores a style property (see {@link StyleKey}) and applies it to the current style at once.
     */
    public void setProperty(String name, Object value) {
        properties.put(name, value);
        this.style = StyleAccess.applyProperty(this.style, name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /**
     * The properties set so far, in the order set; read only.
     */
    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public Field getOutputValue() {
        return outputValue;
    }

    public void setOutputValue(Field outputValue) {
        this.outputValue = outputValue;
    }

    /**
     * The run-time context, created on first use.
     */
    public WidgetExecuteContext getContext() {
        if (context == null) {
            context = createContext();
        }
        return context;
    }

    public void setContext(WidgetExecuteContext context) {
        this.context = context;
    }

    /**
     * The context a new widget of this kind starts with.
     */
    protected WidgetExecuteContext createContext() {
        return new WidgetExecuteContext();
    }

    public int getMaxHeightToAdjust() {
        return getContext().getMaxHeightToAdjust();
    }

    @Override
    public void setMaxHeightToAdjust(int maxHeightToAdjust) {
        getContext().setMaxHeightToAdjust(maxHeightToAdjust);
    }

    /**
     * True for a widget laid out on the page itself; false for one placed inside a container,
     * whose output goes into the container.
     */
    public boolean isCanvasWidget() {
        return printAtPage != PrintAtPage.InContainer;
    }

    @Override
    public IRunner getRunner() {
        return RunnerFactory.getRunner(this);
    }

    /**
     * A deep copy: rectangle, properties and context are the copy's own. The style and the output
     * value are shared, as they are replaced, not changed, when a widget is output. Subclasses
     * copy their own collections on top of this.
     */
    @Override
    public AbstractPrintWidget copy() {
        AbstractPrintWidget copy;
        try {
            copy = (AbstractPrintWidget) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.rectangle = rectangle == null ? null : new Rectangle(rectangle);
        copy.properties = new LinkedHashMap<>(properties);
        copy.context = context == null ? null : context.copy();
        return copy;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key + "]";
    }
}
