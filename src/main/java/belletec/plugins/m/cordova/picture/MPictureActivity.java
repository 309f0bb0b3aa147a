/*
 * Builds the preview from its intent: an explicit path wins, otherwise the path is rebuilt from
 * dirPath and the album's static name list, and the decoded bitmap goes to the zoomable view.
 */
package belletec.plugins.m.cordova.picture;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import belletec.plugins.RES;

/**
 * The preview: shows the picture of the extra "path", or picture "index" of the album's list in
 * "dirPath", on a TouchImageView that the user zooms and pans.
 */
public class MPictureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(RES.layout("m_picture_activity_preview")) ;
		String path = getIntent().getStringExtra("path") ;
		if (path == null) {
			// The index points into MPictureAlbumActivity.mImgs, so that list must still be the
			// one the album showed; a missing index means 0.
			path = getIntent().getStringExtra("dirPath") + "/" + MPictureAlbumActivity.mImgs.get(getIntent().getIntExtra("index", 0)) ;
		}
		((TouchImageView) findViewById(RES.id("img"))).setImageBitmap(BitmapFactory.decodeFile(path)) ;
	}
}
