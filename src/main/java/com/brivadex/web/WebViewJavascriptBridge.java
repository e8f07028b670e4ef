/*
 * Contract for sending string data to web content, with optional response callback.
 */
package com.brivadex.web;

public interface WebViewJavascriptBridge {

	public void send(String data);

	public void send(String data, CallBackFunction responseCallback);

}
