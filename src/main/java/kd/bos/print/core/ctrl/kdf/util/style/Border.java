/*
 * Immutable value for one edge's border. The constructor replaces a null line style with NULL_LINE
 * and a null colour with black, but keeps a null position. Equality compares position and line
 * style by identity and colour by value, in step with hashCode.
 */
package kd.bos.print.core.ctrl.kdf.util.style;

import java.awt.Color;
import java.io.Serializable;

/**
 * 一条边框：所在边、线型和颜色。不可变。
 */
public final class Border implements Serializable {

    private static final long serialVersionUID = -1718853932394226431L;

    private final Styles.Position position;
    private final LineStyle lineStyle;
    private final Color color;

    public Border(Styles.Position position, LineStyle lineStyle, Color color) {
        this.position = position;
        this.lineStyle = lineStyle == null ? LineStyle.NULL_LINE : lineStyle;
        this.color = color == null ? Color.BLACK : color;
    }

    public Styles.Position getPosition() {
        return position;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public Color getColor() {
        return color;
    }

    /**
     * 无线时为 true。
     */
    public boolean isNull() {
        return lineStyle.isNull();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Border)) {
            return false;
        }
        Border other = (Border) obj;
        // == is enough for the line style because LineStyle has only its constant instances, and
        // readResolve keeps it that way after deserialization.
        return position == other.position && lineStyle == other.lineStyle && color.equals(other.color);
    }

    @Override
    public int hashCode() {
        // Position may be null, so it hashes to 0; the line style and colour are never null once
        // the constructor has run.
        return (position == null ? 0 : position.hashCode()) * 31 * 31 + lineStyle.hashCode() * 31 + color.hashCode();
    }
}
