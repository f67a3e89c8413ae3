/*
 * Passes each view event to every registered plug-in in registration order; the copy-on-write list
 * lets a plug-in register another during a firing, which that firing does not reach.
 */
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * Host stand-in: the plug-ins of a view, and the firing of the view's events to each of them in
 * the order they were registered.
 */
public class FormViewPluginProxy {

    protected final List<AbstractFormPlugin> plugins = new CopyOnWriteArrayList<>();

    public void registerPlugin(AbstractFormPlugin plugin) {
        plugins.add(plugin);
    }

    public void fireInitialize() {
        plugins.forEach(AbstractFormPlugin::initialize);
    }

    public void fireRegisterListener(EventObject e) {
        plugins.forEach(p -> p.registerListener(e));
    }

    public void firePreOpenForm(PreOpenFormEventArgs e) {
        plugins.forEach(p -> p.preOpenForm(e));
    }

    public void fireAfterCreateNewData(EventObject e) {
        plugins.forEach(p -> p.afterCreateNewData(e));
    }

    public void fireAfterLoadData(EventObject e) {
        plugins.forEach(p -> p.afterLoadData(e));
    }

    public void fireBeforeBindData(EventObject e) {
        plugins.forEach(p -> p.beforeBindData(e));
    }

    public void fireAfterBindData(EventObject e) {
        plugins.forEach(p -> p.afterBindData(e));
    }

    public void fireItemClick(ItemClickEvent e) {
        plugins.forEach(p -> p.itemClick(e));
    }

    public void fireBeforeDoOperation(BeforeDoOperationEventArgs e) {
        plugins.forEach(p -> p.beforeDoOperation(e));
    }

    public void fireAfterDoOperation(AfterDoOperationEventArgs e) {
        plugins.forEach(p -> p.afterDoOperation(e));
    }

    public void fireBeforeClosed(BeforeClosedEvent e) {
        plugins.forEach(p -> p.beforeClosed(e));
    }
}
