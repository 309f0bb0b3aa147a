/*
 * Runs the album screen against pictures written into the emulated DCIM folder: Camera gets three
 * 1000×500 black JPEGs with rising modification times, Other a single small one, so the scan must
 * pick Camera. One test goes through the plugin: takeAlbumPicture starts the album, two ticks and
 * done give a result that is fed back through onActivityResult, and the saved files are checked
 * for names, size and watermark. The others check the tick limit, thumbnail loading, the preview
 * tap and cancelling by back.
 */
package belletec.plugins.m.cordova.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import belletec.plugins.RES;
import belletec.plugins.Start;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MPictureAlbumActivityTest {
	private final Start host = new Start();
	private final File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

	@Before
	public void pictures() throws Exception {
		host.open();
		for (int i = 0; i < 3; i++) { // a.jpg oldest, c.jpg newest
			File picture = MPictureTest.jpeg(new File(camera, (char) ('a' + i) + ".jpg"), 1000, 500, Color.BLACK, 0);
			// Times of 1,000,000 to 3,000,000 ms fix the order a, b, c whatever the write timing.
			picture.setLastModified(1000000L * (i + 1));
		}
		// One picture in Other against three in Camera, so the album must choose Camera.
		MPictureTest.jpeg(new File(camera.getParentFile(), "Other/x.jpg"), 4, 4, Color.BLACK, 0);
	}

	private Activity album(Intent intent) {
		Activity album = Robolectric.buildActivity(MPictureAlbumActivity.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return album;
	}

	private static ImageView tile(Activity album, int position, String view) {
		GridView grid = (GridView) album.findViewById(RES.id("grid"));
		// getChildAt counts visible children, which match adapter positions while the grid is
		// scrolled to the top.
		return (ImageView) grid.getChildAt(position).findViewById(RES.id(view));
	}

	private static void tick(Activity album, int position) {
		// Ticking clicks the select icon; a click on the image opens the preview instead.
		tile(album, position, "id_item_select").performClick();
	}

	@Test
	public void albumPicturesAreSavedScaledWatermarkedAndNamed() throws Exception {
		// The assertions tie these args to the output: folder alb, names p0.jpg and p1.jpg, two
		// pictures, saved at 500×250 with a watermark.
		host.exec("MPicture", "takeAlbumPicture", "[0, \"alb\", \"p\", 2, 500, 250, 80, \"MARK\"]");
		// Robolectric only records the started intent, so it is replayed into a real album
		// Activity.
		Activity album = album(shadowOf(host.activity).getNextStartedActivity());
		tick(album, 0);
		tick(album, 1);
		album.findViewById(RES.id("done")).performClick();
		// Hands the album's result back as Cordova would, with request code 1, the same code as in
		// backCancelsTheAlbum.
		host.cordova.onActivityResult(1, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		// Up to 20 s, as the pictures are scaled and saved before the answer comes.
		JSONArray pictures = new JSONArray(host.result(20).getMessage());
		assertEquals(2, pictures.length());
		assertEquals("alb/p0.jpg", pictures.getJSONObject(0).getString("filePath"));
		assertEquals("alb/p1.jpg", pictures.getJSONObject(1).getString("filePath"));
		Bitmap saved = BitmapFactory.decodeFile(new File(host.activity.getExternalFilesDir(null), "alb/p1.jpg").getPath());
		// The 1000×500 sources are saved at 500×250.
		assertEquals(500, saved.getWidth());
		assertEquals(250, saved.getHeight());
		assertTrue(MPictureTest.watermarked(saved));
	}

	@Test
	public void ticksStayWithinMaxdcimAndTilesOpenThePreview() throws Exception {
		Activity single = album(new Intent().putExtra("maxdcim", 1));
		tick(single, 0);
		tick(single, 1); // replaces the first tick
		// Tile 0 is c.jpg and tile 1 is b.jpg, so only the later tick remains, as a full path
		// under Camera.
		assertEquals(Arrays.asList(camera.getPath() + "/b.jpg"), MPictureAlbumActivity.mPictureHandler.selectedImage);
		// A colour filter marks a ticked tile; tile 0 lost it when its tick was replaced.
		assertNull(tile(single, 0, "id_item_image").getColorFilter());
		assertNotNull(tile(single, 1, "id_item_image").getColorFilter());

		Activity album = album(new Intent().putExtra("maxdcim", 2));
		// Polls for up to 250 × 20 ms = 5 s until tile 0's drawable width changes from 48, which
		// happens once the background decode is posted back.
		for (int i = 0; i < 250 && tile(album, 0, "id_item_image").getDrawable().getIntrinsicWidth() == 48; i++) {
			Thread.sleep(20); // the tile's picture loads off the UI thread
			shadowOf(getMainLooper()).idle();
		}
		// On a 320-pixel-wide screen the tile is 106 and the 1000×500 source is decoded with
		// inSampleSize 4, giving 250.
		assertEquals(250, tile(album, 0, "id_item_image").getDrawable().getIntrinsicWidth()); // scaled down to the tile
		assertTrue(MPictureAlbumActivity.mPictureHandler.selectedImage.isEmpty());
		tick(album, 0);
		tick(album, 1);
		// A third tick with a limit of 2 is refused with a toast and leaves the selection at c.jpg
		// and b.jpg.
		tick(album, 2);
		assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
		tick(album, 0); // a second tap unticks
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList(camera.getPath() + "/b.jpg"), MPictureAlbumActivity.mPictureHandler.selectedImage);
		// After idle() the handler's message has redrawn the label with 1 of 2.
		assertEquals("完成(1/2)", ((Button) album.findViewById(RES.id("done"))).getText().toString());

		tile(album, 0, "id_item_image").performClick();
		Intent preview = shadowOf(album).getNextStartedActivity();
		assertEquals(MPictureActivity.class.getName(), preview.getComponent().getClassName());
		// Tile 0 shows c.jpg, the newest, while the index points into mImgs' oldest-first list, so
		// the grid shows that list reversed.
		assertEquals("c.jpg", MPictureAlbumActivity.mImgs.get(preview.getIntExtra("index", -1))); // newest first
		assertEquals(camera.getPath(), preview.getStringExtra("dirPath"));
	}

	@Test
	public void backCancelsTheAlbum() throws Exception {
		// Empty args still open the album.
		host.exec("MPicture", "takeAlbumPicture", "[]");
		Activity album = album(shadowOf(host.activity).getNextStartedActivity());
		// Back finishes with RESULT_CANCELED and no result intent, which the plugin answers with
		// Album cancelled.
		album.onBackPressed();
		host.cordova.onActivityResult(1, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		assertEquals("Album cancelled.", host.result(5).getStrMessage());
	}
}
