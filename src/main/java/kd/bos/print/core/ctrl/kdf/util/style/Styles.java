/*
 * Keeps immutable Style instances in a concurrent map keyed by StyleAttributes, so equal attribute
 * sets share one instance while it stays cached.
 */
package kd.bos.print.core.ctrl.kdf.util.style;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 样式工厂与样式枚举。样式不可变：要改样式，取 Style.getNewAttribute() 改好后
 * 再用 getStyle(StyleAttributes) 换一个新样式。相同属性的样式共用一个实例。
 */
public final class Styles {

    /**
     * 边框所在的边。
     */
    public enum Position {
        TOP, BOTTOM, LEFT, RIGHT
    }

    /**
     * 水平对齐。
     */
    public enum HorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    /**
     * 垂直对齐。
     */
    public enum VerticalAlignment {
        TOP, MIDDLE, BOTTOM
    }

    /**
     * 共用样式的上限，超过后清空重来，避免长时间运行时无限增长。
     */
    private static final int MAX_SHARED = 20000;

    private static final Map<StyleAttributes, Style> SHARED = new ConcurrentHashMap<>();

    private Styles() {
    }

    /**
     * 按属性取样式。sa 之后再被修改不影响取得的样式。
     */
    public static Style getStyle(StyleAttributes sa) {
        // The key is a copy, or fresh defaults for null, so later edits to the caller's object
        // cannot alter a key already stored in the map.
        StyleAttributes key = sa == null ? new StyleAttributes() : sa.copy();
        Style style = SHARED.get(key);
        if (style != null) {
            return style;
        }
        // Reaching MAX_SHARED empties the whole map; styles already handed out stay usable, but
        // later requests build new instances.
        if (SHARED.size() >= MAX_SHARED) {
            SHARED.clear();
        }
        Style created = new Style(key);
        // If another thread stored the same key first, putIfAbsent returns that instance and it is
        // returned here in place of the one just built.
        style = SHARED.putIfAbsent(key, created);
        return style == null ? created : style;
    }

    /**
     * 一组全为默认值的属性。
     */
    public static StyleAttributes getEmptySA() {
        return new StyleAttributes();
    }

    /**
     * 全为默认值的样式。
     */
    public static Style getDefaultStyle() {
        return getStyle(new StyleAttributes());
    }
}
