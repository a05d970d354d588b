/*
 * Runs in the background to download a zipped bundle, check its MD5 and unpack it into
 * Bundles/<app version>/<ver>, the folder UpdateModule.checkNew scans. onStartCommand reads url,
 * ver and md5 from the intent and runs one DownloadTask. The task downloads to
 * Bundles/<ver>.download, verifies the digest, and replaces the version folder with the archive's
 * contents. onPostExecute then stops the service. START_NOT_STICKY means the system does not
 * restart an interrupted download.
 */
package com.norlezo.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.norlezo.MainApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateService extends Service {

	private final String TAG = "NorleZo";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String url = intent.getStringExtra("url");
		String ver = intent.getStringExtra("ver");
		String md5 = intent.getStringExtra("md5");

		Log.i(TAG, "UpdateService start var : " + ver + " md5 : " + md5);

		// doInBackground runs off the main thread; ctx is this service, used for its external
		// files folder.
		new DownloadTask(this, ver, md5).execute(url);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "UpdateService onDestroy");
		super.onDestroy();
	}

	class DownloadTask extends AsyncTask<String, Integer, String> {

		private Context ctx;
		private String ver;
		private String md5;

		public DownloadTask(Context ctx, String ver, String md5) {
			this.ctx = ctx;
			this.ver = ver;
			this.md5 = md5;
		}
		@Override
		protected String doInBackground(String... params) {
			try {

				File dir = new File(ctx.getExternalFilesDir("Bundles"), MainApplication.getVersion());
				File bundle = new File(dir, ver + "/android/index.android.bundle");
				// Skips the work when the bundle is already unpacked, for example from an earlier
				// start with the same ver.
				if(bundle.exists()){
					Log.i(TAG, "bundle exists : " + bundle.getAbsolutePath());
					return null;
				}


				URL url = new URL(params[0]);
				File file = download(url);
				Log.i(TAG, "file url : " + url + ", size: " + file.length());

				String fileMd5 = getFileMD5(file);
				// getFileMD5 gives lowercase hex and equals is case-sensitive, so md5 must arrive
				// in lowercase to pass; on a mismatch the downloaded file stays and nothing is
				// unpacked.
				if (!fileMd5.equals(md5)) {
					return "md5 check error";
				}

				File folder = new File(dir, ver);
				// Removes a folder left by an earlier run so its files don't mix with the new
				// archive's.
				if(folder.exists()) {
					delete(folder);
				}

				unzip(file, folder);

				// A bundle that is missing, not a file, or 1024 bytes or smaller makes the whole
				// version folder go away, so checkNew never offers it.
				if (!bundle.exists() || !bundle.isFile() || bundle.length() <= 1024 ) {
					delete(folder);
				}

				file.delete();
			}
			catch (IOException|NoSuchAlgorithmException e) {
				// Failures are only printed; null is still returned, so onPostExecute logs no
				// error for them.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.i(TAG, "down lod percent:" + values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null)
				Log.i(TAG, "error:" + result);
			Log.i(TAG, "process end");
			stopSelf();
		}

		File download(URL url) throws IOException {

			File output = new File(ctx.getExternalFilesDir("Bundles"), ver + ".download");
			Log.i(TAG, "download function file path:"+output.getAbsolutePath());

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();

			// Any status other than 200 aborts before the output file is touched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("error http");

			int length = conn.getContentLength();
			if (output.exists()) {
				output.delete();
			}

			InputStream input = conn.getInputStream();
			OutputStream out = new FileOutputStream(output);

			try
			{
				byte[] bytes = new byte[4096];
				int n;
				long total = 0L;

				while ((n = input.read(bytes)) != -1) {
					total += n;
					if (length > 0) {
						// Runs only when the server sends a length; the long arithmetic avoids
						// overflow, so 2048 of 8192 bytes gives 25.
						publishProgress(new Integer[]{(int)(100L * total / length)});
					}
					out.write(bytes,0, n);
				}
			} finally {
				input.close();
				out.close();
			}

			return output;
		}

		String getFileMD5(File file) throws NoSuchAlgorithmException, IOException {
			if (!file.isFile()) {
				return null;
			}

			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = null;
			byte[] buffer = new byte[1024];
			int len;

			in = new FileInputStream(file);
			while ((len = in.read(buffer,0,1024)) != -1) {
				digest.update(buffer,0,len);
			}
			in.close();

			return convertHashToString(digest.digest());
		}

		String convertHashToString(byte[] b) {
			String result = "";
			for (int i = 0; i < b.length; i++) {
				// Adding 0x100 forces three hex digits, and dropping the first leaves a
				// zero-padded two-digit byte: 0x0a becomes 10a, then 0a.
				result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
			}
			return result.toLowerCase();
		}

		/** Deletes a file, or a folder with everything in it. */
		void delete(File file) {
			// listFiles returns null for a plain file, which ends the recursion.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
			file.delete();
		}

		void unzip(File source, File dir) throws IOException {

			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(source)));

			try
			{
				int bufferSize = 1024 * 8;
				byte[] buffer = new byte[bufferSize];
				// The trailing separator keeps a sibling such as 1.20 from passing the prefix
				// check for folder 1.2.
				String canonicalDir = dir.getCanonicalPath() + File.separator;

				for (ZipEntry zipEntry; (zipEntry = zin.getNextEntry()) != null;) {

					File entryFile = new File(dir, zipEntry.getName());
					// skip entries that would land outside the target folder
					if (!entryFile.getCanonicalPath().startsWith(canonicalDir)) {
						continue;
					}
					File dirEntry = zipEntry.isDirectory() ? entryFile : entryFile.getParentFile();

					// Parent folders are created for each entry, since an archive may list files
					// before or without their directories.
					if (!dirEntry.isDirectory() && !dirEntry.mkdirs()) {
						throw new FileNotFoundException("Failed to ensure directory: " + dirEntry.getAbsolutePath());
					}

					if (zipEntry.isDirectory()) {
						continue;
					}

					FileOutputStream fout = new FileOutputStream(entryFile);

					try
					{
						// read returns -1 at the end of the current entry, not of the whole
						// archive.
						for (int c = zin.read(buffer); c != -1; c = zin.read(buffer)) {
							fout.write(buffer, 0, c);
						}
					}
					finally
					{
						fout.close();
					}
				}
			}
			finally
			{
				zin.close();
			}
		}
	}
}
