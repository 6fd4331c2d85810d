package com.tordetec.appsponsorsdk.video;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tordetec.appsponsorsdk.BuildConstant;
import com.tordetec.appsponsorsdk.PopupAd;
import com.tordetec.appsponsorsdk.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Class for caching and playing videos.
 * 
 */
@SuppressLint("NewApi")
public class VideoCacheHelper {
	/**
	 * Class name for log.
	 */
	private static final String TAG = "TORDETEC." + VideoCacheHelper.class.getSimpleName();

	/**
	 * Max video cache size in bytes: 32 * 1024 * 1024
	 */
	private static final long CACHE_FOLDER_SIZE_LIMITATION = 32 * 1024 * 1024;
	private static final String EXTERNAL_CACHE_FOLDER = "/appsponsors/";

	/**
	 * Error code reported when no external storage is available.
	 */
	public int ERROR_CODE_NO_EXTERNAL_STORAGE = 1;

	/**
	 * Error code reported when the video download connection failed.
	 */
	public int ERROR_CODE_CONNECTION_FAILED = 2;

	/**
	 * The video file download timeout
	 */
	private long timeout;

	// Listener notified about the cache state
	private VideoCacheHelperListener listener;

	// Handler for posting listener callbacks on the main thread
	private Handler videoCacheHandler;

	/**
	 * Default class constructor.
	 * 
	 * @param listener
	 *            the listener notified about the cache state.
	 */
	public VideoCacheHelper(VideoCacheHelperListener listener) {
		// The handler is bound to the main looper, so every callback posted through it runs on the
		// UI thread, whatever thread called into this class.
		videoCacheHandler = new Handler(Looper.getMainLooper());
		this.listener = listener;
	}
	/**
	 * Method that sets video file download timeout
	 * @param timeout The timeout being set
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Method for handling a file: downloads it if it is not cached yet, or notifies the listener
	 * that an existing video is ready to play.
	 * 
	 * @param url
	 *            The video url to play
	 * @param downloadOnly
	 *            set true if video must only be downloaded
	 * @param errorNotification
	 *            set false to prevent error notification
	 */
	public void handleFile(final String url, boolean downloadOnly, boolean errorNotification) {
		// The filePath variable will be used to store the externalStorage path,
		// Without checking if this directory exists, on createNewFile if the
		// directory appsponsors
		// does not exist, file are not saved
		final String externalStorageState = Environment.getExternalStorageState();

		// Condition to know if the external is attach to the Android Phone
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			String filePath = Environment.getExternalStorageDirectory() + EXTERNAL_CACHE_FOLDER;

			// Check if the directory exists, if not we must create it
			File fpath = new File(filePath);
			if (!fpath.exists()) {
				// mkdir creates only the last folder level and its result is ignored.
				fpath.mkdir();
			}

			// Create a md5 for the use to hide real file name
			String md5File = encodeMd5(url);

			// With no name to cache under, neither a download nor a listener callback happens.
			if (null != md5File) {
				handleEncryptedFile(md5File, url, downloadOnly, errorNotification);
			}
		} else if (null != listener) {
			setCacheErrorNoExternalStorage();
		}
	}

	/**
	 * Method for handling a file with an md5 as its name to be downloaded if necessary.
	 * 
	 * @param md5File
	 *            the file name to be downloaded
	 * @param url the url linked to the video to play
	 * @param downloadOnly
	 *            set true if video must only be downloaded
	 * @param errorNotification
	 *            set false to prevent error notification
	 */
	private void handleEncryptedFile(String md5File, String url, boolean downloadOnly, boolean errorNotification) {
		// The filePath variable will be used to store the externalStorage path,
		// Without checking if this directory exists, on createNewFile if the
		// directory appsponsors does not exist, file are not saved
		String filePath = Environment.getExternalStorageDirectory() + EXTERNAL_CACHE_FOLDER + md5File;

		// Check if the video exists
		File fCache = new File(filePath);
		boolean isCacheExists = fCache.exists();

		// If the file exists, the listener is notified that it is ready to play
		if (isCacheExists) {
			// The cached copy is used as is and no network request is made.
			handleExistingFile(filePath);
		} else {
			if (null != listener) {
				
				// In case of multiple call, some call might not want error notifications.
				if (!errorNotification) {
					// When error notifications are off, the caller only learns that nothing is
					// cached, and no download starts.
					listener.onNoCacheFileFound();
					return;
				} else if (!downloadOnly) {
					listener.onNoCacheFileFound();
				}
			}

			try {
				// Cleanup runs before the new download starts, so the file about to be written is
				// not counted against the limit.
				clearCacheFolder();
			} catch (Exception e) {
				Log.e(TAG, "Unexpected error occured during cache folder cleaning: ", e);
			}

			// Download the video into the cache
			downloadFile(fCache, url);
		}
	}
	
	/**
	 * Method for setting a Cache error no external storage.
	 */
	private void setCacheErrorNoExternalStorage() {
		videoCacheHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onCacheError(ERROR_CODE_NO_EXTERNAL_STORAGE);
			}
		});
	}
	
	/**
	 * Method for dropping what a failed download left of the file and setting a Cache error
	 * connection failed.
	 */
	private void setCacheErrorConnectionFailed(File video) {
		video.delete();
		if (null != listener) {
			videoCacheHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onCacheError(ERROR_CODE_CONNECTION_FAILED);
				}
			});
		}
	}

	/**
	 * Method for handling the necessary actions to dsiplay an existing video
	 * @param filePath the path to the video file to play
	 */
	private void handleExistingFile(final String filePath) {
		if (null != listener) {
			videoCacheHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFileReady();
					// onFileReady is always posted before onFileReadyToPlay, in the same
					// main-thread runnable.
					listener.onFileReadyToPlay(Uri.parse(filePath));
				}
			});
		}
	}

	/**
	 * Function used by the cache system to clear it.
	 */
	private void clearCacheFolder() {
		String strParentFile = Environment.getExternalStorageDirectory() + EXTERNAL_CACHE_FOLDER;
		File fParentFile = new File(strParentFile);

		// If the folder is missing, fileSize returns 0, so nothing is cleared.
		long intCacheSize = fileSize(fParentFile);
		// Check Size of Cache, if he is more than define we clear the cache
		if (fParentFile.isDirectory() && intCacheSize > CACHE_FOLDER_SIZE_LIMITATION) {

			File[] items = fParentFile.listFiles();

			ArrayList<File> listFiles = new ArrayList<File>(Arrays.asList(items));

			// Sort File list
			sortFileList(listFiles);

			// Delete File
			deleteFileList(intCacheSize, listFiles);
		}

	}

	/**
	 * Method for deleting a list of files
	 * 
	 * @param intCacheSize
	 *            The initial cache size occupied
	 * @param listFiles
	 *            List of files to be deleted
	 */
	private void deleteFileList(long intCacheSize, ArrayList<File> listFiles) {
		// This is the excess over the limit. For example, a 40 MiB folder with a 32 MiB limit
		// leaves 8 MiB to free, and files are deleted until that much is gone.
		long intNewCacheSize = intCacheSize - CACHE_FOLDER_SIZE_LIMITATION;

		int intSizeOfList = listFiles.size();
		for (int i = 0; i < intSizeOfList; i++) {
			File item = listFiles.get(i);
			// The size is read before delete(), because a deleted file reports length 0.
			intNewCacheSize = intNewCacheSize - fileSize(item);
			item.delete();
			if (intNewCacheSize <= 0) {
				break;
			}
		}
	}

	/**
	 * Method for sorting a list of files by modified date
	 * 
	 * @param listFiles
	 *            The list of files to be sorted
	 */
	private void sortFileList(ArrayList<File> listFiles) {
		// Files are sorted ascending by lastModified, so the oldest are deleted first. Explicit
		// comparison avoids subtracting the two longs.
		Collections.sort(listFiles, new Comparator<File>() {
			@Override
			public int compare(File f, File f2) {
				long modified = f.lastModified();
				long modified2 = f2.lastModified();
				return modified < modified2 ? -1 : (modified == modified2 ? 0 : 1);
			}
		});
	}

	/**
	 * Method for computing the overall size occupied by a file or a folder and its content.
	 * 
	 * @param file
	 *            folder that has to be computed for its folder size.
	 * @return the total size of folder size.
	 */
	private long fileSize(File file) {
		long size = 0;
		if (file.exists()) {
			if (file.isDirectory()) {
				// Recurses into subfolders, so nested content counts toward the cache size.
				for (File child : file.listFiles()) {
					size += fileSize(child);
				}
			} else {
				size = file.length();
			}
		}

		return size;
	}

	/**
	 * Download the mediafile
	 * 
	 * @param video
	 *            The file the video is saved to
	 * @param urlString
	 *            The url to the video file to download
	 */
	private void downloadFile(final File video, final String urlString) {
		if (BuildConstant.isDebugBuild) {
			Log.d(TAG, "try to download " + urlString + " to " + video.toString());
		}

		AsyncTask<String, Integer, Long> asyncTask = new AsyncTask<String, Integer, Long>() {
			@Override
			protected Long doInBackground(String... urlStrings) {
				if (urlStrings.length < 1) {
					return 0L;
				}
				HttpURLConnection connection = null;
				long total = 0;
				try {
					long start = System.currentTimeMillis();
					URL url = new URL(urlStrings[0]);
					connection = (HttpURLConnection) url.openConnection();
					// 10 * 60 * 1000 = 600000 ms, so the connect timeout is ten minutes. The
					// overall wait is bounded by the get() timeout in the caller.
					connection.setConnectTimeout(10 * 60 * 1000);
					connection.connect();
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						int contentLength = connection.getContentLength();
						if (BuildConstant.isDebugBuild) {
							Log.d(TAG, "video file size " + contentLength / 1024 + "k");
						}
						// The file is created only after an HTTP 200, so other response codes
						// leave no cache entry.
						video.createNewFile();
						total = resolveFileSize(video, connection);
						if (BuildConstant.isDebugBuild) {
							Log.d(TAG, "total download " + total / 1024 + "k");
							long end = System.currentTimeMillis();
							Log.d(TAG, "total download time : " + (end - start) / 1000 + "s");
						}

						if (!isCancelled()) {
							videoCacheHandler.post(new Runnable() {
								@Override
								public void run() {
									if (null != listener) {
										listener.onFileReady();
									}
								}
							});
						}
					} else {
						setCacheErrorConnectionFailed(video);
					}

				} catch (MalformedURLException e) {
					Log.e(TAG, "MalformedURLException occured during file download: ", e);
					setCacheErrorConnectionFailed(video);
				} catch (IOException e) {
					Log.e(TAG, "IOException occured during file download: ", e);
					setCacheErrorConnectionFailed(video);
				} catch (Exception e) {
					Log.e(TAG, "Unexpected error occured during file download: ", e);
					setCacheErrorConnectionFailed(video);
				} finally {
					if (connection != null)
						connection.disconnect();
				}
				// The task result is always 0 and the caller ignores it. Completion is reported
				// only through the listener.
				return 0L;
			}
		};

		// this function is used for timeout
		try {
			long videoCacheTimeout = timeout; 
			if (videoCacheTimeout == 0) {
				// A timeout of 0 means it was never set, so it falls back to the default load timeout.
				videoCacheTimeout = PopupAd.APS_DEFAULT_LOAD_TIMEOUT_MILLISECONDS;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// get() blocks the calling thread until the download ends or the timeout passes,
				// so handleFile does not return before then. THREAD_POOL_EXECUTOR from API 11
				// keeps this download from queuing behind other tasks on the serial executor.
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString).get(videoCacheTimeout, TimeUnit.MILLISECONDS);
			} else {
				asyncTask.execute(urlString).get(videoCacheTimeout, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "Interrupted exception was occured during ad loading", e);
		} catch (ExecutionException e) {
			Log.e(TAG, "Excution exception was occured during ad loading", e);
		} catch (TimeoutException e) {
			// cancel(true) interrupts the worker. Its isCancelled() check then stops onFileReady
			// from being posted for a download that ran past the timeout, whose file is dropped.
			asyncTask.cancel(true);
			setCacheErrorConnectionFailed(video);
		}
	}

	/**
	 * Resolve the file size
	 * 
	 * @param video
	 *            The file to be resolved
	 * @param connection
	 *            The http url connection to use for the file download
	 * @return The total bytes download
	 * @throws IOException
	 */
	private long resolveFileSize(File video, HttpURLConnection connection) throws IOException {
		// Both streams are closed in the finally block even if copying fails partway.
		InputStream ips = connection.getInputStream();
		FileOutputStream out = new FileOutputStream(video);
		long total = 0;
		try {
			total = IOUtils.copyLarge(ips, out);
		} finally {
			IOUtils.closeQuietly(ips);
			IOUtils.closeQuietly(out);
		}
		return total;
	}
	/**
	 * Method for creating a md5 file name from the original url
	 * @param url The original url to be encoded into md5
	 * @return The md5 file name
	 */
	private static String encodeMd5(String url) {
		String md5String = null;

		// A null or empty url yields null. The caller then does nothing and sends no callback.
		if (null != url && !url.isEmpty()) {
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(url.getBytes());
				byte messageDigest[] = digest.digest();

				// Create Hex String
				StringBuffer md5Buffer = new StringBuffer();
				for (byte aMessageDigest : messageDigest) {
					// Masking with 0xFF stops sign extension: byte -1 gives "ff" instead of
					// "ffffffff".
					String h = Integer.toHexString(0xFF & aMessageDigest);
					while (h.length() < 2)
						h = "0" + h;
					md5Buffer.append(h);
				}

				md5String = md5Buffer.toString();
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		return md5String;
	}
}
