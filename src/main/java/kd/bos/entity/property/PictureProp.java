/*
 * Defines a picture field property whose value type is String, which is excluded from analysis and
 * reports client type "picture". It keeps designer settings for thumbnail parameters, background
 * and default image keys, and an image-source value. When an entity tree node is built, the list
 * column is marked as an avatar column if the parent entity is bos_user and as a picture column
 * otherwise.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.ThumbnailsParameter;
import kd.bos.mservice.svc.picture.IPictureProp;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
@DataEntityTypeAttribute(name="kd.bos.entity.property.PictureProp")
public class PictureProp extends FieldProp
    implements IPictureProp
{
    private static final long serialVersionUID = 8418506103137313907L;
    /**
     * Starts as an empty list, so the getter returns null only if the setter was given null.
     */
    private List<ThumbnailsParameter> thumbnailsParams = new ArrayList<>();
    private String backgroundImgKey;
    private String defaultImgKey;
    /**
     * Stays 0 until setImgSourceNew is called.
     */
    private int imgSourceNew;

    public PictureProp()
    {
        this.compareGroupID = "2";
    }

    public boolean isAnalysisField() {
        return false;
    }

    @KSMethod
    public int getDbType()
    {
        return -9;
    }

    public Class<?> getPropertyType()
    {
        return String.class;
    }

    /**
     * Extends the node built by the parent class; ShowStyle is 1 in both branches, so only the
     * Type value differs between a bos_user parent and any other.
     */
    @Override
    public Map<String, Object> createEntityTreeNode(EntityTreeNode parentEntityTreeNode)
    {
        Map<String, Object> col = super.createEntityTreeNode(parentEntityTreeNode);

        if ("bos_user".equals(getParent().getName()))
        {
            col.put("Type", "AvatarListColumnAp");
            col.put("ShowStyle", Integer.valueOf(1));
        }
        else
        {
            col.put("Type", "PictureListColumnAp");
            col.put("ShowStyle", Integer.valueOf(1));
        }

        return col;
    }

    @KSMethod
    @CollectionPropertyAttribute(name="thumbnailsParams", collectionItemPropertyType=ThumbnailsParameter.class)
    public List<ThumbnailsParameter> getThumbnailsParams() {
        return this.thumbnailsParams;
    }

    public void setThumbnailsParams(List<ThumbnailsParameter> thumbnailsParams) {
        this.thumbnailsParams = thumbnailsParams;
    }

    @SimplePropertyAttribute
    @KSMethod
    public String getBackgroundImgKey() {
        return this.backgroundImgKey;
    }

    public void setBackgroundImgKey(String backgroundImgKey) {
        this.backgroundImgKey = backgroundImgKey;
    }

    @SimplePropertyAttribute
    @KSMethod
    public String getDefaultImgKey() {
        return this.defaultImgKey;
    }

    public void setDefaultImgKey(String defaultImgKey) {
        this.defaultImgKey = defaultImgKey;
    }

    @SimplePropertyAttribute
    @KSMethod
    public int getImgSourceNew() {
        return this.imgSourceNew;
    }

    public void setImgSourceNew(int imgSourceNew)
    {
        this.imgSourceNew = imgSourceNew;
    }

    public String getClientType()
    {
        return "picture";
    }
}
