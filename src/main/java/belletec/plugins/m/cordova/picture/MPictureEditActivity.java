/*
 * Shows one picture file, lets the user rotate it by quarter turns, and writes it back over the
 * same file. onCreate reads the path from the launching intent and decodes it through
 * getScaledBitmap. Each time decoding runs out of memory, it retries at a smaller target size,
 * then wires the four buttons to onClick. Rotation replaces the shared bm field and redraws it,
 * and save compresses bm to JPEG. Result codes: RESULT_OK when saved, RESULT_CANCELED on back, 1
 * for an empty path, 2 when the picture could not be decoded or written.
 */
package belletec.plugins.m.cordova.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import belletec.plugins.RES;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MPictureEditActivity extends Activity implements TouchImageView.OnTouchImageViewListener ,View.OnClickListener {

    /**
     * Gesture view that displays bm; its zoom is reset every time bm is replaced by a rotation.
     */
    private TouchImageView image =null ;
    private View back = null ;				//返回
    private View done = null ;		//保存
    private View roateLeft = null ;		//左旋转
    private View roateRight = null ;	//右旋转
    
    /**
     * Every rotation replaces this reference, and save writes whatever it holds at that moment.
     */
    private Bitmap bm = null ;			//初始图片
    private String path = null ;
    
    /**
     * Target decode size in pixels; -1 in both means decode at full size. They stay -1 until the
     * first OutOfMemoryError, and getScaledBitmap swaps them to match the image's orientation.
     */
    private int targetWidth=-1;
    private int targetHeight = -1;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( RES.layout("m_picture_activity_edit") ); // 加载编辑图片后的布局
        image = (TouchImageView)this.findViewById( RES.id("img")); //编辑图片
        // The same path is later overwritten by save, so the edit replaces the source file.
        path = getIntent().getStringExtra("path");
        if("".equals(path)) {
        	setResult(1) ;
        	finish() ;
        	return ;
        }
        int[] screenSize  = getScreenSize(MPictureEditActivity.this);
        // 内存不足时缩小目标尺寸后重试
        while(true) {
        	try{
        		bm = getScaledBitmap(path) ;
        	} catch (OutOfMemoryError e)  {
        		// Frees whatever bm held and requests a collection before the next, smaller
        		// attempt.
        		if(bm !=null) bm.recycle();
        		bm = null ;
        		System.gc() ;
        		System.runFinalization() ;
        		if(targetHeight <=0 ) targetHeight = screenSize[0] *2 ;
        		if(targetHeight>0) targetHeight =(int) ( targetHeight * 0.8) ;
        		if(targetWidth <=0) targetWidth = screenSize[1] *2 ;
        		if(targetWidth>0) targetWidth = (int) ( targetWidth * 0.8) ;
        		continue ;
        	} catch(Exception e) {
        		bm = null ;
        	}
        	if(bm == null) {
        		setResult(2) ;
        		finish() ;
        	}
        	break ;
        }
        
        image.setImageBitmap(bm); 					//设置准备编辑图片
        image.setOnTouchImageViewListener(this);    //设置手势监听
        back = this.findViewById( RES.id("back"));
        done = this.findViewById( RES.id("done"));
        roateLeft = this.findViewById( RES.id("roateLeft"));
        roateRight = this.findViewById( RES.id("roateRight"));          
        back.setOnClickListener( this );
        done.setOnClickListener(this);
        roateLeft.setOnClickListener(this);
        roateRight.setOnClickListener(this);
        
    }
    @SuppressWarnings("deprecation")
	private int[] getScreenSize(Activity act) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm); 
        int mScreenWidth = dm.widthPixels;
        int mScreenHeight = dm.heightPixels;
        return new int[]{mScreenHeight ,mScreenWidth} ;
    }
    /**
     * With no target size, decodes the file at full size. Otherwise it reads only the bounds,
     * turns the target to the image's orientation, decodes with a sample size and scales exactly
     * to the size from calculateAspectRatio. Returns null when the bounds read zero or the decode
     * fails.
     */
    private Bitmap getScaledBitmap(String path) throws Exception,OutOfMemoryError {
        Bitmap bitmap = null;
        if(targetWidth<=0 && targetHeight <=0) {
        	bitmap = BitmapFactory.decodeFile(path); //按原尺寸生成bitmap
        } else {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true; //只生成bitmap的基本信息
	        BitmapFactory.decodeFile(path, options);
	        // Orient the requested width and height to match the orientation of the original image.
	        if (options.outWidth != 0 && options.outHeight != 0) {
	            int tempWidth = targetWidth;
	            int tempHeight = targetHeight;
	            
				// The longer target side goes to the longer image side. For a 4000x3000 image with
				// targets 1728 wide and 3072 high, they become 3072 wide and 1728 high. The fields
				// keep the swap for later retries.
				if(options.outWidth>options.outHeight) {
					this.targetWidth = Math.max(tempWidth, tempHeight);
					this.targetHeight = Math.min(tempWidth, tempHeight);
				} else {
					this.targetWidth = Math.min(tempWidth, tempHeight);
					this.targetHeight = Math.max(tempWidth, tempHeight);
				}
	            // determine the correct aspect ratio
	            int[] widthHeight = calculateAspectRatio(options.outWidth, options.outHeight);
	
	            // Load in the unscaled bitmap
	            options.inJustDecodeBounds = false;
	            // Example: 4000x3000 into 3072x1728 divides heights, 3000/1728 = 1, so the decode
	            // is not subsampled and createScaledBitmap does all the shrinking.
	            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, this.targetWidth, this.targetHeight);
	            Bitmap unscaledBitmap = BitmapFactory.decodeFile(path, options);
	            if (unscaledBitmap != null) {
	                // Scale down to the aspect ratio
	        		bitmap =  Bitmap.createScaledBitmap(unscaledBitmap, widthHeight[0], widthHeight[1], true);
	            }
	        }
        }
        return bitmap;
    }
    /**
     * Fits the image inside the target box while keeping its ratio. A side of zero or less is
     * derived from the other, and when both are set the side that would overflow shrinks. Example:
     * 4000x3000 into 3072x1728 has ratio 1.33 below 1.78, so width becomes 1728*4000/3000 = 2304,
     * giving 2304x1728.
     */
    private int[] calculateAspectRatio(int origWidth, int origHeight) {
        int newWidth = targetWidth;
        int newHeight = targetHeight;
        if(newWidth<=0 && newHeight<=0) {newWidth = origWidth ; newHeight = origHeight;}
        else if(newWidth>0 && newHeight<=0) newHeight = (newWidth * origHeight)/ origWidth;
        else if(newWidth<=0 && newHeight>0) newWidth = (newHeight *origWidth)/origHeight;
        else {
	        double newRatio = (double) newWidth / (double) newHeight;
	        double origRatio = (double) origWidth / (double) origHeight;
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
     * Divides along the side that limits the fit, using integer division, so the result truncates
     * toward zero.
     */
    private int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        final float srcAspect = (float)srcWidth / (float)srcHeight;
        final float dstAspect = (float)dstWidth / (float)dstHeight;
        return    srcAspect > dstAspect ? srcWidth / dstWidth : srcHeight / dstHeight;
    }
	@Override
	public void onMove() {}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by comparing the clicked view's id with ids looked up by resource
		// name.
		if(v.getId() == RES.id("back")) {  //后退
			onBackPressed() ;
		} else if(v.getId() == RES.id("roateLeft")){  //左旋转
			roateLeft() ;
		} else if(v.getId() == RES.id("roateRight")) {  //右旋转
			roateRight() ;
		} else if(v.getId() == RES.id("done")) {  //完成
			save() ;
		}
	} 
	
	/**
	 * Zoom is reset before the new bitmap is shown, so a rotated picture starts unzoomed.
	 */
	private void updateImage() {
	    image.resetZoom();
	    image.setImageBitmap(bm);
	}
	
	private void roateLeft() {
		bm = roateRotation(bm , -90);
		updateImage();
	}

	private void roateRight() {
		bm = roateRotation(bm , 90);
		updateImage();
	}

	/**
	 * Rotates about the centre; createBitmap with the matrix sizes the result to the rotated
	 * bounds, so 4000x3000 becomes 3000x4000. If that allocation runs out of memory, the input
	 * bitmap is returned and the picture stays unrotated.
	 */
	private Bitmap roateRotation(Bitmap bm, int orientationDegree) {
		Matrix m = new Matrix();
		m.setRotate(orientationDegree, (float) bm.getWidth() / 2,(float) bm.getHeight() / 2);
		Bitmap bitmap = bm;
		try {
			bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),bm.getHeight(), m, true);
		} catch (OutOfMemoryError e) {}
		return bitmap;
	}
	
	private void save() {
		// Overwrites the source file as a JPEG at quality 100 and returns the launching intent; result
		// code 2 reports that nothing could be written.
		setResult(saveBitmap(bm , new File(path) ) ? RESULT_OK : 2 ,this.getIntent());
		finish();
	}
	
	/**
	 * Returns true only when compress reports success and the temporary file is renamed over the
	 * target; a null bitmap returns false at once.
	 */
	private boolean saveBitmap(Bitmap bit ,File file ) {
		boolean isOK =false ;
		if(bit == null) return false ;
		OutputStream outStream = null;
		try {
			// The picture is written beside the old file and renamed over it, so a failed write keeps the old one.
			File temp = new File(file.getPath() + ".tmp") ;
			outStream =new FileOutputStream(temp) ; //获得文件输出流
			// Always writes JPEG at the highest quality, whatever format the source file had.
			isOK = bit.compress(Bitmap.CompressFormat.JPEG , 100 , outStream); //压缩到输出流
			//写入
			outStream.flush() ;
			outStream.close() ;
			isOK = isOK && temp.renameTo(file) ;
		} catch (FileNotFoundException e) { //文件找不到
		} catch (IOException e) {   // 一般的IO错误
		} finally {
			// The stream may already be closed by the try block; closing a FileOutputStream again
			// has no effect.
			if(outStream!=null) try{
				outStream.close();
			} catch(IOException e) {
			}
		}
		return isOK ;
	}
	/**
	 * The back button in onClick also lands here, so both report RESULT_CANCELED without saving.
	 */
	@Override
	public void onBackPressed() {
		this.setResult(RESULT_CANCELED);
		finish()	 ;
	}
}
