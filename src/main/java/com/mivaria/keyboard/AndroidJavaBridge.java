/*
 * Gives native code a set of Android helpers that work through a passed Activity: clipboard text,
 * display density, size and diagonal, navigation bar heights, total RAM, reading files and content
 * URIs, sharing an image through a chooser, and moving the task to the back. Results come back as
 * plain values, Points or byte arrays, with null or -1 where reading fails. A recursive scan of
 * external storage reports each file ending in ".eabookmark" through the native
 * foundedBookmarkFilePath callback. stopSearching sets a flag that the scan checks before each
 * entry; when it is set, the scan calls the native searchingStoped and unwinds.
 */
package com.mivaria.keyboard;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class AndroidJavaBridge {

	private static final String TAG = "AndroidJavaBridge";
	/**
	 * Set by stopSearching and cleared when findBookmarks() starts, so each new scan begins
	 * unstopped.
	 */
	private boolean shouldStopSearching = false;

	public String clipboardString(Activity activity) {

		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		// An empty clipboard, or an item without text, gives an empty string.
		CharSequence text = clip == null ? null : clip.getItemAt(0).getText();
		return text == null ? "" : text.toString();

	}

	public void setStringToClipboard(Activity activity, String string) {

		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip label is left empty, and clipboardString reads back only the first item's text.
		ClipData clip = ClipData.newPlainText("", string);
		clipboard.setPrimaryClip(clip);

	}

	public float screenDensity(Activity activity) {

		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager w = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		// From API 17 the real metrics give the full display without subtracting system
		// decorations such as the navigation bar; older versions give only the app-usable area.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			d.getRealMetrics(displayMetrics);
		} else {
			d.getMetrics(displayMetrics);
		}
		return displayMetrics.density;

	}

	public Point navigationBarHeights(Activity activity) {

		Resources resources = activity.getResources();

		// getIdentifier returns 0 when the platform has no such dimen resource, so the > 0 checks
		// below leave that height at 0.
		int navigationBarId = resources.getIdentifier("navigation_bar_height",
				"dimen", "android");
		int navigationBarLandscapeId = resources
				.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
		boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		int navigationBarHeight = 0;
		int navigationBarHeightLandscape = 0;
		// A device with a permanent menu key or a hardware back key is treated as having no
		// on-screen bar, so both heights stay 0.
		if (navigationBarId > 0 && !hasMenuKey && !hasBackKey) {
			navigationBarHeight = resources.getDimensionPixelSize(navigationBarId);
			Log.d(TAG, "-------------------------------------------------------------------------------- "
					+ "  Navigation Bar Height: " + resources
							.getDimensionPixelSize(navigationBarId));
		}

		if (navigationBarLandscapeId > 0 && !hasMenuKey
				&& !hasBackKey) {
			navigationBarHeightLandscape = resources
					.getDimensionPixelSize(navigationBarLandscapeId);
			Log.d(TAG, "-------------------------------------------------------------------------------- "
					+ "  Navigation Bar Height Landscape: " + resources
							.getDimensionPixelSize(
									navigationBarLandscapeId)
					);
		}
		// x holds the portrait height and y the landscape height, both in pixels.
		return new Point(navigationBarHeight, navigationBarHeightLandscape);

	}

	public Point screenSize(Activity activity) {

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager w = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			d.getRealMetrics(metrics);
		} else {
			d.getMetrics(metrics);
		}
		int height = metrics.heightPixels;

		int width = metrics.widthPixels;
		Log.d(TAG, "-------------------------------------------------------------------------------- "
				+ "  Device screen width: " + width);
		Log.d(TAG, "-------------------------------------------------------------------------------- "
				+ "  Device screen Height: " + height);

		// x is the width and y the height, in pixels, for the current orientation.
		return new Point(width, height);

	}

	public float screenDiagonalInches(Activity activity) {

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager w = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			d.getRealMetrics(metrics);
		} else {
			d.getMetrics(metrics);
		}
		int densityDpi = metrics.densityDpi;
		// densityDpi is the density bucket, so the result is approximate; for example, 1080x1920
		// pixels at 480 dpi gives 2.25 by 4 inches and a diagonal of about 4.59 inches.
		float heightInches = (float) metrics.heightPixels / densityDpi;
		float widthInches = (float) metrics.widthPixels / densityDpi;
		return android.util.FloatMath.sqrt(widthInches * widthInches + heightInches * heightInches);

	}

	public void unclockInterfaceOrientations(Activity activity) {

		// Lets the system choose the orientation again, undoing any earlier fixed orientation
		// request.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

	}

	public void shareData(byte[] data, Activity activity) {

		// The image always goes to the same file under the public Pictures directory, so each call
		// overwrites the previous image.
		String fileName = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/EssentialAnatomy/image.png";
		File f = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/EssentialAnatomy");
		// mkdirs also creates missing parents; if creation fails, opening the file below throws
		// and the method ends without sharing.
		if (!f.exists()) {
			f.mkdirs();
		}

		try (BufferedOutputStream stream = new BufferedOutputStream(
				new FileOutputStream(new File(fileName)))) {
			stream.write(data);
			stream.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// Nothing is shared when the image could not be written whole.
			return;
		}
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "title");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "message");
		// FileProvider turns the file into a content URI under the authority
		// "<package>.fileprovider", which must be declared in the manifest with a path covering
		// this directory; the read-grant flag lets the chosen app open that URI.
		emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
				activity.getPackageName() + ".fileprovider", new File(fileName)));
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The message/rfc822 type steers the chooser toward email apps.
		emailIntent.setType("message/rfc822");
		activity.startActivity(Intent.createChooser(emailIntent, "Send to..."));

	}

	/**
	 * Reads until the stream reports end of data and returns everything in one array.
	 */
	private static byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024 * 1024;
		byte[] buffer = new byte[bufferSize];

		// we need to know how may bytes were read to write them to the
		// byteBuffer
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			// Only the len bytes read on this pass are appended, so a short final read adds no
			// stale bytes from earlier passes.
			byteBuffer.write(buffer, 0, len);
		}

		// and then we can return your byte array.
		return byteBuffer.toByteArray();
	}

	/**
	 * Opens any URI the ContentResolver can handle and returns null if opening or reading throws.
	 */
	public byte[] dataFromUrl(String url, Activity activity) {
		Uri uri = Uri.parse(url);
		byte[] bytesArray = null;
		// try-with-resources closes the stream even when reading fails.
		try (InputStream inputStream = activity.getContentResolver()
				.openInputStream(uri)) {
			bytesArray = readBytes(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytesArray;
	}

	public long availableDeviceRam(Activity activity) {

		// MemoryInfo.totalMem exists from API 16, and older versions parse /proc/meminfo instead;
		// both paths return megabytes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return devRam(activity);
		} else {
			return deviceRamFromSystemFile();
		}

	}

	public long deviceRamFromSystemFile() {
		String load;
		long ramInMegaBytes;
		try {
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader reader = new BufferedReader(fileReader, 8192);
			load = reader.readLine();
			// The first line of /proc/meminfo has the form "MemTotal:  3882148 kB", so whitespace
			// splitting puts the number at index 1, and 3882148 / 1024 gives 3791 MB after integer
			// truncation.
			String[] values = load.split("\\s+");
			for (String value : values) {
				Log.i(load, value + "\t");
			}
			// the second token of the first line holds the amount in kB
			ramInMegaBytes = Integer.parseInt(values[1]) / 1024;
			reader.close();

			Log.d(TAG, "-------------------------------------------------------------------------------- "
					+ "  Device ram: " + ramInMegaBytes);
		} catch (IOException ex) {
			// Only read failures map to -1; the parse above is outside this catch.
			ramInMegaBytes = -1;
		}

		return ramInMegaBytes;

	}

	public long devRam(Activity activity) {
		ActivityManager actManager = (ActivityManager) activity.getSystemService(
				Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		long totalMem = memInfo.totalMem;
		// Dividing by 1024 twice converts bytes to whole megabytes with truncation; for example,
		// 4,000,000,000 bytes gives 3814.
		totalMem = totalMem / 1024;
		totalMem = totalMem / 1024;
		Log.d(TAG, "-------------------------------------------------------------------------------- "
				+ "  Device ram: " + totalMem);
		return totalMem;
	}

	public byte[] readFileFromPath(String path, Activity activity) {

		Log.d(TAG, "-------------------------------------------------------------------------------- "
				+ "  file path: " + path);

		File file = new File(path);

		// The array is sized from file.length(), which is 0 for a missing file. readFully needs
		// exactly that many bytes and throws EOFException if the file is shorter. Both that
		// exception and a missing file make the method return null.
		byte[] bytes = new byte[(int) file.length()];
		Log.d(TAG, "-------------------------------------------------------------------------------- "
				+ "  file length: " + file.length());
		try {
			DataInputStream ins = new DataInputStream(
					new FileInputStream(file));
			ins.readFully(bytes);
			ins.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "-------------------------------------------------------------------------------- "
					+ "  exception: " + e);
			bytes = null;
		}

		return bytes;

	}

	/**
	 * Returns the primary external storage root, the same root that findBookmarks() scans.
	 */
	public String externalStorageDirectory() {
		File sdCardDirectory = Environment.getExternalStorageDirectory();
		return sdCardDirectory.getAbsolutePath();
	}

	/**
	 * Only sets the flag; a running scan notices it before its next directory entry.
	 */
	public void stopSearching() {
		shouldStopSearching = true;
	}

	public void findBookmarks() {
		// Cleared so that a stop request left from an earlier search does not end this one at
		// once.
		shouldStopSearching = false;
		Log.d(TAG, "-------------------------------------------------------------------------------- "
				+ "  bookmark search is started");
		findBookmarks(Environment.getExternalStorageDirectory().getAbsolutePath());
		Log.d(TAG, "-------------------------------------------------------------------------------- "
				+ "  bookmark search is finished");
	}

	public void findBookmarks(String directory) {
		File directoryObject = new File(directory);
		File[] content = directoryObject.listFiles();
		// listFiles returns null for unreadable paths or non-directories, so such paths and empty
		// directories are skipped without notice.
		if (content == null || content.length <= 0) return;
		for (File file : content) {
			if (shouldStopSearching) {
				// Each active level of recursion that later sees the flag also calls
				// searchingStoped and returns, so the native callback can fire more than once
				// while the scan unwinds.
				searchingStoped();
				return;
			}

			if (file.isDirectory()) {
				// Skips the app-private Android/obb and Android/data trees and hidden directories
				// whose names start with a dot.
				if (file.getAbsolutePath().contains("Android/obb") || file
						.getAbsolutePath().contains("Android/data") || file.getName().startsWith(".")) {

				} else {
					findBookmarks(file.getAbsolutePath());
				}
			} else {
				// The extension is the last dot-separated part and the match is case-sensitive:
				// "notes.eabookmark" matches, but "notes.EABookmark" and a bare "eabookmark" do
				// not.
				String[] components = file.getName().split("\\.");
				if (components.length > 1 && components[components.length - 1].equals("eabookmark")) {
					foundedBookmarkFilePath(file.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Implemented in native code and called once per matching file with its absolute path, on the
	 * thread running the scan.
	 */
	private native void foundedBookmarkFilePath(String path);

	private native void searchingStoped();

	public void moveTaskToBackForActivity(Activity activity) {
		// Passing true moves the task back even when this activity is not the task's root.
		activity.moveTaskToBack(true);
	}

}
