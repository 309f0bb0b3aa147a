/*
 * Checks the preview screen: after a host is opened, as in the other picture tests, two small
 * JPEGs go into a temporary folder. The first preview is reached through mImgs and an index, the
 * second by path; on the second the fitted scale is checked, then synthetic two-finger events zoom
 * in, a one-finger move pans and resetZoom restores the fit.
 */
package belletec.plugins.m.cordova.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;

import belletec.plugins.RES;
import belletec.plugins.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MPictureActivityTest {
	/**
	 * Nonzero only if update() notified the listener during the gesture.
	 */
	private int moves = 0;

	private TouchImageView preview(Intent intent) {
		Activity preview = Robolectric.buildActivity(MPictureActivity.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return (TouchImageView) preview.findViewById(RES.id("img"));
	}

	/** One touch event; xy holds each finger's x and y. */
	private static void touch(TouchImageView view, int action, float... xy) {
		// Pointer i takes xy[2i] and xy[2i+1], and its id equals its index, so pointer 1 is always
		// the second finger.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Sent straight to onTouchEvent with zero times, pressure and size 1, skipping view
		// dispatch.
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static float[] values(TouchImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	@Test
	public void previewShowsPathOrAlbumIndexAndZooms() throws Exception {
		new Start().open();
		File dir = new File(System.getProperty("java.io.tmpdir"), "preview" + System.nanoTime());
		MPictureTest.jpeg(new File(dir, "a.jpg"), 40, 20, Color.RED, 0);
		MPictureTest.jpeg(new File(dir, "b.jpg"), 60, 30, Color.BLUE, 0);
		MPictureAlbumActivity.mImgs = Arrays.asList("a.jpg", "b.jpg");
		// Index 1 selects b.jpg, the only 60-wide picture, which shows that dirPath + "/" + name
		// was decoded.
		assertEquals(60, preview(new Intent().putExtra("index", 1).putExtra("dirPath", dir.getPath())).getDrawable().getIntrinsicWidth());

		TouchImageView view = preview(new Intent().putExtra("path", new File(dir, "a.jpg").getPath()));
		assertEquals(40, view.getDrawable().getIntrinsicWidth());
		float fitted = values(view)[Matrix.MSCALE_X];
		// Holds when the view is at most twice as wide as high, since a 40×20 picture then fits by
		// width.
		assertEquals(view.getWidth() / 40f, fitted, 0.01f);
		view.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
			public void onMove() { moves++; }
		});
		touch(view, MotionEvent.ACTION_DOWN, 100, 150);
		// The pointer-index bits carry 1, so this adds the second finger.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150, 220, 270);
		// Over the four steps the fingers go from 120 to 280 apart on each axis, about 2.3 times
		// the span, hence the expected zoom beyond 1.5 times the fit.
		for (int step = 1; step <= 4; step++) {
			touch(view, MotionEvent.ACTION_MOVE, 100 - 20 * step, 150 - 20 * step, 220 + 20 * step, 270 + 20 * step);
		}
		// Lifting pointer 1 keeps pointer 0, so lastX and lastY become 20 and 70.
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 70, 300, 350);
		float zoomed = values(view)[Matrix.MSCALE_X];
		assertTrue(zoomed > fitted * 1.5f);
		assertTrue(moves > 0);

		float x = values(view)[Matrix.MTRANS_X];
		touch(view, MotionEvent.ACTION_MOVE, 60, 70); // one finger pans
		// From 20,70 to 60,70 is 40 pixels right; an exact +40 means update() did not clamp this
		// pan.
		assertEquals(x + 40, values(view)[Matrix.MTRANS_X], 0.01f);

		view.resetZoom();
		assertEquals(fitted, values(view)[Matrix.MSCALE_X], 0.01f);
	}
}
