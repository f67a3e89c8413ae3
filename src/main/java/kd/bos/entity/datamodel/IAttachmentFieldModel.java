/*
 * Declares the attachment-field contract: saving and deleting a field's attachments per page,
 * marking descriptions, and preview checks. Three methods have defaults that do nothing: rename is
 * empty, checkSpeSymbol returns "", and the map-based ablePreView returns false.
 */
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public abstract interface IAttachmentFieldModel
{
  public abstract List<DynamicObject> saveAttachments(IDataModel model, String fieldKey, String pageId, List<Map<String, Object>> attachments);

  public abstract void deleteAttachments(String fieldKey, String pageId, Map<String, Object> attachment);

  public abstract void mark(String uid, LocaleString description);

  public default void rename(String uid, String name) {}

  public abstract boolean ablePreView(String fileName);

  public abstract String getTempFilePreviewUrl(String tempUrl);

  public default String checkSpeSymbol(String fileName) {
    return "";
  }

  /**
   * Overload of ablePreView that takes an attachment map; unlike the file-name version it has a
   * default.
   */
  public default boolean ablePreView(Map attMap)
  {
    return false;
  }
}
