/*
 * Publishes its state in statics that the preview and tests read: count from the intent,
 * selectedCount reset, a fresh PictureHandler whose selectedImage gathers ticked paths, and mImgs.
 * onCreate lists the .jpg and .png names of each DCIM subfolder, keeps the first largest list,
 * sorts it and gives names and folder path to AlbumAdapter. The done button copies selectedImage
 * into the result.
 */
package belletec.plugins.m.cordova.picture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import belletec.plugins.RES;
import belletec.plugins.m.cordova.picture.album.AlbumAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The album: a grid of the pictures of the DCIM folder that holds the most of them. The user ticks
 * up to "maxdcim" of them; done returns their full paths as the extra "list".
 */
@SuppressLint("HandlerLeak") public class MPictureAlbumActivity extends Activity implements View.OnClickListener {
	public static int count = 1 ;				//最多选几张
	public static int selectedCount = 0 ;		//已选几张
	public static List<String> mImgs = new ArrayList<String>() ;	//图片名,按修改时间从旧到新
	/**
	 * Replaced on each onCreate, so it always belongs to the newest album; its selectedImage is
	 * what done returns.
	 */
	public static PictureHandler mPictureHandler = null ;

	private Button done = null ;

	public class PictureHandler extends Handler {
		public List<String> selectedImage = new ArrayList<String>() ;	//已选图片的完整路径

		@Override
		public void handleMessage(Message msg) {
			// Only what 0 is handled: it redraws the done label, e.g. 完成(1/2) with one of two
			// allowed pictures ticked.
			if (msg.what == 0) {
				done.setText("完成(" + selectedImage.size() + "/" + count + ")") ;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra, one picture may be picked.
		count = getIntent().getIntExtra("maxdcim", 1) ;
		selectedCount = 0 ;
		mPictureHandler = new PictureHandler() ;
		setContentView(RES.layout("m_picture_activity_album")) ;
		done = (Button) findViewById(RES.id("done")) ;
		done.setOnClickListener(this) ;

		// 图片最多的DCIM子目录
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) ;
		// Starting from DCIM with no names, a subfolder wins only with at least one picture and
		// only by beating the best so far, so ties keep the earlier folder; with none, the grid is
		// empty.
		File dir = dcim ;
		List<String> names = new ArrayList<String>() ;
		File[] dirs = dcim.listFiles() ;
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			List<String> pictures = pictures(dirs[i]) ;
			if (pictures.size() > names.size()) {
				dir = dirs[i] ;
				names = pictures ;
			}
		}
		// A final copy because the anonymous Comparator can only capture effectively final locals.
		final File dirFinal = dir ;
		// Oldest first by lastModified; Collections.sort is stable, so equal times keep listing
		// order.
		Collections.sort(names, new Comparator<String>() {
			public int compare(String a, String b) {
				return Long.compare(new File(dirFinal, a).lastModified(), new File(dirFinal, b).lastModified()) ;
			}
		}) ;
		mImgs = names ;
		GridView grid = (GridView) findViewById(RES.id("grid")) ;
		grid.setAdapter(new AlbumAdapter(this, mImgs, RES.layout("m_picture_album_item"), dir.getAbsolutePath())) ;
	}

	private List<String> pictures(File dir) {
		List<String> names = new ArrayList<String>() ;
		String[] list = dir.list() ;
		for (int i = 0; list != null && i < list.length; i++) {
			// Only lowercase .jpg and .png endings count, so IMG.JPG or x.jpeg is left out.
			if (list[i].endsWith(".jpg") || list[i].endsWith(".png")) names.add(list[i]) ;
		}
		return names ;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent() ;
		// putStringArrayListExtra needs an ArrayList; with nothing ticked, done still returns
		// RESULT_OK with an empty list.
		intent.putStringArrayListExtra("list", new ArrayList<String>(mPictureHandler.selectedImage)) ;
		setResult(RESULT_OK, intent) ;
		finish() ;
	}
}
