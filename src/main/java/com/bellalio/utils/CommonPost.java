/*
 * Sends a form map as a POST request through GetResponBody to one of three endpoints. Only
 * postPassenger reacts to the outcome: it posts a UserCenterActivity.MyEvent on the default
 * EventBus, with isLoaded true on success and false otherwise. postOrder and postBind ignore every
 * result.
 */
package com.bellalio.utils;

import com.bellalio.dahuoji.UserCenterActivity;
import com.bellalio.utils.http.GetResponBody;
import com.bellalio.view.MyActivity;

import java.util.Map;

import org.simple.eventbus.EventBus;

public class CommonPost {
	public static void postPassenger(Map<String, String> map, MyActivity context) {
		GetResponBody request = new GetResponBody(map, context, "https://admin.trainapp.example/api/passenger", "POST", null);
		request.setResponseListener(new GetResponBody.ResponseListener() {

			@Override
			public void onSuccess(String content) {
				UserCenterActivity.MyEvent event = new UserCenterActivity.MyEvent();
				event.isLoaded = true;
				EventBus.getDefault().post(event);
			}
			
			@Override
			public void onNotConnectivity(String message) {
				// A missing connection is sent to onFailure, so subscribers see isLoaded false for
				// both offline and failed requests.
				onFailure(null);
			}

			@Override
			public void onFailure(Throwable error) {
				UserCenterActivity.MyEvent event = new UserCenterActivity.MyEvent();
				event.isLoaded = false;
				EventBus.getDefault().post(event);
			}
		});	
		// The listener is attached before the request is sent, so it is in place when the response
		// arrives.
		request.HttpPostDate(false, false, false, "", 0);
	}
	
	public static void postOrder(Map<String, String> map, MyActivity context) {
		// Called from CommonPlugin.postOrders. The empty handlers make it fire-and-forget, so the
		// caller never learns the result.
		GetResponBody request = new GetResponBody(map, context, "https://admin.trainapp.example/api/order", "POST", null);
		request.setResponseListener(new GetResponBody.ResponseListener() {

			@Override
			public void onSuccess(String content) {
			}
			
			@Override
			public void onNotConnectivity(String message) {
			}

			@Override
			public void onFailure(Throwable error) {
			}
		});	
		request.HttpPostDate(false, false, false, "", 0);
	}

	public static void postBind(Map<String, String> map, MyActivity context) {
		GetResponBody request = new GetResponBody(map, context, "https://admin.trainapp.example/api/bind", "POST", null);
		request.setResponseListener(new GetResponBody.ResponseListener() {

			@Override
			public void onSuccess(String content) {
			}

			@Override
			public void onNotConnectivity(String message) {
			}

			@Override
			public void onFailure(Throwable error) {
			}
		});	
		request.HttpPostDate(false, false, false, "", 0);
	}
}
