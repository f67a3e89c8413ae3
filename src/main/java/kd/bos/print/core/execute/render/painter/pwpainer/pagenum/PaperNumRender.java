/*
 * Stamps page numbers onto already-rendered PDF attachments and stores each result through the
 * attachment service, replacing the detail's file path with the saved one. render decides whether
 * to handle the attachments on the caller's thread or on two pooled workers. renderAttach chooses
 * between storing the file unchanged and stamping it, depending on whether the PageNumRecord holds
 * items for the attachment's seq. renderPageNumSaveAttach draws each item's text over the existing
 * page content. All workers read the PageNumRecord maps and pageTotal, and they write only to the
 * queue, latch, failure flag and error buffer created in render.
 */
package kd.bos.print.core.execute.render.painter.pwpainer.pagenum;

import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import io.searchbox.strings.StringUtils;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ExecuteService;
import com.dornemex.bos.ctrl.common.KDToolkit;
import kd.bos.print.core.ctrl.kdf.util.style.StyleUtil;
import kd.bos.print.core.ctrl.print.io.PrintFontMapper;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.execute.ExecuteLife;
import kd.bos.print.core.execute.PrintJobPool;
import kd.bos.print.core.execute.render.RenderCaptain;
import kd.bos.print.core.execute.render.painter.IPainter;
import kd.bos.print.core.execute.render.painter.PainterFactory;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.PWText;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.session.SystemPropertyUtils;

public class PaperNumRender {
   private static Log log = LogFactory.getLog(PaperNumRender.class);
   private PageNumRecord pageNumRecord;
   private ExecuteLife executeLife;
   /**
    * Pages held by one attachment PDF, used to turn the global page index from PageNumRecord into
    * a page inside a single file.
    */
   private int ontPdfPage = RenderCaptain.PAGES_PER_FILE;
   /**
    * Total page count printed wherever a page-number text uses getPageTotal().
    */
   private int pageTotal = 0;

   public PaperNumRender(PageNumRecord pageNumRecord, int pageTotal, ExecuteLife executeLife) {
      this.pageNumRecord = pageNumRecord;
      this.pageTotal = pageTotal;
      this.executeLife = executeLife;
   }

   public void render(PrtAttach attach) {
      List<PrtAttach.AttachDetail> attachDetails = attach.getAttachDetail();
      int num = 1;
      // This tenant property sets how many attachments are handled serially; a blank value keeps
      // the default of 1, and a non-numeric value makes parseInt throw NumberFormatException.
      String renderAttachNum = SystemPropertyUtils.getProptyByTenant("PRT_RENDER_ATTACH_NUM", RequestContext.get().getTenantId());
      if (StringUtils.isNotBlank(renderAttachNum)) {
         num = Integer.parseInt(renderAttachNum);
      }

      // Example: with the default of 1, a single attachment is processed on this thread, while
      // three attachments go to the two pooled workers.
      if (attachDetails.size() <= num) {
         for (PrtAttach.AttachDetail detail : attachDetails) {
            this.renderAttach(detail);
         }
      } else {
         BlockingQueue<PrtAttach.AttachDetail> blockingQueue = new LinkedBlockingQueue<>(attachDetails.size());
         blockingQueue.addAll(attachDetails);
         CountDownLatch countDownLatch = new CountDownLatch(attachDetails.size());
         AtomicBoolean isSuccess = new AtomicBoolean(true);
         StringBuffer errorBuffer = new StringBuffer();
         // The caller's ExecuteContext is captured here and set on each worker thread, so
         // renderAttach and the attachment service run with the same context as the caller.
         ExecuteContext executeContext = ExecuteContext.get();

         // two pooled workers share the queue of attachments
         for(int i = 2; i >= 1; --i) {
            PrintJobPool.submit(() -> {
               ExecuteContext.set(executeContext);

               while(!blockingQueue.isEmpty()) {
                  PrtAttach.AttachDetail attachDetail = blockingQueue.poll();
                  // the other worker may have taken the last entry
                  if (attachDetail == null) {
                     break;
                  }

                  try {
                     // Once the job is stopped or any attachment has failed, the remaining entries
                     // are still polled and counted down but not rendered, so the latch still
                     // reaches zero.
                     if (!this.executeLife.isStop() && isSuccess.get()) {
                        this.renderAttach(attachDetail);
                     }
                  } catch (Exception e) {
                     log.error(e);
                     isSuccess.set(false);
                     // StringBuffer is synchronized, so both workers can append to it; the
                     // messages are joined with semicolons.
                     errorBuffer.append(e.getMessage()).append(";");
                  } finally {
                     countDownLatch.countDown();
                  }
               }

               return true;
            });
         }

         try {
            // Blocks until every queued attachment has been polled, with one count per entry.
            countDownLatch.await();
         } catch (InterruptedException e) {
            log.error(e);
            throw new PrintException("-1", e.getMessage());
         }

         // Failures are reported only after all entries are drained, as one PrintException
         // carrying every collected message.
         if (!isSuccess.get()) {
            throw new PrintException("-1", errorBuffer.toString());
         }
      }

   }

   private void renderAttach(PrtAttach.AttachDetail detail) {
      // The outer key is the attachment seq and the inner key is the global page index; each inner
      // entry holds the page-number items to draw on that page.
      Map<Integer, Map<Integer, List<PageNumItem>>> pageNumItems = this.pageNumRecord.getPageNumItemMap();
      if (pageNumItems != null && this.pageNumRecord.getPageNumWidgetMap() != null) {
         int attachIndex = detail.getSeq();
         Map<Integer, List<PageNumItem>> integerListMap = pageNumItems.get(attachIndex);
         // With no page-number items for this attachment, the file is stored unchanged.
         if (integerListMap == null) {
            this.saveAttach(detail);
         } else {
            this.renderPageNumSaveAttach(detail, integerListMap);
         }
      } else {
         this.saveAttach(detail);
      }

   }

   private void saveAttach(PrtAttach.AttachDetail detail) {
      String path = detail.getFilePath();

      // Reads the whole file into memory before saving; any I/O or save failure is rethrown as a
      // PrintException with code -1.
      try (FileInputStream inputStream = new FileInputStream(path);
           ByteArrayOutputStream os = new ByteArrayOutputStream()) {
         byte[] buffer = new byte[2048];

         int length;
         while((length = inputStream.read(buffer)) != -1) {
            os.write(buffer, 0, length);
            os.flush();
         }

         // The saved location replaces the local path on the detail, so later users of the
         // PrtAttach see the stored file.
         String filePath = ExecuteService.getAttachService().savePrtFile(detail.getFileName(), os.toByteArray());
         detail.setFilePath(filePath);
      } catch (Exception e) {
         throw new PrintException("-1", e);
      }
   }

   private void renderPageNumSaveAttach(PrtAttach.AttachDetail detail, Map<Integer, List<PageNumItem>> integerListMap) {
      String path = detail.getFilePath();
      Integer pdfIndex = detail.getSeq();
      PdfReader reader = null;
      PdfStamper stamper = null;

      try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
         reader = new PdfReader(path);
         // The stamper writes the modified PDF into os, and nothing is there until the stamper is
         // closed.
         stamper = new PdfStamper(reader, os);

         for (Map.Entry<Integer, List<PageNumItem>> entry : integerListMap.entrySet()) {
            int pageIndex = entry.getKey();
            List<PageNumItem> pageNumItems = entry.getValue();
            // page index is global; each attachment pdf holds ontPdfPage pages
            int thisPage = pageIndex - (pdfIndex - 1) * this.ontPdfPage;
            // Example: if each file held 50 pages, global page 120 in the attachment with seq 3
            // becomes page 120 - 2 * 50 = 20 of that file.
            PdfContentByte pdfContentByte = stamper.getOverContent(thisPage);
            if (pdfContentByte == null) {
               log.info("页码获取错误，跳过页码绘制。");
               continue;
            }

            for (PageNumItem pageNumItem : pageNumItems) {
               // Each item's key links its drawn position to the widget that supplies the text
               // style and the page geometry.
               PageNumWidget pageNumWidget = this.pageNumRecord.getPageNumWidgetMap().get(pageNumItem.getKey());
               if (pageNumWidget == null) {
                  log.info("页码获取错误，跳过页码绘制。");
                  continue;
               }

               PWText oriPwText = pageNumWidget.getPwText();
               PWText pwText = oriPwText.copy();
               Rectangle rectangle = pwText.getRectangle();
               // Only the rectangle and output text of the copy() result are changed, using the
               // position recorded for this occurrence.
               rectangle.y = pageNumItem.getrY1();
               rectangle.x = pageNumItem.getrX1();
               String outputText = pwText.getBindField();
               outputText = this.replacePageValue(outputText, pageIndex, this.pageTotal);
               pwText.setOutputText(outputText);
               // A fresh Graphics2D, sized to the page in points, is created for each item and
               // disposed of after painting.
               Graphics2D g2d = pdfContentByte.createGraphics((float)StyleUtil.lomToPt(pageNumWidget.getPageWidth()), (float)StyleUtil.lomToPt(pageNumWidget.getPageHeight()), PrintFontMapper.createInstance());
               // Painters work in device pixels, so scaling by 72 over the current DPI maps them
               // to PDF points; the margin translate then moves the origin to the content area's
               // top-left corner.
               g2d.scale(72.0 / KDToolkit.getCurrentDpi(), 72.0 / KDToolkit.getCurrentDpi());
               g2d.translate((float)StyleUtil.lomToPixel(pageNumWidget.getMarginLeft()), (float)StyleUtil.lomToPixel(pageNumWidget.getMarginTop()));
               this.viewPainerPaint(pwText, g2d);
               g2d.dispose();
            }
         }

         // Closing the stamper flushes the stamped PDF into os, so it must happen before
         // toByteArray.
         stamper.close();
         os.flush();
         String filePath = ExecuteService.getAttachService().savePrtFile(detail.getFileName(), os.toByteArray());
         detail.setFilePath(filePath);
      } catch (Exception e) {
         throw new PrintException("-1", e);
      } finally {
         // The reader is closed here even when stamping fails, in addition to the stream that
         // try-with-resources closes.
         if (reader != null) {
            reader.close();
         }

      }
   }

   private void viewPainerPaint(AbstractPrintWidget widget, Graphics2D g2d) {
      // Uses the painter the factory returns for this widget and paints only this widget.
      IPainter painter = PainterFactory.get().getPainter(widget);
      painter.addPaintObj(widget);
      painter.paint(g2d);
   }

   /**
    * Builds the page text from a bind expression: it drops the first character, splits on '+',
    * then strips double quotes from each part and trims it, replacing the two page functions.
    * Example: ="Page "+getPageNumber()+"/"+getPageTotal() with page 3 of 10 gives Page3/10,
    * because trimming also removes the space inside the quoted literal.
    */
   private String replacePageValue(String totalStr, int pageNum, int totalPageNum) {
      totalStr = totalStr.substring(1);
      String[] arr = totalStr.split("\\+");
      StringBuilder builder = new StringBuilder();

      for (String str : arr) {
         str = str.replace("\"", "");
         str = str.trim();
         if ("getPageNumber()".equals(str)) {
            builder.append(pageNum);
         } else if ("getPageTotal()".equals(str)) {
            builder.append(totalPageNum);
         } else {
            builder.append(str);
         }
      }

      return builder.toString();
   }

   private static boolean isContainsVar(String value) {
      int index;
      if (value != null) {
         index = value.indexOf("&[");
         if (index >= 0) {
            index = value.indexOf("]", index);
            if (index > 0) {
               return true;
            }
         }
      }

      return false;
   }

   private static String getContainsVar(String value) {
      int start = value.indexOf("&[");
      int end = value.indexOf("]", start);
      return value.substring(start + 2, end);
   }
}
