/*
 * Event object that an application navigation menu control hands to its listeners, carrying the
 * control as source.
 */
package kd.svc.control.events;

import java.util.EventObject;

/**
 * 应用导航菜单控件的事件（AppNavigationMenuListener 的参数），事件源是控件。
 */
public class AppNavigationMenuEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public AppNavigationMenuEvent(Object source) {
        super(source);
    }
}
