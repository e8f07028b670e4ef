/*
 * Adds nothing to the social library's WXCallbackActivity; all callback handling is inherited.
 */
package com.bellalio.dahuoji.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
