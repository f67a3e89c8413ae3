/*
 * Holds the resources shared by the renderers of one print job: the image cache, a running count
 * of PDF pages, a counter of disabled pages and the PrtAttach that gathers every produced
 * attachment file. The constructor reads the task, app and form ids from ExecuteContext and the
 * org and user from ExecuteService, so it must run where the execution context is set.
 */
package kd.bos.print.core.execute.render.painter.share;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ExecuteService;
import kd.bos.print.core.service.PrtAttach;

public class ShareResource {
	private ImageShare imageShare = new ImageShare();
	private int pdfPageSize;
	private AtomicInteger disablePageSize = new AtomicInteger(0);
	private String fileName;
	private PrtAttach attach = new PrtAttach();

	public ShareResource() {
		this.attach.setTaskId(ExecuteContext.get().getTaskId());
		this.attach.setOrgId(ExecuteService.getUserService().getOrgId());
		this.attach.setAppId(ExecuteContext.get().getAppId());
		this.attach.setUserId(ExecuteService.getUserId());
		this.attach.setFormId(ExecuteContext.get().getFormId());
	}

	public void addAttachList(List<PrtAttach.AttachDetail> attachDetails,int pdfSize) {
		// Locking on the class object serializes this method across every ShareResource instance,
		// keeping the page total and the attachment list in step when renderers add results
		// concurrently.
		synchronized(ShareResource.class) {
			this.pdfPageSize += pdfSize;

			for (PrtAttach.AttachDetail detail : attachDetails) {
				this.attach.addAttachDetail(detail);
			}
		}

	}

	public int getPdfPageSize() {
		return this.pdfPageSize;
	}

	public AtomicInteger getDisablePageSize() {
		return this.disablePageSize;
	}

	public PrtAttach getAttach() {
		return this.attach;
	}

	public ImageShare getImageShare() {
		return this.imageShare;
	}

	public void setImageShare(ImageShare imageShare) {
		this.imageShare = imageShare;
	}

	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Releases the image cache and drops it, so getImageShare returns null afterwards.
	 */
	public void release() {
		this.imageShare.release();
		this.imageShare = null;
	}
}
