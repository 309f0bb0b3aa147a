/*
 * Binds a grid of picture names from one directory, shown in reverse order, and handles picking
 * and previewing them. Picks are full paths stored in a list shared with MPictureAlbumActivity's
 * handler. The activity's static selectedCount tracks how many are picked, and count is the limit.
 * A count of 1 switches to single-pick mode, where a new pick replaces the old one. Every applied
 * change sends a message to that handler, and tapping a picture opens MPictureActivity for it.
 */
package belletec.plugins.m.cordova.picture.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import belletec.plugins.RES;
import belletec.plugins.m.cordova.picture.MPictureActivity;
import belletec.plugins.m.cordova.picture.MPictureAlbumActivity;

import java.util.List;

public class AlbumAdapter extends CommonAdapter<String>{
	/**
	 * Views of the row checked last, used only in single-pick mode so a new pick can uncheck that
	 * row.
	 */
	private ImageView lastSelect = null ;
	private ImageView lastImageView = null ;
	
	private Activity act = null ;
	private String mDirPath;
	/**
	 * The same list object as MPictureAlbumActivity.mPictureHandler.selectedImage, so picks made
	 * here are visible there; entries have the form dirPath/name.
	 */
	public List<String> mSelectedImage ;
	public AlbumAdapter(Context context, List<String> mDatas, int itemLayoutId,String dirPath) {
		super(context,  mDatas,  itemLayoutId);
		this.act =(Activity)context ;
		this.mDirPath = dirPath ;
		this.mSelectedImage = MPictureAlbumActivity.mPictureHandler.selectedImage ;
	}
	/**
	 * Reverses the order: with 5 items, position 0 returns base index 4 and position 4 returns
	 * index 0.
	 */
	@Override
	public String getItem(int position) {
		return super.getItem(getCount() - 1 - position) ;
	}
	public List<String> getSelectedImage() {
		return this.mSelectedImage ;
	}
	/**
	 * Rows are reused, so each call resets the placeholder and unchecked icons, then rebinds both
	 * click handlers and the checked look for this item.
	 */
	@Override
	public void convert(ViewHolder helper, final  String item) {
		// 设置no_pic
		helper.setImageResource( RES.id("id_item_image"), RES.drawable("m_picture_no"));
		// 设置no_selected
		helper.setImageResource(RES.id("id_item_select"), RES.drawable("m_picture_unselected"));
		// 设置图片
		helper.setImageByUrl(RES.id("id_item_image"), mDirPath + "/" + item);

		final ImageView mImageView = (ImageView) helper.getView(RES.id("id_item_image"));
		final ImageView mSelect = (ImageView) helper.getView(RES.id("id_item_select"));

		mImageView.setColorFilter(null);
		//设置选择框的点击事件
		mSelect.setOnClickListener(new View.OnClickListener(){
			//选择，则将图片变暗，反之则反之
			@Override
			public void onClick(View v){
				// Unpicking decrements selectedCount and removes the path, whatever the mode.
				if(mSelectedImage.contains(mDirPath + "/" + item)){
					if(MPictureAlbumActivity.count==1){
						lastSelect = null ;
						lastImageView = null ;
					}
					MPictureAlbumActivity.selectedCount-- ;
					mSelectedImage.remove(mDirPath+"/"+item);
					mSelect.setImageResource(RES.drawable("m_picture_unselected"));
					mImageView.setColorFilter(null);
				} else { //选择图片
					// With count 1 a pick replaces the previous one: the list is cleared,
					// selectedCount becomes 1, and the last row's views are unchecked.
					if(MPictureAlbumActivity.count==1) {
						MPictureAlbumActivity.selectedCount = 1 ;
						if(lastSelect!=null)
							lastSelect.setImageResource(RES.drawable("m_picture_unselected")) ;
						if(lastImageView!=null)
							lastImageView.setColorFilter(null);
						lastSelect = mSelect ;
						lastImageView = mImageView ;
						mSelectedImage.clear();
						mSelectedImage.add(mDirPath + "/" + item);
						mSelect.setImageResource(RES.drawable("m_picture_selected"));
						mImageView.setColorFilter(Color.parseColor("#77000000"));
					} else {
						// Example: with count 3 and selectedCount 3 the limit toast shows and the
						// method returns before the handler is notified.
						if( MPictureAlbumActivity.selectedCount >= MPictureAlbumActivity.count) {
							Toast.makeText(act, "最多只能选择" + MPictureAlbumActivity.count + "张图片", Toast.LENGTH_SHORT).show() ;
							return ;
						}
						MPictureAlbumActivity.selectedCount ++ ;
						mSelectedImage.add(mDirPath + "/" + item);
						mSelect.setImageResource(RES.drawable("m_picture_selected"));
						mImageView.setColorFilter(Color.parseColor("#77000000"));
					}
				}
				// Message 0 goes to the shared handler after every pick or unpick that was
				// applied.
				Message.obtain( MPictureAlbumActivity.mPictureHandler, 0).sendToTarget();
			}
		});
		//点击图片打开预览
		mImageView.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new  Intent( act,MPictureActivity.class);
				// The index is the item's place in MPictureAlbumActivity.mImgs, found by name
				// rather than from the reversed row position; the preview is started with request
				// code 0.
				intent.putExtra("index",  MPictureAlbumActivity.mImgs.indexOf(item));
				intent.putExtra("dirPath", mDirPath);
				act.startActivityForResult(intent ,0); 
			}
		});
		//当前选中状态
		if(mSelectedImage.contains(mDirPath+"/"+item)){
		    // 设置for_selected
			mSelect.setImageResource(RES.drawable("m_picture_selected"));
			// #77000000 is black at alpha 0x77, about 47 percent, which dims each picked picture.
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}else{
			mSelect.setImageResource(RES.drawable("m_picture_unselected"));
			mImageView.setColorFilter(null);
		}
	}
}
