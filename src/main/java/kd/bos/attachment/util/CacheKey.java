/*
 * Holds the five parts of an attachment cache key, all set once in the constructor; toString
 * renders them as one bracketed text.
 */
package kd.bos.attachment.util;

/**
 * 附件字段在视图状态中的缓存键：父行、当前行、字段、页面和缓存类型。它的 JSON 文本就是键，
 * 所以各分录行的同一字段各有自己的键。
 */
public class CacheKey {

    private final int parentRowIndex;
    private final int currRowIndex;
    private final String fieldKey;
    private final String pageId;
    private final String type;

    public CacheKey(int parentRowIndex, int currRowIndex, String fieldKey, String pageId, String type) {
        this.parentRowIndex = parentRowIndex;
        this.currRowIndex = currRowIndex;
        this.fieldKey = fieldKey;
        this.pageId = pageId;
        this.type = type;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public int getCurrRowIndex() {
        return currRowIndex;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getPageId() {
        return pageId;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Every field appears in the text, so two keys that differ in any part, such as the
        // current row index, render differently.
        return "CacheKey [parentRowIndex=" + parentRowIndex + ", currRowIndex=" + currRowIndex + ", fieldKey="
                + fieldKey + ", pageid=" + pageId + ", type=" + type + "]";
    }
}
