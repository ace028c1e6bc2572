/*
 * Loads cover images by url: from memory, else from a file in the cache folder, else by one
 * background download into that folder, after which the handler is told the url with its code.
 */
package com.dormezo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * memoryCache and loading are static, so every instance shares them, and both are guarded by
 * memoryCache's lock, in the download thread too.
 */
public class ImageDownLoader {
	private static final Map<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();
	/**
	 * Urls with a download under way, so each url has at most one download running at a time.
	 */
	private static final Set<String> loading = new HashSet<String>();
	private final String cacheDir;
	private final Handler handler;
	private final int what;

	public ImageDownLoader(String cacheDir, Handler handler, int what) {
		this.cacheDir = cacheDir;
		this.handler = handler;
		this.what = what;
	}

	/**
	 * Returns the bitmap when memory or the cache file has it. Otherwise it starts a download and
	 * returns null, and the caller asks again once the handler gets the url.
	 */
	public Bitmap showCacheBitmap(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		synchronized (memoryCache) {
			Bitmap bitmap = memoryCache.get(url);
			if (bitmap != null) {
				return bitmap;
			}
			File file = cacheFile(url);
			// A file that fails to decode falls through to a new download that overwrites it.
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null) {
					memoryCache.put(url, bitmap);
					return bitmap;
				}
			}
			// add returns false while the url is already loading, so repeated calls during the
			// wait start no second thread.
			if (loading.add(url)) {
				download(url, file);
			}
		}
		return null;
	}

	private File cacheFile(String url) {
		// The hex MD5 of the url gives every url a 32-character file name plus .img.
		return new File(cacheDir, Helper.Md5(url) + ".img");
	}

	private void download(final String url, final File file) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The data is written under a .part name and renamed only once it is complete,
					// so showCacheBitmap never decodes a half-written file.
					File part = new File(file.getPath() + ".part");
					InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(part);
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
					part.renameTo(file);
					if (handler != null) {
						// The message carries the url, so the receiver knows which image is now on
						// disk.
						handler.obtainMessage(what, url).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					synchronized (memoryCache) {
						// Cleared even after a failure, so a later call can start the download
						// again.
						loading.remove(url);
					}
				}
			}
		}).start();
	}
}
