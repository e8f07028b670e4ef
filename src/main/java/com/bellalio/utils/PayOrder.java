/*
 * Runs the steps to pay an unfinished order one after another, each starting only from the
 * previous request's onSuccess callback: continuePayNoCompleteMyOrder, payCheck, payGateway, and
 * for most pay ways webBusiness. Each step posts a form through GetResponBody and reads either a
 * JSON reply or an HTML page. Values are pulled from HTML pages with regular expressions, and the
 * flow ends by opening WebPayActivity with request code 300. Two counters limit retries when the
 * server answers that it is busy. A step ends with a toast on a reply it can't use; the
 * connectivity and failure callbacks are empty.
 */
package com.bellalio.utils;

import android.content.Intent;

import com.bellalio.dahuoji.WebPayActivity;
import com.bellalio.utils.http.GetResponBody;
import com.bellalio.view.MyActivity;
import com.squareup.timessquare.ToastView;
import com.zzwx.utils.log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayOrder {
	/**
	 * Only chooses pay_flag: "resign" when true, "pay" when false. It is unboxed there, so it must
	 * not be null.
	 */
	private Boolean isGaiQian;
	private MyActivity activity;
	/**
	 * Compared by exact string to pick the branch in payGateway and webBusiness; a value matching
	 * no branch there starts no payment page.
	 */
	private String payWay;

	private String sequenceNo;
	/**
	 * Retry counters for the first and second step. Each is reset only when that step gives up,
	 * not on success.
	 */
	private int checkCount = 0;
	private int payCount = 0;

	public PayOrder(MyActivity activity, String payWay, String sequenceNo,
					Boolean isGaiQian) {
		super();
		this.activity = activity;
		this.payWay = payWay;
		this.sequenceNo = sequenceNo;
		this.isGaiQian = isGaiQian;
	}

	/**
	 * Public entry point; it only starts the first request, and the later steps follow from its
	 * reply.
	 */
	public void selectMethod() {
		continuePayNoCompleteMyOrder();
	}

	// 我的订单
	public void continuePayNoCompleteMyOrder() {

		Map<String, String> map = new HashMap<>();
		map.put("_json_att", "");
		map.put("sequence_no", sequenceNo);
		// The order is always named by sequenceNo; the two flag values pick between paying for and
		// re-signing that order.
		map.put("pay_flag", isGaiQian ? "resign" : "pay");
		GetResponBody request = new GetResponBody(map, activity,
				HuoCheApplication.URL.continuePayNoCompleteMyOrder, "POST", null);
		request.setResponseListener(new GetResponBody.ResponseListener() {

			@Override
			public void onSuccess(String content) {
				log.e("continuePay: " + content);
				try {
					JSONObject jsonObject = new JSONObject(content);
					boolean status = jsonObject.getBoolean("status");
					if (status) {

						JSONObject data = jsonObject.optJSONObject("data");
						if (data == null) {
							ToastView.toast(activity, "请尝试刷新列表，重新支付！", "");
						}else {
							// Only existError "N" moves on to payCheck; any other value ends the
							// chain with 12306's message.
							String existError = data.getString("existError");
							if (existError.equals("N")) {
								payCheck();
							}else {
								ToastView.toast(activity, data.optString("errorMsg"), "");
							}
						}

					}else {
						// On failure, only the first entry of the messages array decides between a
						// retry and a toast.
						JSONArray array = jsonObject.optJSONArray("messages");
						String msg = array.optString(0);
						// 系统忙时最多重试 5 次
						if (checkCount++ < 5 && "系统忙，请稍后重试".equals(msg)) {
							// Trace: the counter is compared before it is incremented, so values 0
							// to 4 resend and the sixth busy reply falls through. A non-busy
							// message also increments it but lands in the else branch, which
							// resets it.
							continuePayNoCompleteMyOrder();
						}else {
							checkCount = 0;
							ToastView.toast(activity, msg, "");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastView.toast(activity, "请尝试刷新列表，重新支付！", "");
				}
			}

			@Override
			public void onNotConnectivity(String content) {

			}

			@Override
			public void onFailure(Throwable error) {

			}
		});
		// The reply is handled only in onSuccess above; payCheck is never called from here
		// directly.
		request.HttpPostDate(false, true, true, "支付提交中", 0);
	}

	// 支付检测
	private void payCheck() {
		// Takes no order id; it sends only the empty _json_att field and reads a payForm from the
		// reply.
		Map<String, String> map = new HashMap<>();
		map.put("_json_att", "");
		GetResponBody request = new GetResponBody(map, activity,
				HuoCheApplication.URL.paycheck, "POST", null);
		request.setResponseListener(new GetResponBody.ResponseListener() {

			@Override
			public void onSuccess(String content) {
				log.e("content: " + content);
				try {
					JSONObject jsonObject = new JSONObject(content);
					// A missing status counts as false and follows the messages path.
					boolean status = jsonObject.optBoolean("status", false);
					if (status) {
						JSONObject data = jsonObject.optJSONObject("data");
						// A missing data object or payForm ends the flow with the refresh hint
						// instead of throwing.
						JSONObject payForm = data == null ? null : data.optJSONObject("payForm");
						if (payForm == null) {
							ToastView.toast(activity, "请尝试刷新列表，重新支付！", "");
							return;
						}

						String payOrderId = payForm.optString("payOrderId");
						String interfaceName = payForm.optString("interfaceName");
						String interfaceVersion = payForm.optString("interfaceVersion");
						String tranData = payForm.optString("tranData");
						String merSignMsg = payForm.optString("merSignMsg");
						String appId = payForm.optString("appId");
						String transType = payForm.optString("transType");
						String epayurl = payForm.optString("epayurl");

						// These six entries are the whole form passed on to the gateway step; a
						// missing field becomes an empty string because optString is used.
						Map<String, String> map = new HashMap<>();
						map.put("appId", appId);
						map.put("interfaceName", interfaceName);
						map.put("interfaceVersion", interfaceVersion);
						map.put("merSignMsg", merSignMsg);
						map.put("tranData", tranData);
						map.put("transType", transType);
						payGateway(map);
					}else {
						JSONArray array = jsonObject.optJSONArray("messages");
						String msg = array.optString(0);
						// Same retry scheme as checkCount: up to five resends of payCheck on the
						// busy message, then the counter is reset.
						if (payCount++ < 5 && "系统忙，请稍后重试".equals(msg)) {
							payCheck();
						}else {
							payCount = 0;
							ToastView.toast(activity, msg, "");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastView.toast(activity, "请尝试刷新列表，重新支付！", "");
				}
			}

			@Override
			public void onNotConnectivity(String content) {

			}

			@Override
			public void onFailure(Throwable error) {

			}
		});
		request.HttpPostDate(false, true, false, "订单检测中", 0);
	}

	/**
	 * The "其他方式付款" branch hands the gateway form to a web view as a POST. Every other pay way
	 * posts the form itself, scrapes the returned page and goes on to webBusiness.
	 */
	private void payGateway(final Map<String, String> map) {

		if (payWay.equals("其他方式付款")) {
			String url = HuoCheApplication.URL.payGateway;
			// The form body is built by hand from the raw values in HashMap order; the map always
			// holds six keys here, so trimming the trailing '&' below is safe.
			String postData = "";
			Set<String> set = map.keySet();
			Iterator<String> it = set.iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = map.get(key);
				postData = postData + key + "=" + value + "&";
			}

			log.i(postData);
			Intent intent = new Intent(activity, WebPayActivity.class);
			intent.putExtra("isGet", false);
			intent.putExtra("url", url);
			// Example: "appId=a&tranData=x+y&" becomes "appId=a&tranData=x%2By". The '+' is
			// escaped so form decoding does not read it as a space.
			intent.putExtra("postData", postData.substring(0, postData.length() - 1).replace("+", "%2B"));
			// Every path ends with request code 300, so the caller's result handler can't tell the
			// pay ways apart by that code.
			activity.startActivityForResult(intent, 300);

		}else {
			GetResponBody request = new GetResponBody(map, activity,
					HuoCheApplication.URL.payGateway, "POST", null);
			request.setResponseListener(new GetResponBody.ResponseListener() {

				@Override
				public void onSuccess(String content) {
					// The outer parentheses in the pattern form a capture group, not literal text.
					// For onclick="javascript:formsubmit('01');", group 1 is "('01')", and the
					// replaces below reduce it to "01".
					String pat = "title=\"" + payWay + "\" onclick=\"javascript:formsubmit((.*?));\"";
					Pattern pattern = Pattern.compile(pat);
					Matcher mat = pattern.matcher(content);
					String bankId = "";
					// If several links match, the last one wins; with no match bankId stays empty
					// and is still sent.
					while (mat.find()) {
						bankId = mat.group(1).replace("('", "").replace("')", "");
					}
					log.i(bankId);

					Map<String, String> businessParams = new HashMap<>();

					// Copied into a new map so the six gateway fields are forwarded along with the
					// scraped ones.
					businessParams.putAll(map);
					businessParams.put("leftmenu", "Y");
					businessParams.put("bankId", bankId);
					// These hidden inputs put value before name, so isPayGateway=true.
					businessParams.put("channelId", hiddenInputValue(content, "channelId", true));
					businessParams.put("orderTimeoutDate", hiddenInputValue(content, "orderTimeoutDate", true));

					webBusiness(businessParams);
				}

				@Override
				public void onNotConnectivity(String content) {

				}

				@Override
				public void onFailure(Throwable error) {

				}
			});
			request.HttpPostDate(false, true, false, "准备跳转", 0);
		}

	}

	/**
	 * Posts the gateway fields plus bankId to the business endpoint and turns the returned HTML
	 * into a WebPayActivity launch, by GET for "支付宝" and by POST for the two bank branches.
	 */
	private void webBusiness(final Map<String, String> businessParams) {

		GetResponBody request = new GetResponBody(businessParams, activity,
				HuoCheApplication.URL.webBusiness, "POST", null);
		request.setResponseListener(new GetResponBody.ResponseListener() {

			@Override
			public void onSuccess(String content) {
				// hiddenInputValue() already URL-encodes each value, so they are joined into the query string
				// without encoding them again. The charset and sign type are fixed here.
				if (payWay.equals("支付宝")) {
					String ord_time_ext = hiddenInputValue(content, "ord_time_ext", false);
					String ord_name = hiddenInputValue(content, "ord_name", false);
					String ord_desc = hiddenInputValue(content, "ord_desc", false);
					String notify_url = hiddenInputValue(content, "notify_url", false);
					String sign = hiddenInputValue(content, "sign", false);
					String ord_amt = hiddenInputValue(content, "ord_amt", false);
					String service = hiddenInputValue(content, "service", false);
					String partner = hiddenInputValue(content, "partner", false);
					String dispatch_cluster_target = hiddenInputValue(content, "dispatch_cluster_target", false);
					String ord_cur = hiddenInputValue(content, "ord_cur", false);
					String ord_pmt_timeout = hiddenInputValue(content, "ord_pmt_timeout", false);
					String req_access_type = hiddenInputValue(content, "req_access_type", false);
					String ord_id_ext = hiddenInputValue(content, "ord_id_ext", false);
					String return_url = hiddenInputValue(content, "return_url", false);
					String req_client_ip_ext = hiddenInputValue(content, "req_client_ip_ext", false);

					// Fields are joined in this fixed order after the gateway URL; a field missing
					// from the page is sent as an empty value.
					String url = HuoCheApplication.URL.gateway
							+ "?ord_time_ext=" + ord_time_ext
							+ "&ord_name=" + ord_name
							+ "&ord_desc=" + ord_desc
							+ "&notify_url=" + notify_url
							+ "&sign=" + sign
							+ "&ord_amt=" + ord_amt
							+ "&service="+ service
							+ "&partner=" + partner
							+ "&dispatch_cluster_target=" + dispatch_cluster_target
							+ "&ord_cur="+ ord_cur
							+"&ord_pmt_timeout="+ ord_pmt_timeout
							+"&req_access_type=" + req_access_type
							+"&_input_charset=UTF-8&ord_id_ext="+ ord_id_ext
							+"&sign_type=RSA&return_url="+ return_url
							+"&req_client_ip_ext="+ req_client_ip_ext;

					Intent intent = new Intent(activity, WebPayActivity.class);
					intent.putExtra("isGet", true);
					intent.putExtra("url", url);
					log.i("payurl: " + url);

					activity.startActivityForResult(intent, 300);
				}else if (payWay.equals("招商银行")) {

					// The POST target is taken from the form named myform instead of a fixed URL.
					String pat = "<form action=\"(.*?)\" method=\"post\" name=\"myform\">";
					Pattern pattern = Pattern.compile(pat);
					Matcher mat = pattern.matcher(content);
					// One WebPayActivity is started for each matching form; all of them carry the
					// same fields, because hiddenInputValue searches the whole page.
					while (mat.find()) {
						String url = mat.group(1);

						String amount = hiddenInputValue(content, "Amount", false);
						String merChantCode = hiddenInputValue(content, "MerchantCode", false);
						String billNo = hiddenInputValue(content, "BillNo", false);
						String date = hiddenInputValue(content, "Date", false);
						String merchantUrl = hiddenInputValue(content, "MerchantUrl", false);
						String conNo = hiddenInputValue(content, "CoNo", false);
						String branchId = hiddenInputValue(content, "BranchID", false);
						String merchantPara = hiddenInputValue(content, "MerchantPara", false);

						String postData = "Amount=" + amount
								+ "&MerchantCode=" + merChantCode
								+ "&BillNo=" + billNo
								+ "&Date=" + date
								+ "&MerchantUrl=" + merchantUrl
								+ "&CoNo=" + conNo
								+ "&BranchID=" + branchId
								+ "&MerchantPara=" + merchantPara;

						Intent intent = new Intent(activity, WebPayActivity.class);
						intent.putExtra("isGet", false);
						intent.putExtra("url", url);
						intent.putExtra("postData", postData);
						// Only this branch also passes the full page HTML to WebPayActivity.
						intent.putExtra("html", content);
						activity.startActivityForResult(intent, 300);
					}
				}else if (payWay.equals("建设银行")) {

					String pat = "<form action=\"(.*?)\" method=\"post\" name=\"myform\">";
					Pattern pattern = Pattern.compile(pat);
					Matcher mat = pattern.matcher(content);
					while (mat.find()) {
						String url = mat.group(1);

						String ccbParam = hiddenInputValue(content, "ccbParam", false);
						String charSet = hiddenInputValue(content, "CHARSET", false);
						String posId = hiddenInputValue(content, "POSID", false);
						String branchId = hiddenInputValue(content, "BRANCHID", false);
						String merChantId = hiddenInputValue(content, "MERCHANTID", false);

						String postData = "ccbParam=" + ccbParam
								+ "&CHARSET=" + charSet
								+ "&POSID=" + posId
								+ "&BRANCHID=" + branchId
								+ "&MERCHANTID=" + merChantId;

						Intent intent = new Intent(activity, WebPayActivity.class);
						intent.putExtra("isGet", false);
						intent.putExtra("url", url);
						intent.putExtra("postData", postData);
						activity.startActivityForResult(intent, 300);
					}
				}
			}

			@Override
			public void onNotConnectivity(String content) {

			}

			@Override
			public void onFailure(Throwable error) {

			}
		});
		request.HttpPostDate(false, true, false, "跳转中", 0);

	}

	// 从页面的隐藏 input 中取出字段值并进行 URL 编码
	private String hiddenInputValue(String content, String key, boolean isPayGateway) {
		// The key goes into the pattern as is; the keys used in this class are letters and
		// underscores only, so they match literally. With no match the result is "", never null.
		String pat = "<input type=\"hidden\" value=\"(.*)?\" name=\""+key+"\" />";
		if (!isPayGateway) {
			// Pages from webBusiness put name before value and separate them with two spaces, so
			// the layout must match exactly.
			pat = "<input type=\"hidden\"  name=\""+key+"\" value=\"(.*)?\">";
		}
		Pattern pattern = Pattern.compile(pat);
		Matcher mat = pattern.matcher(content);
		String value = "";
		// ".*" is greedy within one line, so if the line has more text after a matching input, the
		// capture runs to its last closing quote.
		if (mat.find()) {
			String temp = mat.group(1);
			try {
				// Values are URL-encoded with UTF-8, for example "a b" becomes "a+b", so callers
				// join them without encoding again.
				value = URLEncoder.encode(temp, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

}
