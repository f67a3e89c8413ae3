/*
 * Declares the attachment operations a data model offers per field key: reading stored or
 * page-scoped temporary attachments, uploading and removing in both stored and temporary forms,
 * and marking, renaming and previewing. Most upload, remove and temporary-read operations come in
 * pairs, one of which adds an appId parameter. As in the field-level contract, rename,
 * checkSpeSymbol and the map-based ablePreView have defaults that do nothing, return "" or return
 * false.
 */
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

public abstract interface IAttachmentModel
{
  public abstract List<Map<String, Object>> getData(IDataModel model, String key);

  /**
   * Deprecated; the four-argument getTempData overload also takes an appId.
   */
  @Deprecated
  public abstract List<Map<String, Object>> getTempData(IDataModel model, String key, String pageId);

  public abstract List<Map<String, Object>> getData(IDataModel model, String key, String pageId);

  public abstract List<Map<String, Object>> getData(IDataModel model, String key, String pageId, boolean includeTemp);

  public abstract List<Map<String, Object>> getTempData(IDataModel model, String key, String pageId, String appId);

  public abstract void upload(IDataModel model, String key, List<Map<String, Object>> attachments);

  public abstract void upload(IDataModel model, String key, List<Map<String, Object>> attachments, String appId);

  public abstract void uploadTemp(IDataModel model, String key, String pageId, List<Map<String, Object>> attachments);

  public abstract void uploadTemp(IDataModel model, String key, String pageId, List<Map<String, Object>> attachments, String appId);

  /**
   * Removal takes the attachment map itself rather than an id.
   */
  public abstract void remove(IDataModel model, Map<String, Object> attachment);

  public abstract void remove(IDataModel model, Map<String, Object> attachment, String appId);

  public abstract void removeTemp(IDataModel model, String pageId, Map<String, Object> attachment);

  public abstract void removeTemp(IDataModel model, String pageId, Map<String, Object> attachment, String appId);

  public abstract String getCacheJsonString(String key, List<Map<String, Object>> attachments, String pageId);

  public abstract void mark(String uid, String description);

  public default void rename(String uid, String name) {}

  public abstract String getTempFilePreviewUrl(String tempUrl);

  public default String checkSpeSymbol(String fileName) {
    return "";
  }

  public default boolean ablePreView(Map attMap)
  {
    return false;
  }
}
