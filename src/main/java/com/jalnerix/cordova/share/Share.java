/*
 * Cordova plugin that opens the OnekeyShare share dialog, filled from three JavaScript arguments
 * plus a fixed image, site name and site URL.
 */
package com.jalnerix.cordova.share;

import android.app.Activity;

import cn.sharesdk.onekeyshare.OnekeyShare;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class Share extends CordovaPlugin {
	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		// The action name is never read, so every action opens the share dialog.
		Activity cordovaActiv = this.cordova.getActivity();
		showShare(cordovaActiv, args);
		// Success is sent as soon as the dialog is shown, not when sharing finishes.
		callbackContext.success();
		return true;
	}

	/**
	 * showShare.
	 *
	 * @param context
	 *            the context
	 * @param pArgs
	 *            the args: title, text, url
	 * @throws JSONException
	 */
	private void showShare(Activity context, CordovaArgs pArgs) throws JSONException {

		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();

		// Arguments are read by position (title, text, url); a missing index throws JSONException
		// out of execute.
		String title = pArgs.getString(0);
		String text = pArgs.getString(1);
		// This one url serves as both the title link and the share link.
		String url = pArgs.getString(2);

		// title标题
		oks.setTitle(title);
		// titleUrl标题跳转链接
		oks.setTitleUrl(url);
		// text是分享文本
		oks.setText(text);
		// imageUrl是图片的网络路径
		oks.setImageUrl("http://www.share.example/resource/image/P0_icon_1.png");
		// url是分享链接
		oks.setUrl(url);
		// site是分享此内容的网站名称
		oks.setSite("示例站点");
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.share.example/");

		// 启动分享GUI
		oks.show(context);
	}

}
