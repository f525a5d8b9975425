/*
 * Shows images in ImageView widgets from a local file path, downloading the file from a remote URL
 * first when it is missing. loadImage records which path each view last asked for and answers from
 * an in-memory bitmap cache when it can. Otherwise it starts a new background thread running
 * ImageLoadThread, which downloads and decodes the file. That thread then posts an
 * ImageLoadRunnable to the handler, which caches the bitmap and sets it on the view only if the
 * view still wants that path. Both maps are shared between the calling thread, the loader threads
 * and the handler thread.
 */
package com.sytabex.airmentor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageLoader
{
	private static final Logger LOG = LoggerFactory.getLogger(ImageLoader.class);

	/**
	 * Latest localPath requested per view; a view reused for another image gets its entry
	 * overwritten, which is how late results for the old path are dropped. Weak keys let views be
	 * collected.
	 */
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Decoded bitmaps by localPath. With weak keys, an entry can disappear once no other strong
	 * reference to its path string remains, so a cache miss is always possible.
	 */
	private Map<String, Bitmap> imageCache = Collections
			.synchronizedMap(new WeakHashMap<String, Bitmap>());

	/**
	 * Bound to the Looper of the thread that constructs the loader; results reach views through
	 * it, so construct the loader on the UI thread.
	 */
	Handler handler = new Handler();

	public ImageLoader()
	{
	}

	/**
	 * Recycles every cached bitmap and forgets all requests; a view still showing one of these
	 * bitmaps would then hold a recycled bitmap, so call this only once they are off screen.
	 */
	public void clear()
	{
		Iterator<Map.Entry<String, Bitmap>> iterator = imageCache.entrySet()
				.iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, Bitmap> map = iterator.next();
			if (map.getValue() != null)
			{
				map.getValue().recycle();
			}
		}
		imageCache.clear();
		imageViews.clear();
	}

	public void loadImage(ImageView imageView, String localPath,
			String remotePath)
	{
		LOG.info("loadImage");
		imageViews.put(imageView, localPath);
		File fileLocalPath = new File(localPath);

		// A cache hit also requires the file to still exist on disk; a deleted file forces a
		// reload even if its bitmap is still in memory.
		if (imageCache.containsKey(localPath) && fileLocalPath.exists())
		{
			Bitmap bitmap = imageCache.get(localPath);
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
				return;
			}
		}

		LOG.info("asyncTask." + localPath);
		ImageLoadThread runnable = new ImageLoadThread(imageView, localPath,
				remotePath);
		// Every miss starts its own thread; there is no queue or limit on concurrent loads.
		new Thread(runnable).start();
	}

	class ImageLoadRunnable implements Runnable
	{
		ImageView imageView;
		String localPath;
		Bitmap bitmap;

		ImageLoadRunnable(ImageView imageView, String localPath, Bitmap bitmap)
		{
			this.imageView = imageView;
			this.localPath = localPath;
			this.bitmap = bitmap;
		}

		public void run()
		{
			// Runs on the handler's thread. A null bitmap, from a failed decode, changes neither
			// the cache nor the view.
			if (localPath != null && bitmap != null)
			{
				imageCache.put(localPath, bitmap);
			}

			if (localPath != null && bitmap != null && imageView != null)
			{
				// Sets the bitmap only if this view's latest request is this path, compared
				// ignoring case; a view reassigned to another image in the meantime keeps its
				// newer image.
				if (imageViews.containsKey(imageView))
				{
					String path = imageViews.get(imageView);

					if (path == null || localPath.equalsIgnoreCase(path))
					{
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}

	}

	class ImageLoadThread implements Runnable
	{
		ImageView imageView;
		String localPath;
		String remotePath;

		ImageLoadThread(ImageView imageView, String localPath, String remotePath)
		{
			this.imageView = imageView;

			this.localPath = localPath;
			this.remotePath = remotePath;
		}

		public void run()
		{
			Bitmap bitmap = null;

			File fileImage = new File(localPath);
			if (!fileImage.exists())
			{
				// The download goes to a temporary file of its own, renamed to localPath only when
				// complete, so a broken or parallel download never leaves a partial image there.
				File fileTemp = null;
				InputStream inputStreamReader = null;
				FileOutputStream fileStream = null;
				try
				{
					URL url = new URL(remotePath);
					inputStreamReader = url.openStream();

					// Created in the target's own directory so the rename stays on one file
					// system.
					fileTemp = File.createTempFile("img", null, fileImage.getParentFile());
					fileStream = new FileOutputStream(fileTemp);
					byte buf[] = new byte[1024];

					// write out the file we want to download.
					do
					{
						int bufferLength = inputStreamReader.read(buf);
						if (bufferLength == -1)
							break;
						// Write the information.
						fileStream.write(buf, 0, bufferLength);
					} while (true);

					// Close the streams.
					inputStreamReader.close();
					fileStream.flush();
					fileStream.close();
					fileTemp.renameTo(fileImage);
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
					LOG.error("Load event photo failed MalformedURLException."
							+ e.toString());
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					LOG.error("Load event photo failed IOException."
							+ e.toString());
					try
					{
						if (inputStreamReader != null)
							inputStreamReader.close();
						if (fileStream != null)
							fileStream.close();
					}
					catch (IOException e2)
					{
					}
					if (fileTemp != null)
						fileTemp.delete();
					return;
				}
			}

			if (fileImage.exists())
			{
				try
				{
					// decodeFile returns null for data it cannot decode; the posted runnable then
					// does nothing.
					bitmap = BitmapFactory.decodeFile(fileImage
							.getAbsolutePath());
				}
				catch (Exception e)
				{
					return;
				}
				catch (OutOfMemoryError e)
				{
					// Out of memory while decoding: log, request a collection and give up; the
					// view keeps whatever it showed before.
					LOG.error("OutOfMemoryError:" + e.toString());
					try
					{
						System.gc();
					}
					catch (Exception e2)
					{
						LOG.error("System GC:" + e2.toString());
					}
					return;
				}

				handler.post(new ImageLoadRunnable(imageView, localPath, bitmap));
			}
		}

	}
}
