/*
 * Drives the MPicture plugin through a fresh host per test and asserts on its PluginResults, the
 * files under the image root and the activities or dialogs it starts. jpeg() and watermarked() are
 * shared with the other picture tests, and root() resolves the relative paths the plugin returns.
 * Flows that leave the app are completed by hand: a camera picture is written to EXTRA_OUTPUT, or
 * a recorded intent is turned into a real edit screen, before the result comes back through
 * CordovaInterfaceImpl.onActivityResult. The upload test runs a local JDK HTTP server to capture
 * the multipart body.
 */
package belletec.plugins.m.cordova.picture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import belletec.plugins.Plugins;
import belletec.plugins.RES;
import belletec.plugins.Start;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MPictureTest {
	private final Start host = new Start();

	@Before
	public void open() {
		host.open();
	}

	/** A one-colour JPEG, with the EXIF orientation when it is not 0. */
	static File jpeg(File file, int width, int height, int color, int orientation) throws Exception {
		// Parent folders are made first, so nested names such as Other/x.jpg can be written.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 90 keeps a one-colour picture near its colour, which the pixel checks need.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// 0 writes no orientation tag; a value such as ORIENTATION_ROTATE_90 makes the plugin turn
		// the picture upright, as the camera test checks.
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return file;
	}

	/** Whether white text stands at the bottom left of a black picture. */
	static boolean watermarked(Bitmap picture) {
		int white = 0;
		// Scans a 150×50 strip at the bottom left, so the picture must be at least that big or
		// getPixel throws; JPEG noise on black stays below 128 red, so over 10 bright pixels means
		// drawn text.
		for (int x = 0; x < 150; x++) {
			for (int y = picture.getHeight() - 50; y < picture.getHeight(); y++) {
				if (Color.red(picture.getPixel(x, y)) > 128) white++;
			}
		}
		return white > 10;
	}

	private File root(String path) {
		// The image root ends with a separator, so root("") is the root itself and its parent is
		// the folder above.
		return new File(Plugins.getImagePath(), path);
	}

	private PluginResult exec(String action, String args) throws Exception {
		host.exec("MPicture", action, args);
		// Waits up to 20 s for work the plugin does off the UI thread, such as zipping or
		// uploading.
		return host.result(20);
	}

	private static void assertError(String message, PluginResult result) {
		// getStatus() returns an int, so the expected Status is compared by ordinal.
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals(message, result.getStrMessage());
	}

	private Intent started() {
		return shadowOf(host.activity).getNextStartedActivity();
	}

	@Test
	public void chooserStartsCameraOrAlbumAndCancels() throws Exception {
		host.exec("MPicture", "takePicture", "[]");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(RES.id("btn_cancel")).performClick();
		// Both the cancel button and cancelling the dialog answer with an ERROR whose message is
		// cancel.
		assertError("cancel", host.result(5));
		host.exec("MPicture", "takePicture", "[]");
		dialog.cancel(); // a touch outside
		assertError("cancel", host.result(5));

		// With 2 as the fourth argument, the album button passes 2 on as maxdcim.
		host.exec("MPicture", "takePicture", "[0, \"shots\", \"a\", 2]");
		dialog.findViewById(RES.id("btn_take_photo")).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started().getAction());
		host.exec("MPicture", "takePicture", "[0, \"shots\", \"a\", 2]");
		dialog.findViewById(RES.id("btn_pick_photo")).performClick();
		Intent album = started();
		assertEquals(MPictureAlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(2, album.getIntExtra("maxdcim", 0));
	}

	@Test
	public void cameraPictureIsScaledUprightWatermarkedAndCopied() throws Exception {
		// Makes the public DCIM folder so the plugin has a place to keep its copy, counted at the
		// end.
		new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
		// Folder shots and name a give shots/a.jpg; the remaining values are checked only through
		// their effects below.
		host.exec("MPicture", "takeCameraPicture", "[0, \"shots\", \"a\", 1, 1000, 500, 90, \"MARK\", 1]");
		// A camera app would write the picture to EXTRA_OUTPUT; here the test writes a 2000×1000
		// JPEG there, tagged as turned 90 degrees.
		Uri output = started().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(output.getPath()), 2000, 1000, Color.BLACK, ExifInterface.ORIENTATION_ROTATE_90);
		// Request code 0 marks the camera's answer; data is null because the picture is already at
		// EXTRA_OUTPUT.
		host.cordova.onActivityResult(0, Activity.RESULT_OK, null);
		JSONObject picture = new JSONArray(host.result(20).getMessage()).getJSONObject(0);
		assertEquals("shots/a.jpg", picture.getString("filePath"));
		// fileSize is the saved file's length in bytes.
		assertEquals(root("shots/a.jpg").length(), picture.getLong("fileSize"));

		Bitmap saved = BitmapFactory.decodeFile(root("shots/a.jpg").getPath());
		// 500×1000: upright, so taller than wide, and half the turned 1000×2000 size.
		assertEquals(500, saved.getWidth());
		assertEquals(1000, saved.getHeight());
		assertTrue(watermarked(saved));
		// Exactly one file in DCIM/MPicture, the copy of this picture.
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "DCIM/MPicture").list().length);

		host.exec("MPicture", "takeCameraPicture", "[0, \"shots\", \"b\", 1, null, 500, null]"); // null takes the default
		// Dequeues the new camera intent; the test reuses output, relying on the same target file.
		started();
		jpeg(new File(output.getPath()), 2000, 1000, Color.BLACK, 0);
		host.cordova.onActivityResult(0, Activity.RESULT_OK, null);
		assertEquals(PluginResult.Status.OK.ordinal(), host.result(20).getStatus());
		// The untagged 2000×1000 picture is saved 250 high, a quarter of its size.
		assertEquals(250, BitmapFactory.decodeFile(root("shots/b.jpg").getPath()).getHeight());

		host.exec("MPicture", "takeCameraPicture", "[]");
		started();
		host.cordova.onActivityResult(0, Activity.RESULT_CANCELED, null);
		assertError("Camera cancelled.", host.result(5));
	}

	@Test
	public void zipsDirAndNamedPictures() throws Exception {
		jpeg(root("shots/a.jpg"), 4, 4, Color.RED, 0);
		jpeg(root("shots/b.png"), 4, 4, Color.RED, 0);
		// c.txt holds JPEG data but has a text name, so only the name keeps it out of the
		// archives.
		jpeg(root("shots/c.txt"), 4, 4, Color.RED, 0);
		// zipDir answers with the archive's name under the root; the archive holds the .jpg and
		// the .png, not c.txt.
		assertEquals("pics.zip", exec("zipDir", "[\"shots\", \"pics\"]").getStrMessage());
		assertEquals(2, new ZipFile(root("pics.zip")).size());
		// zipPictures takes a comma-separated name list and drops c.txt, leaving a.jpg alone.
		assertEquals("two.zip", exec("zipPictures", "[\"shots\", \"two\", \"a.jpg,c.txt\"]").getStrMessage());
		try (ZipFile zip = new ZipFile(root("two.zip"))) {
			assertEquals(1, zip.size());
			assertNotNull(zip.getEntry("a.jpg"));
		}

		// The archive can't be made in the missing folder none, so the message starts with the
		// error prefix; its status isn't checked.
		assertTrue(exec("zipDir", "[\"shots\", \"none/pics\"]").getStrMessage().startsWith("Error zip file : ")); // no folder "none"
		// Empty args are refused before any file is touched.
		assertError("zipdir is empty", exec("zipDir", "[]"));
		root("empty").mkdirs();
		// A folder or list with no pictures gives an error instead of an empty archive.
		assertError("zip file is empty", exec("zipDir", "[\"empty\", \"pics\"]"));
		assertError("filenames is empty", exec("zipPictures", "[\"shots\", \"pics\"]"));
		assertError("zip file is empty", exec("zipPictures", "[\"shots\", \"pics\", \"c.txt\"]"));
	}

	@Test
	public void uploadsMultipartAndReportsErrors() throws Exception {
		jpeg(root("shots/a.jpg"), 4, 4, Color.RED, 0);
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Port 0 lets the system pick a free port; backlog 0 means its default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/up", exchange -> {
			// Captures the whole request body for the assertions below.
			exchange.getRequestBody().transferTo(body);
			byte[] answer = "stored".getBytes(StandardCharsets.UTF_8);
			// Sends a length matching the answer, so the client reads exactly stored.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
		try {
			// The fourth argument is a JSON string escaped twice, once for Java and once for JSON,
			// so the plugin receives {"user":"u1"} as text.
			PluginResult result = exec("uploadFile", "[\"shots/a.jpg\", \"" + url + "\", \"image/jpeg\", \"{\\\"user\\\":\\\"u1\\\"}\"]");
			JSONObject answer = new JSONObject(result.getMessage());
			assertEquals(200, answer.getInt("responseCode"));
			assertEquals("stored", answer.getString("response"));
			// ISO-8859-1 maps each byte to one char, so string lengths and offsets are byte
			// counts, JPEG data included.
			String sent = body.toString("ISO-8859-1");
			// The user field is sent as its own form part.
			assertTrue(sent.contains("name=\"user\"\r\n\r\nu1\r\n"));
			assertTrue(sent.contains("name=\"file\"; filename=\"a.jpg\"\r\nContent-Type: image/jpeg"));
			assertTrue(sent.endsWith("\r\n--+++++--\r\n")); // the file's bytes stand between its head and the tail
			// The file's data is found by the two bytes every JPEG starts with; its length up to
			// the closing boundary must equal the file's size, so nothing is added around it.
			assertEquals(root("shots/a.jpg").length(), sent.length() - sent.indexOf("\u00ff\u00d8") - "\r\n--+++++--\r\n".length());
		} finally {
			// stop(0) closes at once, which the next call relies on to be refused.
			server.stop(0);
		}
		PluginResult refused = exec("uploadFile", "[\"shots/a.jpg\", \"" + url + "\", \"image/jpeg\"]");
		// With the server gone the answer is JSON with code 3; an ftp URL gives code 2.
		assertEquals(3, new JSONObject(refused.getMessage()).getInt("code"));
		assertEquals(2, new JSONObject(exec("uploadFile", "[\"shots/a.jpg\", \"ftp://127.0.0.1/up\", \"image/jpeg\"]").getMessage()).getInt("code"));
		// A missing source file names its full path in the error.
		assertError(root("shots/none.jpg").getPath() + " is io error", exec("uploadFile", "[\"shots/none.jpg\", \"" + url + "\", \"image/jpeg\"]"));
		// Arguments are checked in order, so each call names the first missing one.
		assertError("source is empty", exec("uploadFile", "[]"));
		assertError("target is empty", exec("uploadFile", "[\"shots/a.jpg\"]"));
		assertError("mimeType is empty", exec("uploadFile", "[\"shots/a.jpg\", \"" + url + "\"]"));
	}

	@Test
	public void deletesOnlyInsideTheRoot() throws Exception {
		jpeg(root("shots/a.jpg"), 4, 4, Color.RED, 0);
		// deleteFile answers with the relative path it removed.
		assertEquals("shots/a.jpg", exec("deleteFile", "[\"shots\", \"a.jpg\"]").getStrMessage());
		assertFalse(root("shots/a.jpg").exists());
		// shots is empty by now; an empty folder argument makes the name relative to the root
		// itself.
		assertEquals("shots", exec("deleteFile", "[\"\", \"shots\"]").getStrMessage());
		assertFalse(root("shots").exists());
		// keep.jpg lies beside the root folder, one level up.
		File outside = jpeg(new File(root("").getParentFile(), "keep.jpg"), 4, 4, Color.RED, 0);
		// A path through .. is answered as if missing, and the file outside the root is left in
		// place.
		assertError("file not exists!", exec("deleteFile", "[\"..\", \"keep.jpg\"]"));
		assertTrue(outside.exists());
		assertError("file is empty", exec("deleteFile", "[]"));
	}

	@Test
	public void scansPictureAndDir() throws Exception {
		jpeg(root("shots/a.jpg"), 4, 4, Color.RED, 0);
		jpeg(root("shots/c.txt"), 4, 4, Color.RED, 0);
		// With 1 first the answer carries the picture as base64, decoded back here to a 4-wide
		// bitmap.
		JSONObject picture = new JSONArray(exec("scanPicture", "[1, \"shots\", \"a.jpg\"]").getMessage()).getJSONObject(0);
		assertEquals("a.jpg", picture.getString("fileName"));
		byte[] base64 = Base64.decode(picture.getString("base64"), Base64.DEFAULT);
		assertEquals(4, BitmapFactory.decodeByteArray(base64, 0, base64.length).getWidth());
		// c.txt exists but isn't taken as a picture, so it reads as missing.
		assertError("file not exists!", exec("scanPicture", "[0, \"shots\", \"c.txt\"]"));
		assertError("file is empty", exec("scanPicture", "[0, \"shots\"]"));

		JSONArray dir = new JSONArray(exec("scanPictureDir", "[0, \"shots\"]").getMessage());
		assertEquals(1, dir.length());
		// Only a.jpg is listed, by its relative path; with 0 first, base64 is empty.
		assertEquals("shots/a.jpg", dir.getJSONObject(0).getString("filePath"));
		assertEquals("", dir.getJSONObject(0).getString("base64"));
		// A missing folder gives an empty array, not an error.
		assertEquals("[]", exec("scanPictureDir", "[0, \"none\"]").getMessage());
		assertError("filedir is empty", exec("scanPictureDir", "[0]"));
	}

	@Test
	public void opensPreview() throws Exception {
		jpeg(root("shots/a.jpg"), 4, 4, Color.RED, 0);
		assertEquals(PluginResult.Status.OK.ordinal(), exec("openPicture", "[\"shots\", \"a.jpg\"]").getStatus());
		Intent preview = started();
		assertEquals(MPictureActivity.class.getName(), preview.getComponent().getClassName());
		// The preview gets the full path as its path extra, so it does not depend on the album
		// list.
		assertEquals(root("shots/a.jpg").getPath(), preview.getStringExtra("path"));
		assertError("file not exists!", exec("openPicture", "[\"shots\", \"b.jpg\"]"));
	}

	@Test
	public void editsPictureThroughTheEditScreen() throws Exception {
		jpeg(root("shots/a.jpg"), 40, 20, Color.RED, 0);
		host.exec("MPicture", "editPicture", "[\"shots\", \"a.jpg\"]");
		Intent edit = started();
		ActivityController<MPictureEditActivity> screen = Robolectric.buildActivity(MPictureEditActivity.class, edit).setup();
		screen.get().findViewById(RES.id("roateLeft")).performClick();
		screen.get().findViewById(RES.id("roateRight")).performClick();
		screen.get().findViewById(RES.id("roateRight")).performClick(); // a quarter turn right in all
		screen.get().findViewById(RES.id("done")).performClick();
		// Request code 2 carries the edit screen's result back to the plugin.
		host.cordova.onActivityResult(2, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
		JSONObject picture = new JSONArray(host.result(5).getMessage()).getJSONObject(0);
		assertEquals("shots/a.jpg", picture.getString("filePath"));
		Bitmap saved = BitmapFactory.decodeFile(root("shots/a.jpg").getPath());
		// 20×40: the net quarter turn swaps width and height, and the result overwrites
		// shots/a.jpg.
		assertEquals(20, saved.getWidth());
		assertEquals(40, saved.getHeight());

		host.exec("MPicture", "editPicture", "[\"shots\", \"a.jpg\"]");
		screen = Robolectric.buildActivity(MPictureEditActivity.class, started()).setup();
		screen.get().findViewById(RES.id("back")).performClick();
		// Back leaves no result intent, which the plugin reports as Edit cancelled.
		host.cordova.onActivityResult(2, shadowOf(screen.get()).getResultCode(), null);
		assertError("Edit cancelled.", host.result(5));
		assertError("file is empty", exec("editPicture", "[\"shots\"]"));
	}
}
