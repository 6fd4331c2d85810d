package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.util.Log;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.CampaignInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Manages the fetching and storage of assets (images)
 *
 */
@TargetApi(3)
public class AssetManager {
	private static final String TAG = AssetManager.class.getSimpleName();
	
	// A day
	private static final int ASSET_CACHE_PERIOD = 1000 * 60 * 60 * 24;
	
	private File mCachePath;
	/**
	 * Key to in-flight fetch. It is guarded by this AssetManager's monitor, both in fetchItem and
	 * in FetchTask.onPostExecute.
	 */
	private Map<String, FetchItem> currentFetchItems;
	
	public AssetManager(File cacheDir) throws FileNotFoundException {
		mCachePath = cacheDir;
		currentFetchItems = new HashMap<String, FetchItem>();

		// Ensure that the cache path exists and is writable
		if (!mCachePath.exists() && !mCachePath.mkdirs()) {
			throw new FileNotFoundException("Could not create cache path: " + cacheDir);
		}
		if (!mCachePath.canWrite()) {
			throw new FileNotFoundException("Cache path: " + cacheDir + " is not writable");
		}
	}

	public void fetchStaticAssets() {
		for (StaticAsset asset : StaticAsset.values())
			fetchItem(asset.getAssetKey(), asset.getRemoteURL());
	}

	/**
	 * Defines the interface to listen to events from the FetchTask
	 */
	public static interface FetchListener {
		/**
		 * Called when the asset has completed the fetching process.
		 * 
		 * @param success		Whether or not the fetch operation was successful
		 * @param item			FetchItem object that's used to query more details about the resource
		 */
		abstract public void onFetchComplete(boolean success, FetchItem item);
		
		/**
		 * Called to notify the progress of a fetch operation.
		 * 
		 * @param item			FetchItem object that's used to query more details about the resource
		 * @param current		Current amount downloaded
		 * @param total			Total size downloaded
		 */
		abstract public void onFetchProgress(FetchItem item, int current, int total);
	}
	
	/**
	 * Basic listener that only requires to override the onFetchComplete method
	 */
	public static abstract class SimpleFetchListener implements FetchListener {
		public void onFetchProgress(FetchItem item, int current, int total) {}
	}
	
	/**
	 * Utility class to bind all the information about an asset to fetch
	 *
	 */
	public class FetchItem {
		/**
		 * Whether or not the item has already been fetched
		 */
		boolean success;
		/**
		 * Key to store the item with
		 */
		String key;
		/**
		 * URL of remote object
		 */
		String url;
		/**
		 * Path into cache that the file is stored in after the fetch (null if fetch was unsuccessful)
		 */
		File path;
		/**
		 * Listeners that get notified on completion
		 */
		List<FetchListener> listeners;
		
		public FetchItem(String key, String url) {
			this.key = key;
			this.url = url;
			// Path is null unless a readable file for the key already exists.
			this.path = getCachedFile(getKey());
			this.listeners = Collections.synchronizedList(new ArrayList<FetchListener>());
		}
		
		public List<FetchListener> getListeners() {
			// Returns a copy, so callbacks can iterate it while other threads add listeners.
			return new ArrayList<FetchListener>(listeners);
		}
		
		public void addListener(FetchListener l) {
			if (l != null)
				listeners.add(l);
		}
		
		public String getUrl() {
			return url;
		}
		public String getKey() {
			return key;
		}
		public File getPath() {
			return path;
		}
		/**
		 * Returns the file object used to indicate that the file is in the process of downloading
		 */
		public File getIncompleteFile() {
			return new File(mCachePath, getKey() + ".incomplete");
		}
		/**
		 * Returns whether or not the file has already been cached. The item is only considered cached
		 * if there is no leftover incomplete marker and there is an existing file that is not expired
		 */
		public boolean isCached() {
			File incompleteFile = getIncompleteFile();
			// If an incomplete file lock exists alongside a cached path, an earlier fetch did not
			// finish, so both the partial file and the lock file are deleted.
			if (incompleteFile.exists() && this.path != null) {
				this.path.delete();
				incompleteFile.delete();
				return false;
			}
			
			// Expiry is inclusive. A file modified exactly 86,400,000 ms ago is still cached, and
			// one modified 25 hours ago is not.
			return (this.path != null && this.path.exists() &&
					System.currentTimeMillis() - this.path.lastModified() <= ASSET_CACHE_PERIOD);
		}
		
		public boolean isSuccess() {
			return success;
		}
	}
	
	private class FetchTask extends AsyncTask<Void, Integer, FetchItem> {
		int total;
		FetchItem item;

		public FetchTask(FetchItem item) {
			this.item = item;
		}

		@Override
		protected FetchItem doInBackground(Void... params) {
			File path = getCachedFile(item.getKey());
			File incompleteFile = item.getIncompleteFile();

			if (item.isCached()) {
				item.success = true;
				item.path = path;
				return item;
			}

			Log.v(TAG, "Fetching item: " + item.getKey());
			try {
				// The marker is created before downloading. If the download never finishes, the
				// next isCached call discards the partial file. If creating the marker fails, this
				// is only logged and the download continues.
				incompleteFile.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "Could not write incompeteFile: " + incompleteFile.getAbsolutePath());
			}

			HttpClient httpClient = VoxelSDK.getApiClient().getHttpClient();
			HttpGet request = new HttpGet();
			request.setURI(URI.create(item.getUrl()));

			HttpResponse response = null;

			// Every early return below leaves success false.
			item.success = false;

			try {
				response = httpClient.execute(request);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				Log.e(TAG, "Error fetching asset: " + item.getKey(), e);
			}

			if (response == null) {
				return item;
			}

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return item;
			}

			HttpEntity content = response.getEntity();
			if (content == null) {
				return item;
			}

			// getContentLength is -1 when the length is unknown.
			total = (int)content.getContentLength();
			try {

				// Construct file (currently overwriting any file with the same key)
				item.path = new File(mCachePath, item.key);
				if (!item.path.exists()) {
					item.path.createNewFile();
				}

				InputStream in = content.getContent();
				// false truncates any existing file with the same key.
				FileOutputStream out = new FileOutputStream(item.path, false);

				byte[] buffer = new byte[2048];

				int count = 0;
				int read = 0;

				// read returns -1 at end of stream. Zero-byte reads keep looping.
				while ((read = in.read(buffer)) >= 0) {
					out.write(buffer, 0, read);
					count += read;

					// The running byte count reaches onProgressUpdate on the main thread.
					publishProgress(count);
				}

				in.close();
				out.close();

				// Currently just updating the modified date time so we know when it was
				// last fetched
				item.path.setLastModified(System.currentTimeMillis());
				item.success = true;

				// The marker is removed only after a full download. If an exception occurs, it
				// remains.
				incompleteFile.delete();

				Log.v(TAG, String.format("Successfully fetched %s, size: %d", item.getKey(), total));
			} catch (IllegalStateException e) {
				// Just ignore
			} catch (IOException e) {
				// Just ignore
			}
			return item;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			for (FetchListener listener : item.getListeners()) {
				// TODO: should probably just pass in all the values array
				listener.onFetchProgress(item, values[0], total);
			}
		}

		@Override
		protected void onPostExecute(FetchItem item) {
			// Locks the same monitor as fetchItem, so removal cannot race a lookup of the same
			// key.
			synchronized(AssetManager.this) {
				currentFetchItems.remove(item.getKey());
			}

			// An item without a path is reported as a failure even if success was set.
			if (item.getPath() == null) {
				item.success = false;
			}
			
			for (FetchListener listener : item.getListeners()) {
				listener.onFetchComplete(item.isSuccess(), item);
			}
		}
	}
	
	/**
	 * While a key is in flight, later callers only add their listener, and their url is ignored. A
	 * cached hit calls the listener synchronously and is never added to currentFetchItems.
	 */
	public synchronized void fetchItem(String key, String url, FetchListener listener) {
		FetchItem fetchItem = currentFetchItems.get(key);
		// Don't schedule the task if it is already fetching
		if (fetchItem != null) {
			fetchItem.addListener(listener);
			return;
		}
		
		fetchItem = new FetchItem(key, url);
		fetchItem.addListener(listener);
		
		if (fetchItem.isCached()) {
			fetchItem.success = true;
			
			// Send out the callback immediately if there is a cached version
			if (listener != null)
				listener.onFetchComplete(true, fetchItem);
			
			return;
		}
		
		currentFetchItems.put(key, fetchItem);
		
		FetchTask fetchTask = new FetchTask(fetchItem);
		fetchTask.execute();
	}
	public void fetchItem(String key, String url) {
		fetchItem(key, url, null);
	}
	
	/**
	 * Fetches the image of a campaign creative
	 */
	public void fetchCampaignCreative(CampaignInfo.Creative creative, FetchListener listener) {
		if (creative == null) {
			return;
		}
		fetchItem(creative.getAssetKey(), creative.getImageURL(), listener);
	}
	
	public void fetchAppIcon(AppIcon appIcon, FetchListener listener) {
		if (appIcon == null) {
			return;
		}
		fetchItem(appIcon.getAssetKey(), appIcon.getURL(), listener);
	}
	
	public void fetchStaticAsset(StaticAsset asset, FetchListener listener) {
		if (asset == null) {
			return;
		}
		fetchItem(asset.getAssetKey(), asset.getRemoteURL(), listener);
	}

	private File getCachedFile(String key) {
		File res = new File(mCachePath, key);
		// Returns null when the file is missing or unreadable.
		return res.canRead() ? res : null;
	}
	
	// Schedules the cached file for the key to be deleted on exit
	public void cleanup(String key) {
		File file = getCachedFile(key);
		if (file != null && file.exists()) {
			// The file remains, and still counts as cached, until the JVM exits normally.
			file.deleteOnExit();
		}
	}
}
