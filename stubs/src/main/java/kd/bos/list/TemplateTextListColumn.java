package kd.bos.list;

/**
 * Host stand-in: a list column whose text is built from a template over other fields.
 */
public class TemplateTextListColumn extends ListColumn {

    private String template;

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
