/*
 * Describes a multi-basedata attachment field that holds designer settings for size and count
 * limits, allowed extensions, duplicate-name checking and sort order, and rebuilds the field's
 * entry collection when a value is set. setFieldValue loads the referenced records in one batch,
 * replaces the collection contents with one entry per loaded record, and then reports the change
 * together with the previous contents.
 */
package kd.bos.entity.property;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.script.annotations.KSObject;

@KSObject
@DataEntityTypeAttribute(name="kd.bos.entity.property.AttachmentProp")
public class AttachmentProp extends MulBasedataProp
        implements IAttachmentProp
{
  private static final long serialVersionUID = -5909926786005260638L;
  /**
   * Defaults are a size limit of 20 and a count limit of 0.
   */
  private int maxAtmSize = 20;
  private int maxAtmCount = 0;
  private String extendName;



  /**
   * Duplicate-name checking is off unless the setter turns it on.
   */
  private boolean checkDuplicateFileName = false;
  /**
   * Default ordering is by uploadTime, ascending.
   */
  private String sortField = "uploadTime";
  private String sortType ="ASC";

  public AttachmentProp()
  {
  }

  public AttachmentProp(String name, DynamicObjectType dynamicItemPropertyType) {
    super(name, dynamicItemPropertyType);
  }

  public void setFieldValue(IDataModel model, Object dataEntity, Object value)
  {
    Map refBase_DynObj = null;
    // Only an Object[] of ids triggers a lookup; any other value, null included, leaves an empty
    // map, so the field ends up with no entries.
    if ((value instanceof Object[]))
    {
      DynamicObjectType dt = (DynamicObjectType)getRefBaseProp().getComplexType();
      Object[] ids = (Object[])value;
      refBase_DynObj = model.loadReferenceDataBatch(dt, ids); } else {
      refBase_DynObj = new HashMap();
    }
    DynamicObjectCollection objs = (DynamicObjectCollection)getValueFast(dataEntity);
    // The clone is taken before clearing so that onPropertyChanged receives the old entries as
    // well as the new ones.
    Object oldValue = objs.clone();
    objs.clear();

    // Each map entry pairs an id with its loaded record; both go onto a fresh entry, so ids {1001,
    // 1002} that both load give two entries.
    for (Object item : refBase_DynObj.entrySet())
    {
      Map.Entry obj = (Map.Entry)item;
      DynamicObject bsdObj = (DynamicObject)obj.getValue();
      DynamicObject newObj = new DynamicObject(getDynamicCollectionItemPropertyType());
      newObj.set("fbasedataid", bsdObj);
      newObj.set("fbasedataid_id", obj.getKey());
      objs.add(newObj);
    }
    onPropertyChanged((DynamicObject)dataEntity, objs, oldValue);
  }
  @SimplePropertyAttribute
  public int getMaxAtmSize() {
    return this.maxAtmSize;
  }

  public void setMaxAtmSize(int maxAtmSize) {
    this.maxAtmSize = maxAtmSize;
  }

  @SimplePropertyAttribute
  public int getMaxAtmCount() {
    return this.maxAtmCount;
  }

  public void setMaxAtmCount(int maxAtmCount) {
    this.maxAtmCount = maxAtmCount;
  }

  @SimplePropertyAttribute
  public String getExtendName() {
    return this.extendName;
  }

  public void setExtendName(String extendName) {
    this.extendName = extendName;
  }

  @SimplePropertyAttribute(name="checkDuplicateFileName")
  public boolean getCheckDuplicateFileName()
  {
    return this.checkDuplicateFileName;
  }

  public void setCheckDuplicateFileName(boolean checkDuplicateFileName)
  {
    this.checkDuplicateFileName = checkDuplicateFileName;
  }

  @SimplePropertyAttribute
  public String getSortField() {
    return sortField;
  }

  public void setSortField(String sortField) {
    this.sortField = sortField;
  }

  @SimplePropertyAttribute
  public String getSortType() {
    return sortType;
  }

  public void setSortType(String sortType) {
    this.sortType = sortType;
  }

}
