package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.Plugin;

/**
 * Host stand-in: the root of an old-format print template (the page): paper name and direction,
 * page size and margins (texts such as "210mm"), the template's plug-ins, its integration format
 * and its referenced or custom data sources (JSON texts).
 */
public class PrintFormAp {

    private String id;

    private String key;

    private LocaleString name;

    private String paper;

    private String paperDirection;

    private LocaleString width;

    private LocaleString height;

    private LocaleString marginTop;

    private LocaleString marginBottom;

    private LocaleString marginLeft;

    private LocaleString marginRight;

    private List<Plugin> plugins = new ArrayList<>();

    private String inteFormat;

    private String customDataSource;

    private String refQueryDataSource;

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

    public String getPaper() {
        return paper;
    }

    public void setPaper(String paper) {
        this.paper = paper;
    }

    public String getPaperDirection() {
        return paperDirection;
    }

    public void setPaperDirection(String paperDirection) {
        this.paperDirection = paperDirection;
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

    public LocaleString getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(LocaleString marginTop) {
        this.marginTop = marginTop;
    }

    public LocaleString getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(LocaleString marginBottom) {
        this.marginBottom = marginBottom;
    }

    public LocaleString getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(LocaleString marginLeft) {
        this.marginLeft = marginLeft;
    }

    public LocaleString getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(LocaleString marginRight) {
        this.marginRight = marginRight;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<Plugin> plugins) {
        this.plugins = plugins == null ? new ArrayList<>() : plugins;
    }

    public String getInteFormat() {
        return inteFormat;
    }

    public void setInteFormat(String inteFormat) {
        this.inteFormat = inteFormat;
    }

    public String getCustomDataSource() {
        return customDataSource;
    }

    public void setCustomDataSource(String customDataSource) {
        this.customDataSource = customDataSource;
    }

    public String getRefQueryDataSource() {
        return refQueryDataSource;
    }

    public void setRefQueryDataSource(String refQueryDataSource) {
        this.refQueryDataSource = refQueryDataSource;
    }

    @Override
    public String toString() {
        return key == null ? String.valueOf(id) : key;
    }
}
