package kd.bos.metadata.print.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Host stand-in: a control holding other controls (its children, in index order). The template
 * lists every control flat; PrintMetadata links the children to their container.
 */
public class BaseContainer<T> extends BaseControl<T> {

    private final List<BaseControl<?>> children = new ArrayList<>();

    /** The children, in index order. */
    @JSONField(serialize = false, deserialize = false)
    public List<BaseControl<?>> get() {
        return children;
    }
}
