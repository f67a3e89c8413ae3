/*
 * Returns the live data entity of the form open on the print page and ignores the primary keys.
 */
package kd.bos.servicehelper.print.dataprovider;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * 动态表单数据提供者：打印页面（pageId）上打开的表单当前的数据（含分录）。
 */
public class DynamicPrintDataProvider extends AbstractPrintDataProvider {

    @Override
    protected List<DynamicObject> queryData(List<Object> pkIds) {
        List<DynamicObject> data = new ArrayList<>(1);
        // No page id, no open view, no model or no data entity gives an empty list; otherwise the
        // list holds exactly one object.
        IFormView view = getPageId() == null ? null : SessionManager.getCurrent().getView(getPageId());
        if (view != null && view.getModel() != null && view.getModel().getDataEntity(true) != null) {
            data.add(view.getModel().getDataEntity(true));
        }
        return data;
    }
}
