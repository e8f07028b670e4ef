/*
 * Sets up the Umeng social share panel and opens it with a title, text, link and optional
 * screenshot of a view. The constructor registers handlers: Sina always, WeChat and Moments or QQ
 * and QZone only when config/share.json in the assets gives both an id and a key for them. Then it
 * sets which platforms the panel lists. share() captures the view, writes it to a cache file and
 * applies the same content to each platform before it opens the panel.
 */
package com.bellalio.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.zzwx.utils.Utility;
import com.zzwx.utils.log;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Share {
	private Activity context;
	/**
	 * Created in configPlatforms from the constructor, so every other method relies on it being
	 * set.
	 */
	private UMSocialService mController;

	public Share(Activity context) {
		this.context = context;

		configPlatforms();
	}

	private void configPlatforms() {
		// The descriptor string identifies this share service; the handlers added below are
		// attached to the same SDK.
		mController = UMServiceFactory.getUMSocialService("com.bellalio.dahuoji");

		// 新浪微博 SSO 授权
		mController.getConfig().setSsoHandler(new SinaSsoHandler());

		// 分享面板中显示的平台
		final ArrayList<SHARE_MEDIA> ALL_SHARE_MEDIAS = new ArrayList<SHARE_MEDIA>();
		// The panel lists platforms in this list's order; WeChat, Moments and QQ only when configured.
		ALL_SHARE_MEDIAS.add(SHARE_MEDIA.SINA);
		// Keys read are weixin.id, weixin.secret, qqzone.id and qqzone.key; an object with an
		// empty id or key is skipped.
		String json = Utility.getFromAssets(context, "config/share.json");
		try {
			JSONObject jsonObject = new JSONObject(new JSONTokener(json));
			JSONObject weixin = jsonObject.optJSONObject("weixin");
			if (weixin != null) {
				String weixinId = weixin.optString("id");
				String weixinKey = weixin.optString("secret");
				if (!TextUtils.isEmpty(weixinKey) && !TextUtils.isEmpty(weixinId)) {
					addWXPlatform(weixinId, weixinKey);
					// Trace: [SINA] becomes [WEIXIN, WEIXIN_CIRCLE, SINA].
					ALL_SHARE_MEDIAS.add(0, SHARE_MEDIA.WEIXIN);
					ALL_SHARE_MEDIAS.add(1, SHARE_MEDIA.WEIXIN_CIRCLE);
				}
			}
			JSONObject qq = jsonObject.optJSONObject("qqzone");
			if (qq != null){
				String qqzoneId = qq.optString("id");
				String qqzoneKey = qq.optString("key");
				if (!TextUtils.isEmpty(qqzoneId) && !TextUtils.isEmpty(qqzoneKey)) {
					addQQQZonePlatform(qqzoneId, qqzoneKey);
					// Inserts before the last entry, which is always SINA: [WEIXIN, WEIXIN_CIRCLE,
					// QQ, SINA], or [QQ, SINA] without WeChat. QZone is registered but not added
					// to the list.
					ALL_SHARE_MEDIAS.add(ALL_SHARE_MEDIAS.size() - 1, SHARE_MEDIA.QQ);
				}
			}
		} catch (JSONException e) {
			// On a parse error the list keeps what was added before it, so Sina is still shown.
			e.printStackTrace();
		}
		SHARE_MEDIA[] arrays = new SHARE_MEDIA[ALL_SHARE_MEDIAS.size()];
		ALL_SHARE_MEDIAS.toArray(arrays);

		mController.getConfig().setPlatforms(arrays);
	}

	/**
	 * 添加微信平台分享
	 */
	private void addWXPlatform(String appId, String appSecret) {
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(context, appId, appSecret);
		// Two handlers with the same credentials are needed; the second is switched to Moments
		// before it is registered.
		wxHandler.addToSocialSDK();
		// 添加微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(context, appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
	
	/**
	 * 添加QQ平台
	 */
	private void addQQQZonePlatform(String qqId, String qqKey) {
		// 添加QQ平台
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(context, qqId, qqKey);
		qqSsoHandler.addToSocialSDK();

		// 添加QQ空间平台
		QZoneSsoHandler qzoneHandler = new QZoneSsoHandler(context, qqId, qqKey);
		// The QQ id and key are reused for QZone.
		qzoneHandler.addToSocialSDK();
	}

	/**
	 * Default text is set on the controller as well as on each platform's content, with the image
	 * attached only when a file is given.
	 */
	private void setShareContent(String title, String content, File imageFile, String targetUrl) {
		// 默认分享内容
		mController.setShareContent(content);
		
		UMImage image = null;
		if (imageFile != null) {
			image = new UMImage(context, imageFile);
			mController.setShareImage(image);
		}

		// All five platforms get the same title, text, link and image, even those not listed in
		// the panel.
		BaseShareContent[] baseShares = {
				new SinaShareContent(),
				new WeiXinShareContent(),
				new CircleShareContent(),
				new QZoneShareContent(),
				new QQShareContent()
		};
		
		for (BaseShareContent shareContent : baseShares) {
			shareContent.setTitle(title);
			shareContent.setShareContent(content);
			shareContent.setTargetUrl(targetUrl);
			if (image != null) {
				shareContent.setShareImage(image);
			}
			mController.setShareMedia(shareContent);
		}
	}

	/**
	 * Runs on the caller's thread: screenshot, file write and panel opening happen in order, and
	 * the two logs report elapsed milliseconds.
	 */
	public void share(String title, String content, String targetUrl, View v) {
		long startTime = System.currentTimeMillis();
		Bitmap bitmap = v != null ? Utils.takeScreenshot(v) : null;
		log.e("bitmap cost: " + (System.currentTimeMillis() - startTime));
		final String cacheName = Utility.getApplicationCacheDirectory(context) + "/umeng/share_content.jpg";
		// Always the same cache path, so each share replaces the previous image.
		Utility.FileUtils.writeBitmap(bitmap, cacheName);

		File file = new File(cacheName);
		// If the file does not exist, the share goes ahead as text and link only.
		if (!file.exists()) {
			file = null;
		}
		setShareContent(title, content, file, targetUrl);
		// Must come after setShareContent so the panel uses the content just set.
		mController.openShare(context, false);
		log.e("cost time : " + (System.currentTimeMillis() - startTime));
	}

}
