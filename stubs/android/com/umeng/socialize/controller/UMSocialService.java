/*
 * Stand-in for com.umeng.socialize.controller.UMSocialService of the Umeng share SDK (a share service,
 * not rebuilt). openShare shows a plain dialog with the share's title, text, link and image and the
 * configured platforms; choosing one logs (tag "UMShare") what would go to that platform.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.EnumMap;
import java.util.Map;

public class UMSocialService {
    private final SocializeConfig config = new SocializeConfig();
    private final Map<SHARE_MEDIA, BaseShareContent> medias = new EnumMap<>(SHARE_MEDIA.class);
    private String shareContent;
    private UMImage shareImage;

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    public void setShareImage(UMImage image) {
        shareImage = image;
    }

    public void setShareMedia(BaseShareContent media) {
        medias.put(media.getTargetPlatform(), media);
    }

    /**
     * forceDirectShare is ignored here, while in the Umeng SDK it decides whether to share
     * straight away or to open the edit page before sending.
     */
    public void openShare(final Activity activity, boolean forceDirectShare) {
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("分享到").setView(root)
                .setNegativeButton("取消", null).create();
        // This stub previews the first listed platform's title, text, link and image above the
        // platform names; the Umeng share panel shows only the platforms.
        BaseShareContent first = contentFor(config.getPlatforms().get(0));
        for (String line : new String[]{first.getTitle(), first.getShareContent(), first.getTargetUrl()}) {
            if (line != null) {
                TextView tv = new TextView(activity);
                tv.setText(line);
                root.addView(tv);
            }
        }
        if (first.getShareImage() != null) {
            ImageView image = new ImageView(activity);
            image.setAdjustViewBounds(true);
            image.setMaxHeight(pad * 10);
            image.setImageBitmap(BitmapFactory.decodeFile(first.getShareImage().getFile().getPath()));
            root.addView(image);
        }
        for (final SHARE_MEDIA platform : config.getPlatforms()) {
            TextView item = new TextView(activity);
            item.setText(platform.toString());
            item.setTextSize(18);
            item.setPadding(0, pad, 0, pad);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    BaseShareContent c = contentFor(platform);
                    UMSsoHandler handler = SocializeConfig.getHandler(platform);
                    Log.i("UMShare", "分享到" + platform + (handler != null ? " (appId " + handler.getAppId() + ")" : "")
                            + ": " + c.getTitle() + " | " + c.getShareContent() + " | " + c.getTargetUrl()
                            + " | " + (c.getShareImage() != null ? c.getShareImage().getFile() : null));
                }
            });
            root.addView(item);
        }
        dialog.show();
    }

    /** The platform's own content, else the default text and image. */
    private BaseShareContent contentFor(final SHARE_MEDIA platform) {
        BaseShareContent c = medias.get(platform);
        if (c == null) {
            c = new BaseShareContent() {
                @Override
                public SHARE_MEDIA getTargetPlatform() {
                    return platform;
                }
            };
            c.setShareContent(shareContent);
            c.setShareImage(shareImage);
        }
        return c;
    }
}
