/*
 * Runs each job of AndroidJavaBridge against Robolectric's simulated Android, using a fully set-up
 * Activity, and compares each result with what the framework or its shadows report. The bookmark
 * search answers only through native callbacks. Those callbacks land in the NativeHalf shadow
 * bound to the same bridge, which records them as strings in call order, so the search tests
 * assert on that list. JUnit builds a new instance for every test, so the bridge, its recorded
 * calls and the temporary folder start empty each time.
 */
package com.mivaria.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class AndroidJavaBridgeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A new bridge per test instance keeps callbacks recorded by one test out of the next.
	 */
	private final AndroidJavaBridge bridge = new AndroidJavaBridge();
	private Activity activity;
	private NativeHalf nativeHalf;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Shadow.extract returns the shadow Robolectric attached to this bridge, whose methods
		// take the place of the native callbacks.
		nativeHalf = Shadow.extract(bridge);
	}

	@Test
	public void clipboardGivesBackTheLastTextOrEmpty() {
		// With nothing copied yet the result is an empty string rather than null, and each set
		// replaces the previous text.
		assertEquals("", bridge.clipboardString(activity));
		bridge.setStringToClipboard(activity, "first");
		assertEquals("first", bridge.clipboardString(activity));
		bridge.setStringToClipboard(activity, "second");
		assertEquals("second", bridge.clipboardString(activity));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void displayMetrics() {
		// The xxhdpi qualifier gives density 3, so 360 by 640 dp becomes 1080 by 1920 px. The
		// diagonal of 1080 and 1920 is about 2202.9 px, and at 480 dpi that is about 4.589 inches,
		// within 0.005 of 4.59.
		assertEquals(3.0f, bridge.screenDensity(activity), 0f);
		assertEquals(new Point(1080, 1920), bridge.screenSize(activity));
		assertEquals(4.59f, bridge.screenDiagonalInches(activity), 0.005f);
	}

	@Test
	public void navigationBarHeightsOnlyWithoutMenuKey() {
		Resources resources = activity.getResources();
		// The expected heights come from the framework's own dimens, and the assertTrue keeps the
		// test from passing on two zeros.
		int portrait = resources.getDimensionPixelSize(
				resources.getIdentifier("navigation_bar_height", "dimen", "android"));
		int landscape = resources.getDimensionPixelSize(
				resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android"));
		assertTrue(portrait > 0 && landscape > 0);

		// Heights are reported only without a permanent menu key, with portrait in x and landscape
		// in y; with the key both are 0.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		assertEquals(new Point(portrait, landscape), bridge.navigationBarHeights(activity));
		ShadowViewConfiguration.setHasPermanentMenuKey(true);
		assertEquals(new Point(0, 0), bridge.navigationBarHeights(activity));
	}

	@Test
	public void unlocksOrientation() {
		// Locking portrait first makes the switch to UNSPECIFIED observable.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		bridge.unclockInterfaceOrientations(activity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void shareDataWritesImageAndStartsChooser() throws Exception {
		byte[] data = {1, 2, 3, 4};
		// Placing the public Pictures directory inside external storage puts the written image
		// where it would be on a device.
		ShadowEnvironment.setExternalStoragePublicDirectory(
				Environment.getExternalStorageDirectory().toPath());
		bridge.shareData(data, activity);

		File image = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "EssentialAnatomy/image.png");
		assertArrayEquals(data, Files.readAllBytes(image.toPath()));
		// The started activity is the chooser, and the ACTION_SEND intent travels inside it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("message/rfc822", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.mivaria.keyboard.fileprovider/pictures/image.png", stream.toString());
		// The read grant lets the chosen app open the content URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void dataFromUrlReadsWholeFileOrGivesNull() throws Exception {
		// This is 1,572,864 bytes (1.5 MiB), and seed 7 makes the random content the same on every
		// run.
		byte[] data = new byte[3 * 1024 * 1024 / 2];
		new Random(7).nextBytes(data);
		File file = tmp.newFile("big.bin");
		Files.write(file.toPath(), data);

		assertArrayEquals(data, bridge.dataFromUrl(Uri.fromFile(file).toString(), activity));
		// A missing file yields null, not an exception.
		assertNull(bridge.dataFromUrl(Uri.fromFile(new File(file + ".missing")).toString(), activity));
	}

	@Test
	public void deviceRamInMegabytes() throws Exception {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// 4,294,967,296 bytes divided by 1,048,576 gives the expected 4096 MB.
		memoryInfo.totalMem = 4294967296L;
		ShadowActivityManager activityManager = shadowOf(
				(ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
		activityManager.setMemoryInfo(memoryInfo);
		assertEquals(4096, bridge.availableDeviceRam(activity));

		String memTotal;
		// This reads the host's real /proc/meminfo, whose first line is "MemTotal: <n> kB".
		// Stripping every non-digit leaves n in kB, and dividing by 1024 gives the MB value the
		// bridge must match.
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
			memTotal = reader.readLine();
		}
		assertTrue(memTotal.startsWith("MemTotal:"));
		assertEquals(Long.parseLong(memTotal.replaceAll("\\D", "")) / 1024,
				bridge.deviceRamFromSystemFile());
	}

	@Test
	public void readFileFromPathReadsByAbsolutePathOrGivesNull() throws Exception {
		File file = tmp.newFile("bookmark.eabookmark");
		Files.write(file.toPath(), new byte[] {5, 6, 7});
		// The file is found by its absolute path alone, and the same path with a suffix that does
		// not exist gives null.
		assertArrayEquals(new byte[] {5, 6, 7}, bridge.readFileFromPath(file.getAbsolutePath(), activity));
		assertNull(bridge.readFileFromPath(file.getAbsolutePath() + ".missing", activity));
	}

	@Test
	public void externalStorageDirectory() {
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
				bridge.externalStorageDirectory());
	}

	@Test
	public void movesTaskToBack() {
		bridge.moveTaskToBackForActivity(activity);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void bookmarkSearchReportsOnlyBookmarks() throws Exception {
		File root = tmp.getRoot();
		// Only a and b may be reported. The hidden directory, Android/data, a bare name without a
		// dot, an upper-case suffix and another extension are all skipped.
		String a = bookmark(root, "a.eabookmark");
		String b = bookmark(root, "sub/b.eabookmark");
		bookmark(root, ".hidden/c.eabookmark");
		bookmark(root, "Android/data/d.eabookmark");
		bookmark(root, "eabookmark");
		bookmark(root, "e.EABOOKMARK");
		bookmark(root, "f.txt");

		bridge.findBookmarks(root.getPath());
		List<String> calls = nativeHalf.calls;
		// Sorting removes the dependence on traversal order, and the exact two-item list shows
		// that a finished search sends no "searching stopped" callback.
		Collections.sort(calls);
		assertEquals(Arrays.asList("found " + a, "found " + b), calls);

		calls.clear();
		// A root that does not exist produces no callback of any kind.
		bridge.findBookmarks(new File(root, "missing").getPath());
		assertEquals(Collections.emptyList(), calls);
	}

	@Test
	public void stoppedSearchReportsNothingUntilRestarted() throws Exception {
		bookmark(tmp.getRoot(), "a.eabookmark");
		// Stopping before searching makes that search report only the stop and find nothing. The
		// next search reports normally, so the stop affects only the following search.
		bridge.stopSearching();
		bridge.findBookmarks(tmp.getRoot().getPath());
		assertEquals(Arrays.asList("searching stopped"), nativeHalf.calls);

		nativeHalf.calls.clear();
		// The argument-free search starts at the external storage directory, where c is the only
		// bookmark.
		String c = bookmark(Environment.getExternalStorageDirectory(), "c.eabookmark");
		bridge.findBookmarks();
		assertEquals(Arrays.asList("found " + c), nativeHalf.calls);
	}

	/**
	 * Creates an empty file along with any missing parent directories, and returns the absolute
	 * path in the same form the callbacks report.
	 */
	private static String bookmark(File root, String name) throws Exception {
		File file = new File(root, name);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file.getAbsolutePath();
	}

}
