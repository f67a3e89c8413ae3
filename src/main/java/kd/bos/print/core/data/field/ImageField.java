package kd.bos.print.core.data.field;

/**
 * 图片字段：值为图片地址，输出时再取得图片内容及尺寸
 */
public class ImageField extends Field<String> {

    /**
     * 图片内容
     */
    private byte[] imageByte;

    /**
     * Image size in lom, set once the picture has been loaded.
     */
    private Number width;

    private Number height;

    public ImageField() {
        super();
    }

    public ImageField(String url) {
        super(url);
    }

    @Override
    public Class<?> getFieldType() {
        return String.class;
    }

    /**
     * A null address is kept: the field then has no picture.
     */
    @Override
    public void setValue(String value) {
        this.value = value;
    }

    public byte[] getImageByte() {
        return imageByte;
    }

    public void setImageByte(byte[] imageByte) {
        this.imageByte = imageByte;
    }

    public Number getWidth() {
        return width;
    }

    public void setWidth(Number width) {
        this.width = width;
    }

    public Number getHeight() {
        return height;
    }

    public void setHeight(Number height) {
        this.height = height;
    }

    @Override
    public String toString() {
        Object showValue = getShowValue();
        return showValue == null ? "" : showValue.toString();
    }

    /**
     * The copy shares the picture bytes with this field.
     */
    @Override
    public ImageField copy() {
        ImageField copy = (ImageField) super.copy();
        copy.imageByte = imageByte;
        copy.width = width;
        copy.height = height;
        return copy;
    }
}
