/*
 * Loads a bitmap for an ImageView from a URL, trying a shared in-memory cache, then a file in the
 * app cache directory, then the network. start() applies a cached bitmap at once or launches
 * ImageDownloaderTask, whose doInBackground calls loadBitmap to read, download, decode and cache,
 * and whose onPostExecute calls applyBitmap. The name derived from the URL serves as both disk
 * file name and memory cache key, so instances for the same URL share both.
 */
package pl.meldabex.wu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class ImageDownloader
{
	private static final int IO_BUFFER_SIZE = 4 * 1024;

	private static final int	BITMAP_CACHE_CAPACITY = 20;

	/**
	 * Access-ordered map shared by all instances; removeEldestEntry drops the least recently used
	 * entry once a put takes it past 20 entries. Reads and writes are synchronized because
	 * background tasks insert while the UI thread reads.
	 */
	private static final HashMap<String, Bitmap> sBitmapCache = new LinkedHashMap<String, Bitmap>(10, 0.75f, true)
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> entry)
		{
			return this.size() > BITMAP_CACHE_CAPACITY;
		}
	};

	private File mCacheDir;
	private String mUrl;
	private String mFileName;

	/**
	 * Weak so a pending download does not keep the view reachable; if the view has been collected,
	 * applyBitmap does nothing.
	 */
	private WeakReference<ImageView> mImageViewRef;

	private Bitmap mBitmap;

	public ImageDownloader(String url, ImageView imageView)
	{
		this.mUrl = url;
		this.mImageViewRef = new WeakReference<ImageView>(imageView);
		this.mFileName = nameFromUrl(this.mUrl);
		this.mCacheDir = imageView.getContext().getCacheDir();
	}

	/**
	 * Applies the cached bitmap or starts the background loading task
	 */
	public void start()
	{
		this.mBitmap = getBitmapFromCache();
		if (this.mBitmap != null)
			applyBitmap();
		else
			try
			{
				// execute() throws RejectedExecutionException when the executor cannot take the
				// task; it is only logged and the view keeps its current image.
				new ImageDownloaderTask().execute();
			}
			catch (RejectedExecutionException e)
			{
				Log.e("wu", "ImageDownloader: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
			}
	}

	/**
	 * Downloads file, following a single temporary redirect
	 */
	private void download(File file) throws MalformedURLException, IOException, Exception
	{
		Log.d("wu", "ImageDownloader downloading: " + this.mUrl);

		// Preparing connection
		HttpURLConnection conn = (HttpURLConnection) new URL(this.mUrl).openConnection();
		// Only a 302 is followed, once, to its Location header; any other status goes straight to
		// getInputStream.
		conn.setInstanceFollowRedirects(false);
		conn.setDoInput(true);
		conn.connect();
		if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
		{
			// Redirect location
			String location = conn.getHeaderField("Location");
			Log.d("wu", "ImageDownloader redirected to: " + location);

			// Reconnecting
			conn.disconnect();
			conn = (HttpURLConnection) new URL(location).openConnection();
			conn.setDoInput(true);
			conn.connect();
		}

		// Saving file
		InputStream is = conn.getInputStream();
		OutputStream os = new FileOutputStream(file);
		byte[] data = new byte[IO_BUFFER_SIZE];
		int bytesRead = 0;
		while ((bytesRead = is.read(data)) != -1)
			os.write(data, 0, bytesRead);

		is.close();
		os.close();

		conn.disconnect();
	}

	/**
	 * Makes file name from url
	 */
	private String nameFromUrl(String url)
	{
		// Joins host, path segments and query with '_', after turning '=' and '&' in the query
		// into '_'. Example: host h, path /a/b.png, query x=1&y=2 gives h_a_b.png_x_1_y_2.
		Uri uri = Uri.parse(url);
		String filename = uri.getHost();
		if (filename == null)
			filename = "";
		List<String> segments = uri.getPathSegments();
		for (String s : segments)
		{
			if (filename.length() > 0)
				filename += "_";
			filename += s;
		}

		String query = uri.getQuery();
		if (query != null)
			filename += "_" + query.replace("=", "_").replace("&", "_");

		return filename;
	}

	/**
	 * Loads bitmap from cache directory, downloading it first if needed
	 */
	private void loadBitmap()
	{
		File file = new File(this.mCacheDir, this.mFileName);
		this.mBitmap = null;

		try
		{
			// A null decode (file missing, unreadable or not an image) triggers a download that
			// overwrites the file and a second decode; a download exception is logged and leaves
			// mBitmap null.
			this.mBitmap = decodeFromStream(file);
			if (this.mBitmap == null)
			{
				download(file);
				this.mBitmap = decodeFromStream(file);
			}
		}
		catch (Exception e)
		{
			Log.e("wu", "ImageDownloader: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
		}

		if (this.mBitmap != null)
			addBitmapToCache(this.mBitmap);
	}

	/**
	 * Applies downloaded bitmap to image view
	 */
	private void applyBitmap()
	{
		// Returns and stop if image view not exists
		ImageView imageView = this.mImageViewRef.get();
		// A collected view or a null bitmap leaves the screen unchanged.
		if (imageView == null)
			return;

		// Applies to image view
		if (this.mBitmap != null)
			imageView.setImageBitmap(this.mBitmap);
	}

	/**
	 * Decodes file, handling out of memory errors
	 */
	private Bitmap decodeFromStream(File file)
	{
		Log.d("wu", "ImageDownloader: decodeFromStream(\"" + file.getName() + "\")");
		
		// Returns null instead of throwing: a missing file surfaces as a swallowed
		// FileNotFoundException, and an OutOfMemoryError is logged after a GC request.
		Bitmap bm = null;
		try
		{
			FileInputStream fis = new FileInputStream(file);
			try
			{
				bm = BitmapFactory.decodeStream(fis, null, null);
			}
			catch (OutOfMemoryError e)
			{
				System.gc();
				Log.e("wu", "ImageDownloader: OutOfMemoryError occurred while decoding file: " + file.getName());
			}
			fis.close();
		}
		catch (Exception e)
		{
		}
		return bm;
	}

	/**
	 * Add bitmap to cache
	 */
	private void addBitmapToCache(Bitmap bitmap)
	{
		if (bitmap != null)
			synchronized (sBitmapCache)
			{
				sBitmapCache.put(this.mFileName, bitmap);
			}
	}

	/**
	 * Gets bitmap from cache
	 */
	private Bitmap getBitmapFromCache()
	{
		synchronized (sBitmapCache)
		{
			Bitmap bitmap = sBitmapCache.get(this.mFileName);
			if (bitmap != null)
			{
				// Bubble up
				sBitmapCache.remove(this.mFileName);
				sBitmapCache.put(this.mFileName, bitmap);
				Log.d("wu", "ImageDownloader loaded bitmap from cache: " + this.mFileName);
				return bitmap;
			}
		}

		return null;
	}

	/**
	 * Loads the bitmap in background and applies it to the image view
	 */
	private class ImageDownloaderTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... args)
		{
			loadBitmap();
			return null;
		}

		@Override
		protected void onPostExecute(Void arg)
		{
			applyBitmap();
		}
	}
}
