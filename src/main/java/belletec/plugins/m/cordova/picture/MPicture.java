/*
 * Implements a Cordova plugin that takes or picks photos, rescales, rotates and watermarks them,
 * and saves them as JPEG files. It also zips, scans, opens, edits, deletes and uploads picture
 * files. execute parses the JavaScript arguments into instance fields and resolves paths through
 * mFileHelper. It then either answers at once or starts an activity whose result arrives in
 * onActivityResult. Heavy work runs on the Cordova thread pool, while dialog changes are posted
 * through handler messages. Only one callbackContext is kept, so every pending activity, dialog or
 * background task reports to whichever call came last.
 */
package belletec.plugins.m.cordova.picture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;

import belletec.plugins.Plugins;
import belletec.plugins.RES;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.apache.cordova.camera.ExifHelper;
import org.apache.cordova.camera.FileHelper;
import org.apache.cordova.filetransfer.FileUploadResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HandlerLeak suppression covers the anonymous handler below, which keeps an implicit
 * reference to this plugin instance.
 */
@SuppressLint("HandlerLeak") public class MPicture extends CordovaPlugin {
	private static final String TAG = MPicture.class.getSimpleName();
	
	// 照相或查看后返回
	private static final int ALBUM = 1;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult, so the
	 * three values must stay distinct.
	 */
	private static final int CAMERA = 0;
	private static final int EDIT_ACT = 2;
	/**
	 * The camera always writes to this fixed name in the cache path, so each capture overwrites
	 * the previous temporary image.
	 */
	private static final String TEMP_PIC = "Pic.jpg";
	
	/**
	 * Common file transfer error codes
	 */
	public static int FILE_NOT_FOUND_ERR = 1;
	/**
	 * These values go into the "code" field of the error objects built by createFileTransferError.
	 */
	public static int INVALID_URL_ERR = 2;
	public static int CONNECTION_ERR = 3;
	public static int ABORTED_ERR = 4;
	public static int NOT_MODIFIED_ERR = 5;

	// Buffer size
	private static final int MAX_BUFFER_SIZE = 16 * 1024;
	/**
	 * Every multipart part opens with LINE_START + BOUNDARY + LINE_END. The body closes with
	 * LINE_END + LINE_START + BOUNDARY + LINE_START + LINE_END, which must match the boundary
	 * named in the Content-Type header.
	 */
	private static final String LINE_START = "--";
	private static final String LINE_END = "\r\n";
	private static final String BOUNDARY = "+++++";
	/**
	 * The map is keyed by the millisecond timestamp taken when an upload starts. It is static, so
	 * all plugin instances share it, and every access synchronizes on the map itself.
	 */
	private static HashMap<String, RequestContext> activeRequests = new HashMap<String, RequestContext>();

	/**
	 * Replaced on every execute call. Dialog listeners, onActivityResult and pool tasks all report
	 * through the context that is current when they finish, not the one that started them.
	 */
	private CallbackContext callbackContext = null;
	/**
	 * Set by takePicture and read back by processResultFromCamera, so a camera result can only be
	 * processed after takePicture has run in this instance.
	 */
	private Uri imageUri = null;
	private PictureFileHelper mFileHelper = null;
	/**
	 * A value of zero or less means no limit on that side. getScaledBitmap and the out-of-memory
	 * retry loops overwrite these fields, so changed limits carry over to later images handled by
	 * the same call.
	 */
	private int targetWidth = -1;// 输出的宽度
	private int targetHeight = -1;// 输出的长度
	/**
	 * execute clamps this to the range 10..100 before it is used for JPEG compression.
	 */
	private int quality = 80;// 压缩的质量
	private boolean correctOrientation = true;// 矫正图片的方向
	private Button btn_cancel;
	private Button btn_take_photo;
	private Button btn_pick_photo;
	private Dialog selectPicDialog;// 底部弹出的对话框
	private ProgressDialog dialogLoading = null;// 处理中提示
	private ProgressDialog dialogProgress = null;// 上传进度

	/**
	 * The handler is bound to the looper of the thread that constructs the plugin. Pool threads
	 * post codes 1 and -1 to show and hide the spinner, and 11, 12 and 13 to show, update and hide
	 * the upload progress, so the dialogs are touched only from that looper.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (dialogLoading != null) {
					dialogLoading.show();
				}
			} else if (msg.what == -1) {
				if (dialogLoading != null) {
					dialogLoading.dismiss();
				}
			} else if (msg.what == 11) {
				if (dialogProgress != null) {
					dialogProgress.setMessage("正在加载...");
					dialogProgress.setProgress(0);
					dialogProgress.show();
				}
			} else if (msg.what == 12) {
				if (dialogProgress != null && dialogProgress.isShowing()) {
					// arg1 and arg2 arrive in kilobytes from setProgressMessage. For example, 512
					// of 2048 KB gives 512*100/2048 = 25 percent. The totle > 0 test keeps the
					// percentage at 0 when the total is unknown or under 1 KB.
					int hasUpload = msg.arg1;
					int totle = msg.arg2;
					dialogProgress.setMessage(hasUpload + " KB / " + totle+ " KB");
					int value = totle > 0 ? hasUpload * 100 / totle : 0;
					dialogProgress.setProgress(value);
				}
			} else if (msg.what == 13) {
				if (dialogProgress != null) {
					dialogProgress.dismiss();
				}
			} 
		}
	};

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The two progress dialogs and the bottom selection dialog are built once here, against
		// the current activity, and reused by every later call.
		super.initialize(cordova, webView);
		Plugins.initPath(webView.getContext());
		Plugins.initApplication(webView.getContext());
		mFileHelper = new PictureFileHelper();
		this.dialogLoading = new ProgressDialog(cordova.getActivity());
		this.dialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.dialogLoading.setIndeterminate(false);
		this.dialogLoading.setCanceledOnTouchOutside(false);
		this.dialogLoading.setCancelable(false);
		this.dialogLoading.setMessage("正在处理");

		this.dialogProgress = new ProgressDialog(cordova.getActivity());
		this.dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.dialogProgress.setCancelable(false);
		this.dialogProgress.setMessage("正在加载...");
		// With a maximum of 100, the values passed to setProgress act directly as percentages.
		this.dialogProgress.setMax(100);

		this.initSelectPicDialog();
	}

	/**
	 * 拍照
	 */
	private int args_base64 = 0;
	/**
	 * Options of the latest capture or scan call. execute resets and refills them before each such
	 * action, and the asynchronous result handlers read them later. args_base64 and
	 * args_saveToPhotoAlbum are treated as on only when equal to 1.
	 */
	private String args_filedir = "";
	private String args_filename = "";
	private int args_maxdcim = 1;
	private String args_watermarkText = "";
	private int args_saveToPhotoAlbum = 0;

	/**
	 * 压缩
	 */
	private String args_zipname = "";
	/**
	 * Holds absolute paths collected by execute, which zipPicture then reads on a pool thread.
	 */
	private List<String> args_zippaths = null;

	/**
	 * Builds the take/pick/cancel sheet from the RES layout ids. It sizes the sheet to the full
	 * screen, anchors it at the bottom, and wires each button to close the sheet before acting.
	 */
	private void initSelectPicDialog() {
		View selectPicView = View.inflate(cordova.getActivity(),
				RES.layout("m_picture_select"), null);

		this.btn_take_photo = (Button) selectPicView
				.findViewById(RES.id("btn_take_photo"));
		this.btn_pick_photo = (Button) selectPicView
				.findViewById(RES.id("btn_pick_photo"));
		this.btn_cancel = (Button) selectPicView.findViewById(RES.id("btn_cancel"));

		this.selectPicDialog = new Dialog(cordova.getActivity(),
				android.R.style.Theme_Holo_DialogWhenLarge_NoActionBar);
		this.selectPicDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.selectPicDialog.setContentView(selectPicView);

		DisplayMetrics metric = new DisplayMetrics();
		cordova.getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		// The window takes the full screen size in pixels; the content is then pushed to the lower
		// edge by the gravity set below.
		this.selectPicDialog.getWindow().setLayout(width, height);
		this.selectPicDialog.getWindow().setBackgroundDrawableResource(RES.color("m_picture_select_bg"));
		this.selectPicDialog.setCanceledOnTouchOutside(true);
		// A touch outside the sheet or the back key cancels the sheet, and the error callback then
		// receives "cancel".
		this.selectPicDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						failCallback("cancel");
					}
				});

		Window window = this.selectPicDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The current attributes are written back unchanged; the visible layout change comes from
		// the BOTTOM gravity.
		window.setAttributes(lp);
		window.setGravity(Gravity.BOTTOM);

		this.btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss does not fire the OnCancelListener, so the "cancel" error is sent once,
				// by the next line only.
				selectPicDialog.dismiss();
				failCallback("cancel");
			}
		});

		this.btn_take_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any exception while starting the camera becomes a "start up error" reply,
				// because no activity result will ever arrive to answer the call.
				selectPicDialog.dismiss();
				try {
					takePicture();
				} catch (Exception e) {
					failCallback("start up error");
				}
			}
		});

		this.btn_pick_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPicDialog.dismiss();
				try {
					pickPicture();
				} catch (Exception e) {
					failCallback("start up error");
				}
			}
		});
	}

	/**
	 * Every action first stores the callback and clears mFileHelper. Validation failures reply
	 * through failCallback but still return true, so Cordova does not also report an unknown
	 * action. Only an unrecognised action name returns false.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		mFileHelper.clear();
		boolean result = true;
		if (action.equals("takePicture") || action.equals("takeCameraPicture")
				|| action.equals("takeAlbumPicture")) {
			// @params args_base64 	是否转换为base64
			// @params args_filedir 	路径
			// @params args_filename 	文件名
			// @params args_maxdcim 	最多取几张图
			// @params args_width 		压缩宽
			// @params args_height 	压缩高
			// @params args_quality 	图片质量
			// @params args_watermark 	水印
			args_base64 = 0;
			args_filedir = "";
			args_filename = "";
			args_maxdcim = 1;
			args_watermarkText = "";
			args_saveToPhotoAlbum = 0;
			// getArgument substitutes the default when an index is missing; for strings it also
			// does so when the value is empty or the text "null". The default file name uses the
			// current milliseconds, so unnamed captures do not overwrite each other.
			this.args_base64 = getArgument(args, 0, 0);
			this.args_filedir = getArgument(args, 1, "");
			this.args_filename = getArgument(args, 2, System.currentTimeMillis() + ".jpg");
			this.args_maxdcim = getArgument(args, 3, 1);
			this.targetWidth = getArgument(args, 4, -1);
			this.targetHeight = getArgument(args, 5, -1);
			this.quality = getArgument(args, 6, 80);
			this.args_watermarkText = getArgument(args, 7, "");
			this.args_saveToPhotoAlbum = getArgument(args, 8, 0);

			// For example, maxdcim 0 becomes 1, quality 5 becomes 10, and quality 150 becomes 100.
			if (this.args_maxdcim < 1) {
				this.args_maxdcim = 1;
			}
			if (this.quality < 10) {
				this.quality = 10;
			}
			if (this.quality > 100) {
				this.quality = 100;
			}

			// "photos" becomes "photos/", and "img" becomes "img.jpg". A name such as "a.png"
			// becomes "a.png.jpg", because only the ".jpg" suffix is accepted.
			if (this.args_filedir.length() > 0 && !this.args_filedir.endsWith(File.separator)) {
				this.args_filedir += File.separator;
			}
			if (this.args_filename.length() > 0 && !this.args_filename.endsWith(".jpg")) {
				this.args_filename += ".jpg";
			}
			// The output location is fixed here, before any UI starts, because the camera and
			// album result handlers read it back from mFileHelper.
			mFileHelper.initPath(this.args_filedir, this.args_filename);

			try {
				if (action.equals("takePicture")) {
					// execute is not called on the UI thread, so showing the sheet is posted to
					// it; the reply comes later from a button or cancel listener.
					cordova.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							selectPicDialog.show();
						}
					});
				} else if (action.equals("takeCameraPicture")) {
					this.takePicture();
				} else if (action.equals("takeAlbumPicture")) {
					this.pickPicture();
				}
			} catch (Exception e) {
				this.failCallback("start up error");
			}
		} else if (action.equals("zipDir")) {
			// @params 0 path
			// @params 1 name
			args_zipname = "";
			args_zippaths = null;
			args_zippaths = new ArrayList<String>();
			// zipDir looks only at direct children whose names end in ".jpg" or ".png". If the
			// directory is missing, list() returns null, the path list stays empty, and the call
			// fails with "zip file is empty".
			String zipdir = getArgument(args, 0, "");
			if (zipdir.equals("")) {
				failCallback("zipdir is empty");
				return true;
			}
			// 判断路径
			if (!zipdir.endsWith(File.separator)) {
				zipdir += File.separator;
			}

			zipdir = this.mFileHelper.getCompletePath(zipdir);

			// A name without the suffix gets one added, so "photos" becomes "photos.zip"; the
			// default is the current milliseconds plus ".zip".
			args_zipname = getArgument(args, 1, System.currentTimeMillis()+ ".zip");
			if (args_zipname.length() > 0 && !args_zipname.endsWith(".zip")) {
				args_zipname += ".zip";
			}
			File dir = new File(zipdir);
			String[] arr = dir.list();
			if (arr != null) {
				for (int i = 0; i < arr.length; i++) {
					if (arr[i].length() > 0 && (arr[i].endsWith(".jpg") || arr[i].endsWith(".png"))) {
						args_zippaths.add(zipdir + arr[i]);
					}
				}
			}
			if (args_zippaths.size() > 0) {
				this.zipPicture();
			} else {
				failCallback("zip file is empty");
			}
		} else if (action.equals("zipPictures")) {
			// @params 0 path
			// @params 1 name
			// @params 2 list of filename (filename1,filename2,filename3,...)
			args_zipname = "";
			args_zippaths = null;
			args_zippaths = new ArrayList<String>();
			String zipdir = getArgument(args, 0, "");
			// Unlike zipDir, an empty directory is allowed here; the names are then resolved
			// relative to whatever getCompletePath makes of an empty string.
			if (zipdir.length() > 0 && !zipdir.endsWith(File.separator)) {
				zipdir += File.separator;
			}
			zipdir = this.mFileHelper.getCompletePath(zipdir);
			args_zipname = getArgument(args, 1, System.currentTimeMillis()+ ".zip");
			if (args_zipname.length() > 0 && !args_zipname.endsWith(".zip")) {
				args_zipname += ".zip";
			}
			String filenames = getArgument(args, 2, "");
			if (filenames.equals("")) {
				failCallback("filenames is empty");
				return true;
			}
			// The names are split on commas and filtered by suffix. For example,
			// "a.jpg,b.txt,,c.png" keeps a.jpg and c.png and drops the empty and non-picture
			// entries.
			String[] filenamearray = filenames.split(",");
			for (int i = 0; i < filenamearray.length; i++) {
				if (filenamearray[i].length() > 0 && (filenamearray[i].endsWith(".jpg") || filenamearray[i].endsWith(".png"))) {
					args_zippaths.add(zipdir + filenamearray[i]);
				}
			}
			if (args_zippaths.size() > 0) {
				this.zipPicture();
			} else {
				failCallback("zip file is empty");
			}
		} else if (action.equals("uploadFile")) {
			// Arguments are the source path, the target URL, the MIME type of the file part, and
			// an optional JSON object of extra form fields.
			String source = getArgument(args, 0, "");
			String target = getArgument(args, 1, "");
			String mimeType = getArgument(args, 2, "");
			String data = getArgument(args, 3, "");
			if("".equals(source)){
				failCallback("source is empty");
				return true;
			}
			if("".equals(target)){
				failCallback("target is empty");
				return true;
			}
			if("".equals(mimeType)){
				failCallback("mimeType is empty");
				return true;
			}
			try {
				// Exceptions thrown while setting up the upload, such as unparsable form JSON, are
				// reported here. Failures during the transfer itself are reported later by the
				// pool task.
				source = this.mFileHelper.getCompletePath(source);
				this.uploadFile(source, target, mimeType, data);
            } catch (Exception e) {
            	failCallback("Error upload zip : " + e.getMessage());
            }
		} else if (action.equals("deleteFile")) {
			//@params 0 	目录
			//@params 1 	文件名
			String filedir = getArgument(args, 0, "");
			String filename = getArgument(args, 1, "");
			// At least one of directory and name must be given. A directory with an empty name
			// resolves to the directory itself, which deleteFile then removes with all of its
			// contents.
			if ("".equals(filedir) && "".equals(filename)) {
				this.failCallback("file is empty");
				return true;
			}
			if (filedir.length() > 0 && !filedir.endsWith(File.separator)) {
				filedir += File.separator;
			}
			String path = filedir + filename;
			String completePath = this.mFileHelper.getCompletePath(path);
			// The resolved path is compared in canonical form against the root. Anything that
			// lands outside it, for example through "..", is refused with the same message as a
			// missing file.
			if (!isInsideRoot(completePath)) {
				this.failCallback("file not exists!");
				return true;
			}
			deleteFile(completePath);
			// The reply carries the path as the caller gave it, not the resolved one. deleteFile
			// swallows errors, so success is reported even when nothing was removed.
			this.callbackContext.success(path);
		} else if (action.equals("scanPicture")) {
			//@params 0 	是否转为base64
			//@params 1 	目标路径
			//@params 2 	目标文件名
			args_base64 = 0;
			this.args_base64 = getArgument(args, 0, 0);
			String filedir = getArgument(args, 1, "");
			String filename = getArgument(args, 2, "");
			if (filedir.length() > 0 && !filedir.endsWith(File.separator)) {
				filedir += File.separator;
			}
			if ("".equals(filename)) {
				this.failCallback("file is empty");
				return true;
			}
			String path = filedir + filename;
			path = this.mFileHelper.getCompletePath(path);
			File file = new File(path);
			// Only existing regular files with a lowercase ".jpg" or ".png" suffix are accepted,
			// so "A.JPG" is reported as missing.
			if (file.exists() && file.isFile() && (file.getName().endsWith(".jpg") || file.getName().endsWith(".png"))) {
				successCallback(new PictureObject(file, args_base64 == 1 ? true : false));
			} else {
				this.failCallback("file not exists!");
			}
		} else if (action.equals("scanPictureDir")) {
			//@params 0 	是否转为base64
			//@params 1 	路径
			args_base64 = 0;
			this.args_base64 = getArgument(args, 0, 0);
			String filedir = getArgument(args, 1, "");
			if ("".equals(filedir)) {
				this.failCallback("filedir is empty");
				return true;
			}
			if (!filedir.endsWith(File.separator)) {
				filedir += File.separator;
			}
			String path = filedir;
			path = this.mFileHelper.getCompletePath(path);
			final File dir = new File(path);
			// An empty or missing directory answers at once with an empty array. Otherwise the
			// PictureObjects, which may each decode and base64-encode a whole image, are built on
			// a pool thread behind the spinner.
			if (dir.exists() && dir.isDirectory()) {
				if (dir.list().length > 0) {
					this.showLoadingDialog();
					cordova.getThreadPool().execute(new Runnable() {
						public void run() {
							List<PictureObject> list = new ArrayList<PictureObject>();
							File[] listFiles = dir.listFiles();
							for (int i = 0; i < listFiles.length; i++) {
								if (listFiles[i].getName().endsWith(".jpg") 
										|| listFiles[i].getName().endsWith(".png")) {
									list.add(new PictureObject(listFiles[i],args_base64 == 1 ? true : false));
								}
							}
							// The list can still be empty when the directory holds only
							// non-picture entries; the spinner is hidden after the reply is sent.
							successCallback(list);
							dismissLoadingDialog();
						}
					});
				} else {
					this.callbackContext.success(new JSONArray());
				}
			} else {
				this.callbackContext.success(new JSONArray());
			}
		} else if (action.equals("openPicture")) {
			String filedir = getArgument(args, 0, "");
			String filename = getArgument(args, 1, "");
			// isSystem stays 0 here, so openPicture starts MPictureActivity rather than a system
			// viewer.
			int isSystem = 0;
			if (filedir.length() > 0 && !filedir.endsWith(File.separator)) {
				filedir += File.separator;
			}
			if ("".equals(filename)) {
				this.failCallback("file is empty");
				return true;
			}
			String path = filedir + filename;
			path = this.mFileHelper.getCompletePath(path);
			File file = new File(path);
			if (file.exists() && file.isFile() && (file.getName().endsWith(".jpg") || file.getName().endsWith(".png"))) {
				this.openPicture(path, isSystem == 1 ? true : false);
			} else {
				this.failCallback("file not exists!");
			}
		} else if (action.equals("editPicture")) {
			String filedir = getArgument(args, 0, "");
			String filename = getArgument(args, 1, "");
			args_base64 = 0;
			// The base64 flag is stored in the field because the edit result is handled later in
			// onActivityResult under EDIT_ACT.
			this.args_base64 = getArgument(args, 2, 0);
			if (filedir.length() > 0 && !filedir.endsWith(File.separator)) {
				filedir += File.separator;
			}
			if ("".equals(filename)) {
				this.failCallback("file is empty");
				return true;
			}
			String path = filedir + filename;
			path = this.mFileHelper.getCompletePath(path);
			this.editPicture(path);
		} else{
			result = false;
		}
		return result;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator added to the
	 * prefix stops root "/a/b" from matching "/a/bc". A null path or an IOException while
	 * resolving counts as outside.
	 */
	private boolean isInsideRoot(String path) {
		if (path == null) {
			return false;
		}
		try {
			String root = new File(String.valueOf(this.mFileHelper.getRoot())).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			return target.equals(root) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the default when the index is missing, or when the value reads as "" or as the text
	 * "null", which is what optString yields for a JSON null.
	 */
	private static String getArgument(JSONArray args, int position, String defaultString) {
		String arg = defaultString;
		if (args.length() > position) {
			arg = args.optString(position);
			if (arg == null || "".equals(arg) || "null".equals(arg)) {
				arg = defaultString;
			}
		}
		return arg;
	}

	/**
	 * optInt yields the default for values it cannot read as a number. The catch only guards
	 * against unexpected exceptions, so the default is returned then too.
	 */
	private static int getArgument(JSONArray args, int position, int defaultInteger) {
		int arg = defaultInteger;
		if (args.length() > position) {
			try {
				arg = args.optInt(position, defaultInteger);
			} catch (Exception e) {
				//do nothing
			}
		}
		return arg;
	}

	/**
	 * These helpers only post messages, so they can be called from pool threads; the dialogs
	 * change when the handler's looper runs the message.
	 */
	private void showLoadingDialog() {
		this.handler.sendEmptyMessage(1);
	}

	private void dismissLoadingDialog() {
		this.handler.sendEmptyMessage(-1);
	}
	
	private void showProgressDialog() {
		this.handler.sendEmptyMessage(11);
	}
	
	/**
	 * Bytes are converted to whole kilobytes, so 1536 bytes sends 1. An unknown total of -1
	 * becomes 0, and the handler then shows 0 percent.
	 */
	private void setProgressMessage(long hasUpload, long totle) {
		Message msg = this.handler.obtainMessage(12);
		msg.arg1 = (int) (hasUpload / 1024L);
		msg.arg2 = (int) (totle / 1024L);
		this.handler.sendMessage(msg);
	}
	
	private void dismissProgressDialog() {
		this.handler.sendEmptyMessage(13);
	}
	
	/**
	 * The album activity receives the selection limit as "maxdcim"; its result returns under ALBUM
	 * with the chosen paths in the "list" extra.
	 */
	private void pickPicture() {
		Intent intent = new Intent(cordova.getActivity(), MPictureAlbumActivity.class);
		intent.putExtra("maxdcim", this.args_maxdcim);
		if (this.cordova != null) {
			this.cordova.startActivityForResult(this, intent, ALBUM);
		}
	}
	
	/**
	 * The stale temporary file is removed so the result reflects only the new capture.
	 * EXTRA_OUTPUT tells the camera app where to write the full-size image; the other extras are
	 * passed on as they are.
	 */
	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photo = new File(Plugins.getCachePath(), TEMP_PIC);
		if (photo.exists()) {
			photo.delete();
		}
		this.imageUri = Uri.fromFile(photo);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, this.imageUri);
		intent.putExtra("autofocus", true);
		intent.putExtra("fullScreen", false);
		intent.putExtra("showActionIcons", false);
		if (this.cordova != null) {
			this.cordova.startActivityForResult(this, intent, CAMERA);
		}
	}

	/**
	 * The archive is written into mFileHelper's root under args_zipname, and its relative path is
	 * sent back. The spinner is hidden after either outcome of the try block.
	 */
	private void zipPicture() {
		this.showLoadingDialog();
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					File zipFile = new File(mFileHelper.getRoot(), args_zipname);
					if (zipFile.exists()) {
						zipFile.delete();
					}
					zipFile = zipFiles(args_zippaths, zipFile);
					PictureFileHelper fileHelper = new PictureFileHelper();
					fileHelper.initFile(zipFile);
					callbackContext.success(fileHelper.getRelativePath());
				} catch (Exception e) {
					failCallback("Error zip file : " + e.getMessage());
				}
				dismissLoadingDialog();
			}
		});
	}

	/**
	 * Success is sent as soon as the viewer starts, not when it closes.
	 */
	private void openPicture(String path, boolean isSystem) {
		if(isSystem){
			Intent intent = new Intent();   
			intent.setAction(Intent.ACTION_VIEW);    
			Uri uri = Uri.fromFile(new File(path));    
			intent.setDataAndType(uri, "image/*");   
			cordova.getActivity().startActivity(intent); 
		}else{
			Intent intent = new Intent(cordova.getActivity(), MPictureActivity.class);
			intent.putExtra("path", path);
			if (this.cordova != null) {
				cordova.getActivity().startActivity(intent);
			}
		}
		callbackContext.success();
	}

	/**
	 * The edit activity gets the resolved path; its result comes back under EDIT_ACT, where the
	 * "path" extra names the file to report.
	 */
	private void editPicture(String path) {
		Intent intent = new Intent(cordova.getActivity(), MPictureEditActivity.class);
		intent.putExtra("path", path);
		if (this.cordova != null) {
			this.cordova.startActivityForResult(this, intent,EDIT_ACT);
		}
	}

	private void failCallback(String err) {
		this.callbackContext.error(err);
	}

	/**
	 * A RESULT_OK from the camera or album is processed on a pool thread behind the spinner,
	 * because decoding, rotating and saving can be slow. Every other result code replies with an
	 * error at once.
	 */
	@Override
	public void onActivityResult(final int requestCode,final int resultCode,final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				this.showLoadingDialog();
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {
							processResultFromCamera(intent);
						} catch (Exception e) {
							failCallback("Error capturing image : " + e.getMessage());
						}
						dismissLoadingDialog();
					}
				});
			} else if (resultCode == Activity.RESULT_CANCELED) {
				failCallback("Camera cancelled.");
			} else {
				failCallback("Did not complete!");
			}
		} else if (requestCode == ALBUM) {
			if (resultCode == Activity.RESULT_OK) {
				this.showLoadingDialog();
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {
							processResultFromAlbum(intent);
						} catch (Exception e) {
							failCallback("Error album image : " + e.getMessage());
						}
						dismissLoadingDialog();
					}
				});
			} else if (resultCode == Activity.RESULT_CANCELED) {
				failCallback("Album cancelled.");
			} else {
				failCallback("Did not complete!");
			}
		} else if (requestCode == EDIT_ACT) {
			if (resultCode == Activity.RESULT_OK) {
				// The edited file is reported synchronously on this thread, with base64 if the
				// editPicture call asked for it.
				String path = intent.getStringExtra("path");
				File file = new File(path);
				if (file.exists() && file.isFile()){
					successCallback(new PictureObject(file, args_base64 == 1 ? true : false));
				} else {
					this.failCallback("file not exists!");
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				failCallback("Edit cancelled.");
			} else {
				failCallback("Did not complete!");
			}
			
		}
	}

	/**
	 * Each returned path is decoded, scaled, rotated by its EXIF orientation, optionally
	 * watermarked, and saved as a numbered copy of the requested name. For example, "Pic.jpg"
	 * gives Pic0.jpg, Pic1.jpg and so on. All pictures are then reported together in one array.
	 */
	private void processResultFromAlbum(Intent intent) throws Exception {
		List<String> paths = intent.getStringArrayListExtra("list");
		List<PictureObject> pictureCallbacks = new ArrayList<PictureObject>();
		int index = 0;
		for (String path : paths) {
			Bitmap bitmap = null;
			int[] screenSize = this.getScreenSize(cordova.getActivity());
			// 内存不足时缩小目标尺寸后重试
			while (true) {
				// Orientation is reread on every pass because an out-of-memory retry restarts the
				// whole pipeline for this path.
				int orientation = 0;
				try {
					ExifHelper exif = new ExifHelper();
					try {
						exif.createInFile(FileHelper.stripFileProtocol(path));
						exif.readExifData();
						orientation = exif.getOrientation();
					} catch (IOException e) {
						// do nothing
					}
					bitmap = getScaledBitmap(FileHelper.stripFileProtocol(path));
					// A null decode ends the whole call with an error, and the pictures already
					// saved in this call are not reported.
					if (bitmap == null) {
						this.failCallback("Unable to create bitmap!");
						return;
					}
					// The orientation value is used as degrees by getRotatedBitmap; 0 means no
					// rotation is needed.
					if (orientation != 0 && this.correctOrientation) {
						bitmap = getRotatedBitmap(orientation, bitmap, exif);
					}
					if (this.args_watermarkText != null && !this.args_watermarkText.equals("")) {
						bitmap = this.addWatermarkToPicture(cordova.getActivity(), bitmap, this.args_watermarkText);
					}
				} catch (OutOfMemoryError e) {
					// On out-of-memory, the bitmap is freed and the limits shrink by 20 percent
					// before retrying. With no limit set, they start at twice the screen size: a
					// 1920x1080 screen gives height 3840*0.8 = 3072 and width 2160*0.8 = 1728,
					// then 2457 and 1382 on the next failure.
					if (bitmap != null) { bitmap.recycle(); }
					bitmap = null;
					System.gc();
					System.runFinalization();
					if (this.targetHeight <= 0) { this.targetHeight = screenSize[0] * 2; }
					if (this.targetHeight > 0) { this.targetHeight = (int) (this.targetHeight * 0.8); }
					if (this.targetWidth <= 0) { this.targetWidth = screenSize[1] * 2; }
					if (this.targetWidth > 0) { this.targetWidth = (int) (this.targetWidth * 0.8); }
					continue;
				}
				String dir = this.mFileHelper.getCompleteDir();
				// The index is inserted before the last dot. This relies on the name having a dot,
				// which the ".jpg" suffix added in execute ensures.
				int endIndex = this.mFileHelper.getName().lastIndexOf(".");
				String name = this.mFileHelper.getName().substring(0, endIndex) + (index++) + this.mFileHelper.getName().substring(endIndex);
				File file = new File(dir, name);
				this.saveBitmap(file, bitmap, this.quality);
				pictureCallbacks.add(new PictureObject(file, this.args_base64 == 1 ? true : false));
				break;
			}
		}
		this.successCallback(pictureCallbacks);
	}

	/**
	 * Reads the camera's temporary image, corrects its orientation, watermarks it, and writes it
	 * to mFileHelper's target file, optionally also copying it into the gallery. The EXIF
	 * orientation is read once before the retry loop because it does not change between attempts.
	 */
	private void processResultFromCamera(Intent intent) throws Exception {
		int orientation = 0;
		ExifHelper exif = new ExifHelper();
		try {
			exif.createInFile(FileHelper.stripFileProtocol(this.imageUri.toString()));
			exif.readExifData();
			orientation = exif.getOrientation();
		} catch (IOException e) {
			// do nothing
		}
		Bitmap bitmap = null;
		Uri uri = Uri.fromFile(this.mFileHelper.getFile());
		int[] screenSize = this.getScreenSize(cordova.getActivity());
		// 内存不足时缩小目标尺寸后重试
		while (true) {
			try {
				bitmap = getScaledBitmap(FileHelper.stripFileProtocol(this.imageUri.toString()));
				if (bitmap == null) {
					this.failCallback("Unable to create bitmap!");
					return;
				}
				if (orientation != 0 && this.correctOrientation) {
					bitmap = getRotatedBitmap(orientation, bitmap, exif);
				}
				if (this.args_watermarkText != null && !this.args_watermarkText.equals("")) {
					bitmap = this.addWatermarkToPicture(cordova.getActivity(), bitmap, this.args_watermarkText);
				}
			} catch (OutOfMemoryError e) {
				if (bitmap != null) { bitmap.recycle(); }
				bitmap = null;
				System.gc();
				System.runFinalization();
				// Same shrink-and-retry rule as the album path; screenSize holds height first,
				// then width.
				if (this.targetHeight <= 0) { this.targetHeight = screenSize[0] * 2; }
				if (this.targetHeight > 0) { this.targetHeight = (int) (this.targetHeight * 0.8); }
				if (this.targetWidth <= 0) { this.targetWidth = screenSize[1] * 2; }
				if (this.targetWidth > 0) { this.targetWidth = (int) (this.targetWidth * 0.8); }
				continue;
			}
			File file = new File(FileHelper.stripFileProtocol(uri.toString()));
			if (file.exists()) {
				file.delete();
			}
			this.saveBitmap(file, bitmap, this.quality);
			// A failure to copy into the gallery is ignored, so the photo is still reported.
			if(this.args_saveToPhotoAlbum == 1){
				try {
					this.saveAlbum(bitmap, this.quality);
				} catch (Exception e) {
					// 保存到相册失败时忽略
				}
			}
			this.successCallback(new PictureObject(file, this.args_base64 == 1 ? true : false));
			return;
		}
	}

	/**
	 * The data is always written as JPEG whatever the file's extension, with quality in 10..100 as
	 * clamped by execute.
	 */
	private void saveBitmap(File file, Bitmap bitmap, int quality) throws Exception {
		if (file.exists()) {
			file.delete();
		}
		OutputStream os = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
		os.close();
	}
	
	/**
	 * Writes a separate timestamped JPEG under DCIM/MPicture. mkdir creates only that last level.
	 * The file is then registered through MediaStore.insertImage and announced to the media
	 * scanner so gallery apps can list it.
	 */
	private void saveAlbum(Bitmap bitmap, int quality) throws Exception {
		File appDir = new File(Environment.getExternalStorageDirectory(), "DCIM"+ File.separator +"MPicture");
		appDir.mkdir();
		String fileName = System.currentTimeMillis() + ".jpg";
		File file = new File(appDir, fileName);
		FileOutputStream fos = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
		fos.flush();
		fos.close();
		MediaStore.Images.Media.insertImage(cordova.getActivity().getContentResolver(), file.getAbsolutePath(), fileName, null);
		cordova.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}

	/**
	 * The order is height first, then width; the retry loops depend on it.
	 */
	private int[] getScreenSize(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels; // 屏幕宽度（像素）
		int mScreenHeight = dm.heightPixels; // 屏幕高度（像素）
		return new int[] { mScreenHeight, mScreenWidth };
	}

	/**
	 * With no limits, the stream is decoded at full size. Otherwise a bounds-only pass reads the
	 * size, the limits are swapped so the larger one follows the image's longer side, and a
	 * subsampled decode is scaled to the exact target. Example: a 4000x3000 image with limits
	 * 800x1200 gets width 1200 and height 800, a final size of 1066x800, and sample size 3, which
	 * the decoder rounds down to 2, giving 2000x1500 before scaling.
	 */
	private Bitmap getScaledBitmap(String imageUrl) throws Exception, OutOfMemoryError {
		Bitmap bitmap = null;
		if (this.targetWidth <= 0 && this.targetHeight <= 0) {
			InputStream in = FileHelper.getInputStreamFromUriString(imageUrl, cordova);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = FileHelper.getInputStreamFromUriString(imageUrl, cordova);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			// Zero bounds mean the stream could not be decoded, and null is returned.
			if (options.outWidth != 0 && options.outHeight != 0) {
				int tempWidth = this.targetWidth;
				int tempHeight = this.targetHeight;
				// The swapped limits are written back into the fields, so with limits 800 and -1
				// the 800 caps whichever side is longer. The new values persist for later images.
				if (options.outWidth > options.outHeight) {
					this.targetWidth = Math.max(tempWidth, tempHeight);
					this.targetHeight = Math.min(tempWidth, tempHeight);
				} else {
					this.targetWidth = Math.min(tempWidth, tempHeight);
					this.targetHeight = Math.max(tempWidth, tempHeight);
				}
				int[] widthHeight = this.calculateAspectRatio(options.outWidth, options.outHeight);
				options.inJustDecodeBounds = false;
				options.inSampleSize = this.calculateSampleSize(options.outWidth, options.outHeight, this.targetWidth, this.targetHeight);
				in = FileHelper.getInputStreamFromUriString(imageUrl,cordova);
				Bitmap unscaledBitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
				if (unscaledBitmap != null) {
					bitmap = Bitmap.createScaledBitmap(unscaledBitmap,widthHeight[0], widthHeight[1], true);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Rotates by the EXIF angle into a new bitmap; createBitmap re-fits the transformed bounds, so
	 * the pivot does not shift the output. The orientation held by the ExifHelper is then reset.
	 */
	private Bitmap getRotatedBitmap(int orientation, Bitmap bitmap, ExifHelper exif) throws OutOfMemoryError {
		Matrix matrix = new Matrix();
		if (orientation == 180) {
			matrix.setRotate(orientation);
		} else {
			matrix.setRotate(orientation, ((float) bitmap.getWidth()) / 2,((float) bitmap.getHeight()) / 2);
		}
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		exif.resetOrientation();
		return rotatedBitmap;
	}

	/**
	 * A single positive limit scales the other side proportionally; for example, width 800 on a
	 * 4000x3000 image gives 800x600. With both limits set, the side that is relatively too large
	 * decides, and the other side shrinks to keep the aspect ratio.
	 */
	private int[] calculateAspectRatio(int origWidth, int origHeight) {
		int newWidth = this.targetWidth;
		int newHeight = this.targetHeight;
		if (newWidth <= 0 && newHeight <= 0) {
			newWidth = origWidth;
			newHeight = origHeight;
		} else if (newWidth > 0 && newHeight <= 0) {
			newHeight = (newWidth * origHeight) / origWidth;
		} else if (newWidth <= 0 && newHeight > 0) {
			newWidth = (newHeight * origWidth) / origHeight;
		} else {
			double newRatio = newWidth / (double) newHeight;
			double origRatio = origWidth / (double) origHeight;
			if (origRatio > newRatio) {
				newHeight = (newWidth * origHeight) / origWidth;
			} else if (origRatio < newRatio) {
				newWidth = (newHeight * origWidth) / origHeight;
			}
		}
		int[] retval = new int[2];
		retval[0] = newWidth;
		retval[1] = newHeight;
		return retval;
	}

	/**
	 * Divides along the side that limits the fit; 4000x3000 into 1200x800 compares aspect 1.33
	 * with 1.5 and returns 3000/800 = 3.
	 */
	private int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth,int dstHeight) {
		float srcAspect = (float) srcWidth / srcHeight;
		float dstAspect = (float) dstWidth / dstHeight;
		if (srcAspect > dstAspect) {
			return srcWidth / dstWidth;
		} else {
			return srcHeight / dstHeight;
		}
	}

	/**
	 * Copies the image onto a new ARGB_8888 canvas and draws each line of the text in bold white
	 * with a dark shadow. Lines are stacked upward from the bottom-left corner.
	 */
	private Bitmap addWatermarkToPicture(Activity act, Bitmap src, String text) throws OutOfMemoryError {
		if (src == null) {
			return null;
		} else {
			int w = src.getWidth();
			int h = src.getHeight();
			Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);
			canvas.drawBitmap(src, 0, 0, null);
			if (text != null) {
				String[] split = text.split("\n");
				for (int i = 0, len = split.length; i < len; i++) {
					Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					// Text size is a fiftieth of the width; for a bitmap 1000 wide and 800 high,
					// size 20 puts two lines at x = 30, with baselines at 800 - 25*2 = 750 and 800
					// - 25*1 = 775.
					int size = w/50;
					textPaint.setTextSize(size);
					textPaint.setTypeface(Typeface.DEFAULT_BOLD);
					textPaint.setColor(Color.WHITE);
					textPaint.setShadowLayer(1f, 0f, 0f, act.getResources().getColor(android.R.color.background_dark));
					canvas.drawText(split[i], 10 + size, h - (5+size) * (len - i), textPaint);
				}
			}
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return newBitmap;
		}
	}

	/**
	 * NO_WRAP keeps the result on one line. Null is returned when the bitmap is null or
	 * compression fails.
	 */
	private String base64Image(Bitmap bitmap, int quality) {
		String base64 = null;
		ByteArrayOutputStream jpegData = new ByteArrayOutputStream();
		if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpegData)) {
			byte[] output = Base64.encode(jpegData.toByteArray(), Base64.NO_WRAP);
			base64 = new String(output);
		}
		return base64;
	}

	/**
	 * The saved file is decoded again and re-encoded at quality 100, so the payload is a fresh
	 * JPEG rather than the file's own bytes, even for a PNG.
	 */
	private String base64File(File file) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		return base64Image(bitmap, 100);
	}

	/**
	 * A single picture is wrapped in a list so the JavaScript side always receives an array.
	 */
	private void successCallback(PictureObject pictureCallback) {
		List<PictureObject> pictureCallbacks = new ArrayList<PictureObject>();
		pictureCallbacks.add(pictureCallback);
		this.successCallback(pictureCallbacks);
	}

	private void successCallback(List<PictureObject> pictureCallbacks) {
		try {
			JSONArray success = successArray(pictureCallbacks);
			this.callbackContext.success(success);
		} catch (Exception e) {
			// Any failure while building the reply, including from mFileHelper calls, turns the
			// whole reply into an error.
			this.failCallback(e.getMessage());
		}
	}

	private JSONArray successArray(List<PictureObject> pictureCallbacks) throws Exception {
		JSONArray array = new JSONArray();
		for (PictureObject pictureCallback : pictureCallbacks) {
			array.put(successObject(pictureCallback));
		}
		return array;
	}

	private JSONObject successObject(PictureObject pictureCallback) throws Exception {
		// The path, name and size come from a fresh PictureFileHelper for the file. The type field
		// is the fixed text "image/jpg", and base64 is "" unless requested.
		JSONObject json = new JSONObject();
		PictureFileHelper fileHelper = new PictureFileHelper();
		fileHelper.initFile(pictureCallback.file);
		json.put("filePath", fileHelper.getRelativePath());
		json.put("fileName", fileHelper.getName());
		json.put("fileSize", fileHelper.getFileSize());
		json.put("type", "image/jpg");
		json.put("base64", pictureCallback.base64);
		return json;
	}

	// 压缩文件
	private File zipFiles(List<String> srcfile, File zipfile) throws IOException {
		// 如果归档文件存在，就删除它
		if (zipfile.exists())
			zipfile.delete();
		// Each entry uses only the file's base name, so the archive is flat. Missing paths are
		// skipped, and files are copied in 4 KB chunks.
		byte[] buf = new byte[4096];
		ZipOutputStream out = null;
		FileInputStream in = null;
		try {
			zipfile.createNewFile();
			out = new ZipOutputStream(new FileOutputStream(zipfile));
			for (int i = 0; i < srcfile.size(); i++) {
				File tempFile = new File(srcfile.get(i));
				if (tempFile.exists() && tempFile.isFile()) {
					/* 打开需要压缩的文件作为文件输入流 */
					in = new FileInputStream(tempFile);
					out.putNextEntry(new ZipEntry(tempFile.getName()));
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.closeEntry();
					in.close();
				}
			}
			out.close();
		} finally {
			// The finally block closes both streams when an exception interrupts the copy.
			safeClose(in);
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return zipfile;
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////
	// 上传文件
	// ////////////////////////////////////////////////////////////////////////////////////
	private void uploadFile(String source, String target, String mimeType, String data) throws Exception {
		LOG.d(TAG, "upload " + source + " to " + target);
		LOG.d(TAG, "mimeType " + mimeType);
		LOG.d(TAG, "data " + data);
		// The timestamp is the key under which this upload is tracked in activeRequests.
		final String objectId = String.valueOf(System.currentTimeMillis());
		// Empty form data becomes an empty object. Text that is not a JSON object throws here, and
		// execute then reports it as an upload error.
		if(data == null || data.equals("")) data = "{}";
		
		final JSONObject params = new JSONObject(data);
		final CordovaResourceApi resourceApi = webView.getResourceApi();
		
		final File file = new File(source);
		// The source must be an existing regular file; the error names the path the caller gave.
		if (!file.exists() || !file.isFile()) {
			failCallback(source + " is io error");
			return;
		}
		final String fileName = file.getName();
		
		// remapUri lets Cordova's URI remapping apply to both ends; a source without a scheme is
		// first turned into a file URI.
		final Uri targetUri = resourceApi.remapUri(Uri.parse(target));
		Uri tmpSrc = Uri.parse(source);
		if (tmpSrc.getScheme() == null) {
			tmpSrc = Uri.fromFile(new File(source));
		}
		final Uri sourceUri = resourceApi.remapUri(tmpSrc);
				
		int uriType = CordovaResourceApi.getUriType(targetUri);
		final boolean useHttps = uriType == CordovaResourceApi.URI_TYPE_HTTPS;
		// Only http and https targets are accepted. Any other scheme gets INVALID_URL_ERR with
		// IO_EXCEPTION status, sent directly rather than through a RequestContext.
		if (uriType != CordovaResourceApi.URI_TYPE_HTTP && !useHttps) {
			JSONObject error = createFileTransferError(INVALID_URL_ERR, source, target, null, 0, null);
			LOG.e(TAG, "Unsupported URI: " + targetUri);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION, error));
			return;
		}

		// The context is registered before the task starts, and the task checks aborted before
		// doing any work.
		final RequestContext context = new RequestContext(source, target, callbackContext);
		synchronized (activeRequests) {
			activeRequests.put(objectId, context);
		}

		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				if (context.aborted) {
					return;
				}
				
				HttpURLConnection conn = null;
				int totalBytes = 0;
				int fixedLength = -1;
				
				try {
					showProgressDialog();
					// Create return object
					FileUploadResult result = new FileUploadResult();
					conn = resourceApi.createHttpConnection(targetUri);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type",
							"multipart/form-data; boundary=" + BOUNDARY);

					// Get cookie values from WebView and set it to
					// HttpURLConnection object
					String cookie = CookieManager.getInstance().getCookie(target);
					if (cookie != null) {
						conn.setRequestProperty("Cookie", cookie);
					}

				//获取pre数据
					StringBuilder beforeData = new StringBuilder();
					try {
						// Each form key except "headers" becomes a text part. For example,
						// {"id":"7"} adds "--+++++\r\nContent-Disposition: form-data;
						// name="id"\r\n\r\n7\r\n". The headers entry is not sent in any form.
						for (Iterator<?> iter = params.keys(); iter.hasNext();) {
							Object key = iter.next();
							if(!String.valueOf(key).equals("headers")){
								beforeData.append(LINE_START).append(BOUNDARY).append(LINE_END);
								beforeData.append("Content-Disposition: form-data; name=\"").append(key.toString()).append('"');
								beforeData.append(LINE_END).append(LINE_END);
								beforeData.append(params.getString(key.toString()));
								beforeData.append(LINE_END);
							}
							
						}
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage(), e);
					}
					// The file part header ends with a blank line, and the raw file bytes follow
					// it directly.
					beforeData.append(LINE_START).append(BOUNDARY).append(LINE_END);
					beforeData.append("Content-Disposition: form-data; name=\"").append("file").append("\";");
					beforeData.append(" filename=\"").append(fileName).append('"').append(LINE_END);
					beforeData.append("Content-Type: ").append(mimeType).append(LINE_END).append(LINE_END);
					byte[] beforeDataBytes = beforeData.toString().getBytes("UTF-8");
					byte[] tailParamsBytes = (LINE_END + LINE_START + BOUNDARY + LINE_START + LINE_END).getBytes("UTF-8");
					
					CordovaResourceApi.OpenForReadResult readResult = resourceApi.openForRead(sourceUri);
					// The length is the file length plus both fixed byte blocks. For example, a
					// 10000-byte file with a 180-byte header and the 13-byte tail gives 10193. An
					// unknown file length of -1 switches to chunked mode.
					int stringLength = beforeDataBytes.length + tailParamsBytes.length;
					if (readResult.length >= 0) {
						fixedLength = (int) readResult.length	+ stringLength;
					}
					
					Log.d(TAG, "Content Length: " + fixedLength);
					boolean useChunkedMode = false;
					if (useChunkedMode || fixedLength == -1) {
						conn.setChunkedStreamingMode(MAX_BUFFER_SIZE);
						conn.setRequestProperty("Transfer-Encoding", "chunked");
					}else{
						conn.setFixedLengthStreamingMode(fixedLength);
					}
					
					OutputStream sendStream = null;
					try {
						conn.connect();
						sendStream = conn.getOutputStream();
						// The abort flag is checked under the context lock once the output stream
						// exists, and the live connection is recorded there while the body is
						// sent.
						synchronized (context) {
							if (context.aborted) {
								return;
							}
							context.connection = conn;
						}
						// Write the file
						sendStream.write(beforeDataBytes);
						totalBytes += beforeDataBytes.length;
						// Reads are sized by available() and capped at 16 KB. The loop ends when
						// read returns 0 or -1, and progress is posted after each chunk.
						int bytesAvailable = readResult.inputStream.available();
						int bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
						byte[] buffer = new byte[bufferSize];
						int bytesRead = readResult.inputStream.read(buffer, 0, bufferSize);
						long prevBytesRead = 0;
						while (bytesRead > 0) {
							result.setBytesSent(totalBytes);
							sendStream.write(buffer, 0, bytesRead);
							totalBytes += bytesRead;
							// A log line is written roughly every 100 KB sent, not on every chunk.
							if (totalBytes > prevBytesRead + (100 * 1024)) {
								prevBytesRead = totalBytes;
								Log.d(TAG, "Uploaded " + totalBytes + " of "+ fixedLength + " bytes");
							}
							bytesAvailable = readResult.inputStream.available();
							bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
							bytesRead = readResult.inputStream.read(buffer, 0, bufferSize);
							//设置传输进度
							setProgressMessage(totalBytes, fixedLength);
						}
						sendStream.write(tailParamsBytes);
						totalBytes += tailParamsBytes.length;
						sendStream.flush();
					} finally {
						safeClose(readResult.inputStream);
						safeClose(sendStream);
					}
					// Clearing the connection marks the end of the sending phase before the
					// response code is read.
					synchronized (context) {
						context.connection = null;
					}
					Log.d(TAG, "Sent " + totalBytes + " of " + fixedLength);
				
					// Send request and retrieve response
					int responseCode = conn.getResponseCode();
					Log.d(TAG, "response code: " + responseCode);
					Log.d(TAG, "response headers: " + conn.getHeaderFields());
					TrackingInputStream inStream = null;
					String responseString = "";
					try {
						// A gzip response is unwrapped. The whole body is read into memory and
						// decoded as UTF-8, with at least 1 KB reserved because getContentLength
						// returns -1 when the length is unknown.
						inStream = getInputStream(conn);
						synchronized (context) {
							if (context.aborted) {
								return;
							}
							context.connection = conn;
						}
						ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
						byte[] buffer = new byte[1024];
						int bytesRead = 0;
						while ((bytesRead = inStream.read(buffer)) > 0) {
							out.write(buffer, 0, bytesRead);
						}
						responseString = out.toString("UTF-8");
					} finally {
						synchronized (context) {
							context.connection = null;
						}
						safeClose(inStream);
					}
					Log.d(TAG, "got response from server");
					Log.d(TAG, responseString.substring(0, Math.min(256, responseString.length())));
					dismissProgressDialog();
					result.setResponseCode(responseCode);
					result.setResponse(responseString);
					// The reply carries the HTTP response code and body through FileUploadResult,
					// and is dropped if the request was aborted.
					context.sendPluginResult(new PluginResult(PluginResult.Status.OK, result.toJSONObject()));
				}catch (FileNotFoundException e) {
					// HttpURLConnection raises FileNotFoundException when reading the body of a
					// 404 or 410 response, so that case lands here as well as a missing source.
					JSONObject error = createFileTransferError(FILE_NOT_FOUND_ERR,source, target, conn, e);
					Log.e(TAG, error.toString(), e);
					context.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION, error));
				} catch (IOException e) {
					// Other IOExceptions, including error statuses raised while reading the
					// response, map to CONNECTION_ERR; the status and error body are collected by
					// the overload below.
					JSONObject error = createFileTransferError(CONNECTION_ERR,source, target, conn, e);
					Log.e(TAG, error.toString(), e);
					Log.e(TAG,
							"Failed after uploading " + totalBytes + " of "
									+ fixedLength + " bytes.");
					context.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION, error));
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
					context.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
				} catch (Throwable t) {
					// Shouldn't happen, but will
					JSONObject error = createFileTransferError(CONNECTION_ERR,source, target, conn, t);
					Log.e(TAG, error.toString(), t);
					context.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION, error));
				} finally {
					// Runs on every path, including the early aborted returns, so the progress
					// dialog is hidden and the request entry is always removed.
					dismissProgressDialog();
					synchronized (activeRequests) {
						activeRequests.remove(objectId);
					}
				}
			}
		});
	}

	/**
	 * Create an error object based on the passed in errorCode
	 *
	 * @param errorCode
	 *            the error
	 * @return JSONObject containing the error
	 */
	private static JSONObject createFileTransferError(int errorCode,
			String source, String target, String body, Integer httpStatus,
			Throwable throwable) {
		// Body and status are added only when given, and an exception without a message falls back
		// to its toString. A JSONException while filling the object is logged, and the partly
		// built object is returned.
		JSONObject error = null;
		try {
			error = new JSONObject();
			error.put("code", errorCode);
			error.put("source", source);
			error.put("target", target);
			if (body != null) {
				error.put("body", body);
			}
			if (httpStatus != null) {
				error.put("http_status", httpStatus);
			}
			if (throwable != null) {
				String msg = throwable.getMessage();
				if (msg == null || "".equals(msg)) {
					msg = throwable.toString();
				}
				error.put("exception", msg);
			}
		} catch (JSONException e) {
			LOG.e(TAG, e.getMessage(), e);
		}
		return error;
	}

	/**
	 * Reads the HTTP status and any error body from the connection; errors while reading them are
	 * logged and leave status 0 and body null. Body lines are joined with "\n", with no trailing
	 * newline.
	 */
	private static JSONObject createFileTransferError(int errorCode,
			String source, String target, URLConnection connection,
			Throwable throwable) {
		int httpStatus = 0;
		StringBuilder bodyBuilder = new StringBuilder();
		String body = null;
		if (connection != null) {
			try {
				if (connection instanceof HttpURLConnection) {
					httpStatus = ((HttpURLConnection) connection)
							.getResponseCode();
					InputStream err = ((HttpURLConnection) connection)
							.getErrorStream();
					if (err != null) {
						BufferedReader reader;
						reader = new BufferedReader(new InputStreamReader(err,
								"UTF-8"));
						try {
							String line = reader.readLine();
							while (line != null) {
								bodyBuilder.append(line);
								line = reader.readLine();
								if (line != null) {
									bodyBuilder.append('\n');
								}
							}
							body = bodyBuilder.toString();
						} finally {
							reader.close();
						}
					}
				}
			} catch (Throwable e) {
				LOG.w(TAG, "Error getting HTTP status code from connection.", e);
			}
		}
		return createFileTransferError(errorCode, source, target, body,
				httpStatus, throwable);
	}

	/**
	 * Safe close the Closeable stream
	 *
	 * @param stream
	 */
	private static void safeClose(Closeable stream) {
		// Null is ignored, and IOException on close is swallowed.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Get an input stream based on encoding
	 *
	 * @param connection
	 * @return an InputStream
	 */
	private static TrackingInputStream getInputStream(URLConnection connection)
			throws IOException {
		// Only a "gzip" content encoding, matched case-insensitively, is unwrapped; any other
		// encoding is passed through as is.
		String encoding = connection.getContentEncoding();
		if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
			return new TrackingGZIPInputStream(new ExposedGZIPInputStream(
					connection.getInputStream()));
		} else {
			return new SimpleTrackingInputStream(connection.getInputStream());
		}
	}
	
	/**
	 * Deletes depth-first: children first, then the directory itself. Null or empty paths do
	 * nothing, and every exception is swallowed, so callers cannot tell whether anything was
	 * deleted.
	 */
	public static void deleteFile(String path) {
		try {
			if (path != null && !path.equals("")) {
				File file = new File(path);
				if (file.exists()) {
					if (file.isFile()) {
						file.delete();
					} else if (file.isDirectory()) {
						File files[] = file.listFiles();
						if (files != null && files.length > 0){
							for (int i = 0; i < files.length; i++) {
								deleteFile(files[i].getAbsolutePath());
							}
						}
						if(file != null)
							file.delete();
					}else{
						file.delete();
					}
				}
			}
		} catch (Exception e) {
			//怕删不掉导致失败,给个空
		}
	}

	/**
	 * Stores the context of an in-progress request.
	 */
	public static final class RequestContext {
		/**
		 * The upload task reads and writes aborted and connection under this instance's lock.
		 */
		String source;
		String target;
		File targetFile;
		CallbackContext callbackContext;
		HttpURLConnection connection;
		boolean aborted;

		RequestContext(String source, String target,
				CallbackContext callbackContext) {
			this.source = source;
			this.target = target;
			this.callbackContext = callbackContext;
		}

		/**
		 * Once aborted is set, results are dropped under the same lock that guards the flag, so no
		 * reply is sent after an abort.
		 */
		void sendPluginResult(PluginResult pluginResult) {
			synchronized (this) {
				if (aborted) {
					return;
				}
				callbackContext.sendPluginResult(pluginResult);
			}
		}
	}

	private static class ExposedGZIPInputStream extends GZIPInputStream {
		public ExposedGZIPInputStream(InputStream in) throws IOException {
			super(in);
		}

		/**
		 * The inflater is protected in GZIPInputStream; exposing it lets the compressed byte count
		 * be read.
		 */
		public Inflater getInflater() {
			return inf;
		}
	}

	/**
	 * Adds a count of raw bytes taken from the connection, whatever decoding sits on top.
	 */
	private static abstract class TrackingInputStream extends FilterInputStream {
		public TrackingInputStream(InputStream in) {
			super(in);
		}

		public abstract long getTotalRawBytesRead();
	}

	private static class SimpleTrackingInputStream extends TrackingInputStream {
		private long bytesRead = 0;

		public SimpleTrackingInputStream(InputStream stream) {
			super(stream);
		}

		/**
		 * The end-of-stream value -1 is passed through without being counted.
		 */
		private int updateBytesRead(int newBytesRead) {
			if (newBytesRead != -1) {
				bytesRead += newBytesRead;
			}
			return newBytesRead;
		}

		@Override
		public int read() throws IOException {
			return updateBytesRead(super.read());
		}

		@Override
		public int read(byte[] bytes, int offset, int count) throws IOException {
			return updateBytesRead(super.read(bytes, offset, count));
		}

		@Override
		public long getTotalRawBytesRead() {
			return bytesRead;
		}
	}

	private static class TrackingGZIPInputStream extends TrackingInputStream {
		private ExposedGZIPInputStream gzin;

		public TrackingGZIPInputStream(ExposedGZIPInputStream gzin)
				throws IOException {
			super(gzin);
			this.gzin = gzin;
		}

		@Override
		public long getTotalRawBytesRead() {
			// The inflater counts compressed input bytes consumed, so this reports transferred
			// bytes rather than decompressed ones.
			return gzin.getInflater().getBytesRead();
		}
	}

	/**
	 * Pairs a saved file with its optional base64 text. The encoding happens eagerly in the
	 * constructor, on whatever thread creates the object, and base64 stays "" when it is not
	 * requested.
	 */
	private class PictureObject {
		public File file = null;
		public String base64 = "";

		public PictureObject(File file, boolean isBase64) {
			this.file = file;
			if (isBase64) {
				this.base64 = base64File(this.file);
			}
		}
	}
}
