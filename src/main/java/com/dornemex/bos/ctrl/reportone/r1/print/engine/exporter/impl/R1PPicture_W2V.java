/*
 * Exports a picture widget as an image painter. exportSpecial stores the widget's output value as
 * the image key when that value is a string. It loads the actual image only when the painter's
 * view is an image cell view. It does so through loadImage, which accepts raw bytes, a JDBC Blob,
 * or a non-blank string fetched with ImageUtil.getImageByUrl.
 */
package com.dornemex.bos.ctrl.reportone.r1.print.engine.exporter.impl;

import com.dornemex.bos.ctrl.common.variant.Variant;
import com.dornemex.bos.ctrl.print.ui.component.ImageCell;
import com.dornemex.bos.ctrl.reportone.r1.print.common.ImageUtil;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.exporter.AR1PNode_W2V;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.IPrintWidget;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.PWPicture;

import java.io.IOException;
import java.sql.SQLException;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class R1PPicture_W2V extends AR1PNode_W2V
{
  private static final Log log = LogFactory.getLog(R1PPicture_W2V.class);

  protected com.dornemex.bos.ctrl.print.ui.component.IPainter createViewt(IPrintWidget node)
  {
    return new ImageCell();
  }

  protected void exportSpecial(IPrintWidget widget, com.dornemex.bos.ctrl.print.ui.component.IPainter view) {
    PWPicture widgetPicture = (PWPicture)widget;
    ImageCell imageCell = (ImageCell)view;

    Variant outputValue = widgetPicture.getOutputValue();
    // With no output value, the image cell gets no key, image or scale.
    if (outputValue != null) {
      Object value = outputValue.getValue();
      if ((value instanceof String)) {
        imageCell.setImageKey((String)value);
      }
      if ((imageCell.getPainterView() instanceof com.dornemex.bos.ctrl.print.ui.view.ImageCellView)) {
        imageCell.setImage(loadImage(value));
      }
      imageCell.setScale(widgetPicture.getScaleType());
    }
  }

  public static java.awt.Image loadImage(Object value)
  {
    // Null, a blank string or any other type yields null.
    if (value != null) {
      byte[] imageData = null;
      if ((value instanceof byte[]))
        imageData = (byte[])value;
      else if ((value instanceof java.sql.Blob))
        imageData = blobToBytes((java.sql.Blob)value);
      else if ((value instanceof String)) {
        if (StringUtils.isNotBlank(value))
          imageData = ImageUtil.getImageByUrl((String)value);
      }
      if (imageData != null) {
        return ImageUtil.makeImage(imageData);
      }
    }
    return null;
  }

  /**
   * Reads the blob stream in 1024-byte chunks. A null stream, or a logged SQL or I/O failure,
   * yields an empty array rather than null, so loadImage still passes it to ImageUtil.makeImage.
   */
  private static byte[] blobToBytes(java.sql.Blob blob) {
    try { java.io.ByteArrayOutputStream baos = null;
      java.io.InputStream is = null;
      baos = new java.io.ByteArrayOutputStream();
      try {
        is = blob.getBinaryStream();
        byte[] bytes = new byte[1024];
        if (is == null) return new byte[0];
        int len = 0;
        while ((len = is.read(bytes, 0, bytes.length)) != -1) {
          baos.write(bytes, 0, len);
        }
        return baos.toByteArray();
      } finally {
        // Both streams are closed on every way out of the read, including a failed read.
        if (is != null) is.close();
        if (baos != null) baos.close();
      } } catch (SQLException e)
    {
      log.error(e);
    }catch (IOException e) {
      log.error(e);
    }
    return new byte[0];
  }
}
