/*
 * Converts an attachment property's value, a list of attachment rows, into one text field listing
 * the file names one per line. Before joining, it sorts that list in place by the property's
 * configured sort field and direction. A null list gives NullField.
 */
package kd.bos.print.service.dataprovider.convert;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.service.dataprovider.PropertyObject;

public class AttachmentPropConvert extends BaseConvert {
    @Override
    public Field convertToField(PropertyObject propObject){
        AttachmentProp attachmentProp = (AttachmentProp) propObject.getProperty();
        // Sort fields handled are "fileName", "uploadTime" and "fileSize", read from the name,
        // createtime and size of each row's "fbasedataid" object. A sortType of "ASC" sorts
        // ascending and any other value descending.
        final String sortField = attachmentProp.getSortField();
        final String sortType = attachmentProp.getSortType();
        Object value = propObject.getValue();
        List<DynamicObject> attactments = (List)value;

        if (attactments != null) {
            // Collections.sort reorders the list object returned by getValue, so the order the
            // names are joined in is the sorted order.
            Collections.sort(attactments, new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    // Null elements sort before non-null ones.
                    if (o1 == null) {
                        return -1;
                    } else if (o2 == null) {
                        return 1;
                    } else {
                        DynamicObject dbAttach1 = o1.getDynamicObject("fbasedataid");
                        DynamicObject dbAttach2 = o2.getDynamicObject("fbasedataid");
                        if ("fileName".equals(sortField)) {
                            String sortField1 = dbAttach1.getString("name");
                            String sortField2 = dbAttach2.getString("name");
                            if (sortField1 != null && sortField2 != null) {
                                return "ASC".equals(sortType) ? sortField1.compareTo(sortField2) : sortField2.compareTo(sortField1);
                            }
                        }

                        if ("uploadTime".equals(sortField)) {
                            Date sortField1 = dbAttach1.getDate("createtime");
                            Date sortField2 = dbAttach2.getDate("createtime");
                            if (sortField1 != null && sortField2 != null) {
                                return "ASC".equals(sortType) ? sortField1.compareTo(sortField2) : sortField2.compareTo(sortField1);
                            }
                        }

                        if ("fileSize".equals(sortField)) {
                            BigDecimal sortField1 = dbAttach1.getBigDecimal("size");
                            BigDecimal sortField2 = dbAttach2.getBigDecimal("size");
                            if (sortField1 != null && sortField2 != null) {
                                return "ASC".equals(sortType) ? sortField1.compareTo(sortField2) : sortField2.compareTo(sortField1);
                            }
                        }

                        // An unrecognised sort field, or a null value on either side, compares as
                        // equal; Collections.sort is stable, so such pairs keep their original
                        // order.
                        return 0;
                    }
                }
            });
        }

        Field field;
        if (attactments == null) {
            field = NullField.get();
        } else {
            // Names are joined with newlines and null names are skipped. For example, "a.pdf",
            // null and "b.png" give "a.pdf\nb.png", and an empty list gives an empty TextField
            // rather than NullField.
            StringBuilder builder = new StringBuilder();
            Iterator<DynamicObject> attachmentIter = attactments.iterator();

            while(attachmentIter.hasNext()) {
                DynamicObject dyObj = attachmentIter.next();
                DynamicObject dbAttach = dyObj.getDynamicObject("fbasedataid");
                String name = dbAttach.getString("name");
                if (name != null) {
                    if (builder.length() == 0) {
                        builder.append(name);
                    } else {
                        builder.append('\n').append(name);
                    }
                }
            }
            field = new TextField(builder.toString());
        }
        return field;
    }
}
