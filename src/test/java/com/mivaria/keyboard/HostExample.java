/*
 * Runs each bridge job once against a Robolectric Activity and prints the results, taking its
 * inputs from the text, file and dir system properties. The bytes read by path are then shared,
 * and the chooser and the send intent it wraps are printed. Bookmark search results arrive only
 * through the native callbacks, which the shadow prints one by one.
 */
package com.mivaria.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the app's native half: creates the bridge and calls each job once with an Activity.
 * Run it with mvn -q test -Dtest=HostExample -Dtext=TEXT -Dfile=PATH -Ddir=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AndroidJavaBridge bridge = new AndroidJavaBridge();

		// The -Dtext value is copied and then read back, so the printed clipboard shows the round
		// trip.
		bridge.setStringToClipboard(activity, System.getProperty("text"));
		System.out.println("clipboard: " + bridge.clipboardString(activity));
		System.out.println("screen density: " + bridge.screenDensity(activity));
		System.out.println("screen size: " + bridge.screenSize(activity));
		System.out.println("screen diagonal inches: " + bridge.screenDiagonalInches(activity));
		System.out.println("navigation bar heights: " + bridge.navigationBarHeights(activity));
		bridge.unclockInterfaceOrientations(activity);
		System.out.println("requested orientation: " + activity.getRequestedOrientation());
		System.out.println("device RAM MB: " + bridge.availableDeviceRam(activity));
		System.out.println("device RAM MB from /proc/meminfo: " + bridge.deviceRamFromSystemFile());
		System.out.println("external storage: " + bridge.externalStorageDirectory());

		// The same -Dfile is read twice, once by path and once through its file URI, so both
		// lengths should match.
		String path = System.getProperty("file");
		byte[] data = bridge.readFileFromPath(path, activity);
		System.out.println("readFileFromPath length: " + data.length);
		String url = Uri.fromFile(new File(path)).toString();
		System.out.println("dataFromUrl length: " + bridge.dataFromUrl(url, activity).length);
		// On a device the public Pictures directory lies in external storage, as FileProvider expects.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		bridge.shareData(data, activity);
		// The share starts a chooser, and the send intent with its stream URI and extras is nested
		// inside it.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		System.out.println("started: " + chooser + " around " + send + " " + send.getExtras());

		String dir = System.getProperty("dir");
		// Without -Ddir, the argument-free search scans the external storage directory.
		if (dir == null) {
			bridge.findBookmarks();
		} else {
			bridge.findBookmarks(dir);
		}

		bridge.moveTaskToBackForActivity(activity);
		System.out.println("task moved to back: " + shadowOf(activity).isTaskMovedToBack());
	}

}
