/*
 * Lets JVM tests drive the plugins as a Cordova page would: open() builds the Activity, the
 * CordovaInterfaceImpl and a web view whose sendPluginResult feeds the results queue; exec() calls
 * the plugin manager from its own thread and then runs the main looper; result() polls the queue
 * while running the looper. open() must come before exec(), which reads webView. The picture tests
 * use it as their host, and start() is a runner steered by system properties.
 */
package belletec.plugins;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, under Robolectric: an Activity with Cordova's CordovaInterfaceImpl and a
 * CordovaWebViewImpl, MPicture and Share registered as plugin.xml's features register them. Its
 * start() copies the folder -Dinput into the image root under its own name, runs one
 * PluginManager.exec of -Dservice, -Daction and the JSON -Dargs, and prints each result and each
 * Activity started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Filled from sendPluginResult on whatever thread delivers a result, and drained only by
	 * result(); results nobody polls stay queued, in order, for the next call.
	 */
	public final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();
	public Activity activity;
	public CordovaInterfaceImpl cordova;
	public CordovaWebViewImpl webView;

	public Start open() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		cordova = new CordovaInterfaceImpl(activity);
		CordovaPreferences preferences = new CordovaPreferences();
		// Overriding sendPluginResult keeps results in Java instead of passing them to a page;
		// callbackId can be ignored because exec always uses the same one.
		webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences)) {
			@Override
			public void sendPluginResult(PluginResult result, String callbackId) {
				results.add(result); // where the host hands it to JavaScript
			}
		};
		// The third PluginEntry argument is onload: MPicture is created during init, Share only on
		// its first call.
		webView.init(cordova, Arrays.asList(
				new PluginEntry("MPicture", "belletec.plugins.m.cordova.picture.MPicture", true),
				new PluginEntry("Share", "com.jalnerix.cordova.share.Share", false)), preferences);
		return this;
	}

	/** PluginManager.exec on a thread of its own, as the host's bridge calls it; then the UI thread runs what it was handed. */
	public void exec(final String service, final String action, final String args) throws InterruptedException {
		Thread bridge = new Thread(() -> webView.getPluginManager().exec(service, action, "callback", args));
		bridge.start();
		// Joining before idle() means all work the plugin posted to the main looper during exec is
		// queued and run now; results from background threads arrive later through result().
		bridge.join();
		shadowOf(getMainLooper()).idle();
	}

	/** The next result, waiting up to the given seconds while the main looper runs; null if none. */
	public PluginResult result(int seconds) throws InterruptedException {
		// For result(5) the loop lasts about 5000 ms; each pass runs pending UI work, which may
		// deliver a result, then waits up to 20 ms on the queue.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
			shadowOf(getMainLooper()).idle();
			PluginResult result = results.poll(20, TimeUnit.MILLISECONDS);
			if (result != null) return result;
		}
		return null;
	}

	@Test
	public void start() throws Exception {
		open();
		String input = System.getProperty("input");
		if (input != null) {
			// The copy goes to the image root plus the input folder's own name, so
			// -Dinput=/tmp/shots lands under shots/ and args can name it relatively.
			File dir = new File(Plugins.getImagePath(), new File(input).getName());
			dir.mkdirs();
			for (File file : new File(input).listFiles()) {
				Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
			}
		}
		exec(System.getProperty("service", "MPicture"), System.getProperty("action", "scanPictureDir"), System.getProperty("args", "[]"));
		// Stops after five seconds without a new result, so a plugin that answers more than once
		// gets every answer printed.
		for (PluginResult result; (result = result(5)) != null; ) {
			// getStatus() is a PluginResult.Status ordinal, which is how it indexes
			// StatusMessages.
			System.out.println("result: " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
		}
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("started: " + started + " " + started.getExtras());
		}
	}
}
