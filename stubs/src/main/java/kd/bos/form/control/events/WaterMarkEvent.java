package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: asks the listeners for the watermark of a control; they fill the map.
 */
public class WaterMarkEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> map = new HashMap<>();

    public WaterMarkEvent(Object source) {
        super(source);
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        this.map = map;
    }
}
