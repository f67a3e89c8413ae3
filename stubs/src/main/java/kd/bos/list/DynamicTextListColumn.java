package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: a list column whose text is formatted from several list fields.
 */
public class DynamicTextListColumn extends ListColumn {

    private List<ListFieldMeta> listFieldMetas = new ArrayList<>();

    private String formatExpression;

    public List<ListFieldMeta> getListFieldMetas() {
        return listFieldMetas;
    }

    public void setListFieldMetas(List<ListFieldMeta> listFieldMetas) {
        this.listFieldMetas = listFieldMetas;
    }

    /** The text pattern, with the fields' keys in braces. */
    public String getFormatExpression() {
        return formatExpression;
    }

    public void setFormatExpression(String formatExpression) {
        this.formatExpression = formatExpression;
    }
}
