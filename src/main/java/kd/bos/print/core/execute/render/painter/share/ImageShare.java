/*
 * Caches PDF images by key so rendering can share them, and loads each missing image from its URL
 * key under a lock for that key. The cache is a synchronized LinkedHashMap that tracks the raw
 * byte size of what it holds and evicts entries in insertion order once both its item limit and
 * its memory limit are exceeded.
 */
package kd.bos.print.core.execute.render.painter.share;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.lowagie.text.Image;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ctrl.reportone.r1.print.common.ImageUtil;

public class ImageShare {
	private Log log = LogFactory.getLog(ImageShare.class);
	private ImageShare.ImageCache imageCache = new ImageShare.ImageCache();
	private Interner<String> interner = Interners.newWeakInterner();

	private class ImageCache extends LinkedHashMap<String, Image> {
		private static final long maxMemSize = 104857600L;
		private static final long maxItemSize = 20971520L;
		private static final int maxItems = 50;
		private long memSize = 0L;

		@Override
		public Image put(String key, Image value) {
			synchronized(this) {
				// An image whose raw data exceeds 20 MB is not stored, and put returns null;
				// otherwise its size is added, and the size of any image it replaces is
				// subtracted.
				long size = value.getRawData().length;
				if (size > maxItemSize) {
					ImageShare.this.log.info("打印图片文件太大，不进行缓存");
					return null;
				}

				this.memSize += size;
				Image old = super.put(key, value);
				if (old != null) {
					this.memSize -= (long)old.getRawData().length;
				}
				return old;
			}
		}

		@Override
		public Image get(Object key) {
			synchronized(this) {
				return super.get(key);
			}
		}

		@Override
		public void clear() {
			synchronized(this) {
				super.clear();
				this.memSize = 0L;
			}
		}

		@Override
		public boolean removeEldestEntry(Map.Entry eldest) {
			// LinkedHashMap calls this after each insert; it removes the eldest entry only when
			// there are more than 50 entries and more than 100 MB is held, so 50 large images
			// alone never trigger eviction.
			if (this.size() > maxItems && this.memSize > maxMemSize) {
				Image image = (Image)eldest.getValue();
				this.memSize -= (long)image.getRawData().length;
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Fast read under the cache lock first, then a re-check under the key lock. Returns null on load failure
	 * and caches nothing, so the next call tries again.
	 */
	public Image getOrGenImage(String imageKey) {
		Image image = this.imageCache.get(imageKey);
		if (image != null) {
			return image;
		}

		// lock per key so the same image is only loaded once
		synchronized(this.interner.intern(imageKey)) {
			image = this.imageCache.get(imageKey);
			if (image != null) {
				return image;
			}

			try {
				image = this.loadImage(imageKey);
				this.imageCache.put(imageKey, image);
				return image;
			} catch (Exception e) {
				this.log.error("获取图片失败：", e);
				return null;
			}
		}
	}

	public void cacheImage(String imageKey, Image image) {
		this.imageCache.put(imageKey, image);
	}

	public Image getImageFromCache(String imageKey) {
		return this.imageCache.get(imageKey);
	}

	/**
	 * Clears and drops the cache; any later call on this ImageShare finds a null cache, so release
	 * it only once rendering is finished.
	 */
	public void release() {
		this.imageCache.clear();
		this.imageCache = null;
	}

	private Image loadImage(String imageKey) throws Exception {
		// The key itself is the URL the image bytes are fetched from.
		byte[] imageByte = ImageUtil.getImageByUrl(imageKey);
		return Image.getInstance(imageByte);
	}
}
