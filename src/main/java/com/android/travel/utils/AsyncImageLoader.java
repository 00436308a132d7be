/*
 * Fetches the image on a new thread and posts the result to the main looper, so the cache is
 * written and the callback runs there. Entries are SoftReferences, which the garbage collector may
 * clear under memory pressure.
 */
package com.android.travel.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * 异步加载图片，按url缓存
 */
public class AsyncImageLoader {
	HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * 返回缓存的图片；没有时返回null，在新线程加载完后于主线程回调
	 */
	public Drawable loadDrawable(Context context, final String imageUrl,
			final ImageCallback callback) {
		SoftReference<Drawable> reference = imageCache.get(imageUrl);
		Drawable cached = reference == null ? null : reference.get();
		// A cache hit needs both a map entry and a referent that has not been cleared.
		if (cached != null) {
			return cached;
		}
		new Thread() {
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				handler.post(new Runnable() {
					public void run() {
						// Failed loads are not cached, so the next call retries, but the callback
						// still receives null.
						if (drawable != null) {
							imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
						}
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	static Drawable loadImageFromUrl(String url) {
		try {
			InputStream is = new URL(NetWorkUtils.serverUrl(url)).openStream();
			Drawable drawable = Drawable.createFromStream(is, "src");
			is.close();
			return drawable;
		} catch (Exception e) {
			Log.e("AsyncImageLoader", url + " : " + e.getMessage());
			return null;
		}
	}
}
