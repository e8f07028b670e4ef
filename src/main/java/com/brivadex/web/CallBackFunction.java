/*
 * A single-method callback that carries a string result back across the bridge.
 */
package com.brivadex.web;

/**
 * Description：回传结果的回调（原生插件回给页面，或页面的 handler 回给原生）
 */
public interface CallBackFunction {

	public void onCallBack(String data);

}
