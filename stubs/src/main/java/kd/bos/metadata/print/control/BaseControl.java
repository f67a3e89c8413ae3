package kd.bos.metadata.print.control;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Host stand-in: a control of an old-format print template. It sits in its parent (the page, a
 * grid, a row or a cell) at position x, y with a width and height (texts such as "12mm"), or at
 * an index (columns, rows, cells). A bound control takes its value from the field bindField of
 * the data source dataSource (a data source key, or JSON {"key": .., "type": 1 main, 2 entry, 3
 * sub-entry, 9 referenced}); bindType "field" binds a field, "text" prints bindText. Style:
 * font name and size (pt), bold, italic, underline, wrap, shrink, alignments (left, center,
 * right; top, middle, bottom), colours "#RRGGBB", and a border around it.
 *
 * @param <T> the type of the control's children, for containers
 */
public class BaseControl<T> {

    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private int index;
    private LocaleString x;
    private LocaleString y;
    private LocaleString width;
    private LocaleString height;
    private String dataSource;
    private String bindType;
    private String bindField;
    private LocaleString bindText;
    private String format;
    private String fontName;
    private int fontSize;
    private boolean bold;
    private boolean italic;
    private boolean underLine;
    private boolean wrapText;
    private boolean shrink;
    private String horAlignment;
    private String verAlignment;
    private String backColor;
    private String foreColor;
    private boolean border;
    private String script;
    private String preScript;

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

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public LocaleString getX() {
        return x;
    }

    public void setX(LocaleString x) {
        this.x = x;
    }

    public LocaleString getY() {
        return y;
    }

    public void setY(LocaleString y) {
        this.y = y;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getBindType() {
        return bindType;
    }

    public void setBindType(String bindType) {
        this.bindType = bindType;
    }

    public String getBindField() {
        return bindField;
    }

    public void setBindField(String bindField) {
        this.bindField = bindField;
    }

    public LocaleString getBindText() {
        return bindText;
    }

    public void setBindText(LocaleString bindText) {
        this.bindText = bindText;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isUnderLine() {
        return underLine;
    }

    public void setUnderLine(boolean underLine) {
        this.underLine = underLine;
    }

    public boolean isWrapText() {
        return wrapText;
    }

    public void setWrapText(boolean wrapText) {
        this.wrapText = wrapText;
    }

    public boolean isShrink() {
        return shrink;
    }

    public void setShrink(boolean shrink) {
        this.shrink = shrink;
    }

    public String getHorAlignment() {
        return horAlignment;
    }

    public void setHorAlignment(String horAlignment) {
        this.horAlignment = horAlignment;
    }

    public String getVerAlignment() {
        return verAlignment;
    }

    public void setVerAlignment(String verAlignment) {
        this.verAlignment = verAlignment;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public boolean isBorder() {
        return border;
    }

    public void setBorder(boolean border) {
        this.border = border;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getPreScript() {
        return preScript;
    }

    public void setPreScript(String preScript) {
        this.preScript = preScript;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + (key == null ? id : key) + ")";
    }
}
