/*
 * Exercises the Mine tab's profile editor, feedback form, points page, mall and web screens, using
 * AccountJobsTest helpers to start activities, resolve the intent a view click launches, choose
 * action-sheet rows, read toasts and check what the server stored. The results of child screens
 * are relayed by hand: the test takes the intent started for a result, starts or fakes the child,
 * then passes the child's result code and intent to receiveResult on the parent. Background work
 * is awaited with waitFor, and main-looper tasks posted by JavaScript bridge calls are run with
 * idle(). Each test destroys the controllers it started.
 */
package com.bellalio.dahuoji;

import static com.bellalio.dahuoji.AccountJobsTest.cell;
import static com.bellalio.dahuoji.AccountJobsTest.mineTab;
import static com.bellalio.dahuoji.AccountJobsTest.open;
import static com.bellalio.dahuoji.AccountJobsTest.screen;
import static com.bellalio.dahuoji.AccountJobsTest.server;
import static com.bellalio.dahuoji.AccountJobsTest.sheet;
import static com.bellalio.dahuoji.AccountJobsTest.start;
import static com.bellalio.dahuoji.AccountJobsTest.toastAfterClick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;

import com.bellalio.dahuoji.entity.User;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.HuoCheApplication.URL;
import com.soundcloud.android.crop.CropImageActivity;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.zzwx.utils.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

/** The profile, feedback, points and web-page jobs. */
public class ProfileJobsTest extends JobTest {

    /** A real PNG file, as the gallery would hold it. */
    static File png(String name) throws Exception {
        // Writes a blank 120×90 RGB image into the app cache as a real, decodable PNG, so the crop
        // screen and the uploads get an actual image; a repeated name overwrites the earlier file.
        File f = new File(app().getCacheDir(), name);
        ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    @Test
    public void editsProfile() throws Exception {
        String mobile = "13800000101";
        signInApp(mobile);
        ActivityController<PersonalCenter> pcc = mineTab();
        PersonalCenter pc = pcc.get();
        ActivityController<EditUserActivity> ec = start(EditUserActivity.class, open(pc, pc.findViewById(R.id.user_icon_image_view)));
        EditUserActivity edit = ec.get();
        assertEquals(mobile, text(edit, R.id.contact_phone));
        // A newly signed-in account shows 100 points.
        assertEquals("100", text(edit, R.id.available_integral));

        // the icon: from the camera (none, then one) or from the album, cropped square and uploaded
        edit.findViewById(R.id.icon_layout).performClick();
        sheet("拍照");
        // With no activity answering image capture, the app toasts instead of starting anything.
        assertEquals("没有系统相机", ShadowToast.getTextOfLatestToast());
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // A fake camera activity that answers ACTION_IMAGE_CAPTURE in the default category is
        // registered, so the next camera tap resolves.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, capture);
        edit.findViewById(R.id.icon_layout).performClick();
        sheet("拍照");
        ShadowActivity.IntentForResult shot = shadowOf(edit).getNextStartedActivityForResult();
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // After RESULT_OK with no data, the next screen started (the crop) reads from the same URI
        // the camera was told to write.
        assertEquals(output, shadowOf(edit).getNextStartedActivityForResult().intent.getData());

        edit.findViewById(R.id.icon_layout).performClick();
        sheet("相册选择");
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(0, pick.intent.getIntExtra("select_count_mode", -1));
        // The selector hands back the chosen path as a string under result.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("result", png("photo.png").getPath()));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        ActivityController<CropImageActivity> cc = start(CropImageActivity.class, crop.intent);
        // The crop screen shows a dialog while it decodes the image; done is tapped only after the
        // dialog hides.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("image loaded", () -> !loading.isShowing());
        cc.get().findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        waitFor("cropped", cc.get()::isFinishing);
        // The crop's own result is relayed to the editor, which then uploads the image.
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cc.get()).getResultCode(), shadowOf(cc.get()).getResultIntent());
        // The upload counts as done once the stored user's icon URL contains /uploads/head/.
        waitFor("icon uploaded", () -> User.getUser(app()).getHeaderIconUrl().contains("/uploads/head/"));
        String icon = User.getUser(app()).getHeaderIconUrl();
        edit.findViewById(R.id.icon_layout).performClick(); // the camera again: its own file, not the cropped one
        sheet("拍照");
        // The output URI matches the one from the first camera start.
        assertEquals(output, shadowOf(edit).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // the nickname: one character is a value, nothing is not
        edit.findViewById(R.id.nick_name_layout).performClick();
        ShadowActivity.IntentForResult nick = shadowOf(edit).getNextStartedActivityForResult();
        SingleLineEditorActivity editor = start(SingleLineEditorActivity.class, nick.intent).get();
        assertEquals("编辑昵称", text(editor, R.id.title_text_view));
        EditText field = editor.findViewById(R.id.editor);
        // The nickname starts as the masked mobile: 13800000101 keeps its first three and last
        // four digits, giving 138****0101.
        assertEquals("138****0101", field.getText().toString());
        field.setText("");
        // An empty nickname is refused with a toast.
        assertEquals("不能为空!", toastAfterClick(editor, R.id.action_commit));
        field.setText("李");
        editor.findViewById(R.id.action_commit).performClick();
        assertTrue(editor.isFinishing());
        // The editor's result is relayed to the profile editor, which saves the nickname.
        shadowOf(edit).receiveResult(nick.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor("nickname saved", () -> text(edit, R.id.nick_name).equals("李"));
        // The PersonalCenter behind it shows the new nickname too.
        assertEquals("李", text(pc, R.id.account_text_view));

        // the gender; what is saved keeps all three, here and on the app's server
        edit.findViewById(R.id.gender_layout).performClick();
        sheet("女");
        assertEquals("女", text(edit, R.id.gender_text));
        // Choosing 女 also changes the gender badge's background on PersonalCenter.
        assertEquals(R.drawable.female_background, shadowOf(pc.findViewById(R.id.show_gender).getBackground()).getCreatedFromResId());
        // Saving the gender must not lose the nickname or the icon saved earlier in this test.
        User saved = User.getUser(app());
        assertEquals(User.Gender.女, saved.getGender());
        assertEquals("李", saved.getNickName());
        assertEquals(icon, saved.getHeaderIconUrl());
        // The server is polled until its copy holds all three values.
        waitFor("saved on the app's server", () -> server(u -> u.optString("gender").equals("女")
                && u.optString("nickname").equals("李") && u.optString("head_icon").equals(icon)));
        ec.destroy();
        cc.destroy();
        pcc.destroy();
    }

    @Test
    public void sendsFeedback() throws Exception {
        ActivityController<PersonalCenter> pcc = mineTab();
        ActivityController<FeedbackActivity> fc = start(FeedbackActivity.class,
                open(pcc.get(), pcc.get().findViewById(R.id.action_feedback)));
        FeedbackActivity fb = fc.get();
        // Committing with nothing typed is refused with a toast.
        assertEquals("请给我们一些您的意见和建议吧！", toastAfterClick(fb, R.id.action_commit));
        EditText content = fb.findViewById(R.id.content_text_field);
        content.setText("座".repeat(250));
        // The counter reads 200/200 after 250 characters are set, so input is capped at 200.
        assertEquals("200/200", text(fb, R.id.tips_text_view));
        content.setText("希望增加候补购票");
        assertEquals("8/200", text(fb, R.id.tips_text_view));

        // up to three images from the image selector
        RecyclerView images = fb.findViewById(R.id.recycler_view);
        // Cell 0 starts the image selector, which is asked for at most 3 images.
        cell(images, 0).findViewById(R.id.image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(fb).getNextStartedActivityForResult();
        assertEquals(3, pick.intent.getIntExtra("max_select_count", 0));
        JSONArray paths = new JSONArray();
        for (int i = 0; i < 3; i++) paths.put(png("feed" + i + ".png").getPath());
        // The selector returns its paths as a JSON array string under result.
        shadowOf(fb).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("result", paths.toString()));
        // Three images fill the grid.
        assertEquals(3, images.getAdapter().getItemCount());
        cell(images, 2).findViewById(R.id.image).performClick();
        // Tapping cell 2 once three images are chosen only toasts the limit.
        assertEquals("您最多可以传3张图片", ShadowToast.getTextOfLatestToast());
        cell(images, 0).findViewById(R.id.delete).performClick();
        // After a delete the adapter still reports three cells, and cell 2 still resolves.
        assertEquals(3, images.getAdapter().getItemCount());
        cell(images, 2);

        fb.findViewById(R.id.action_commit).performClick();
        // Committing toasts progress at once; the page finishes after sending, and the thanks
        // toast follows.
        assertEquals("正在提交您的反馈", ShadowToast.getTextOfLatestToast());
        waitFor("feedback sent", fb::isFinishing);
        waitFor("thanks", () -> "您的意见反馈成功，感谢您的支持！".equals(ShadowToast.getTextOfLatestToast()));
        fc.destroy();
        pcc.destroy();
    }

    @Test
    public void seesPointsAndMall() throws Exception {
        User user = signInApp("13800000102");
        ActivityController<PersonalCenter> pcc = mineTab();
        ActivityController<JiFenActivity> jc = start(JiFenActivity.class, open(pcc.get(), pcc.get().findViewById(R.id.user_center_integral)));
        WebView page = jc.get().findViewById(R.id.webview_help);
        // The points screen loads the H5 route jifenList.
        assertEquals(HuoCheApplication.h5Url + "/index.html#/jifenList", shadowOf(page).getLastLoadedUrl());
        // The bridge's checkAccount answers JSON whose id is the signed-in user's.
        assertEquals(user.getId(), new JSONObject(send(page, "checkAccount", null)).getString("id"));

        // the mall, signed in: its page shows the user's points
        page(page).invoke("openIntegralMall", null, "m1");
        // The bridge call only posts its work, so the main looper is idled before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(jc.get()).getNextStartedActivity().getStringExtra("url");
        // The mall URL carries the user's token, Base64-encoded with HttpRequest.Base64, as its u
        // parameter.
        assertTrue(url, url.startsWith(URL.integralMall + "?u=" + HttpRequest.Base64.encode(user.getToken())));
        String shop = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        // Fetching that URL over HTTP returns a page that shows the user's 100 points.
        assertTrue(shop, shop.contains("我的积分：<b id=\"jifen\">100</b>"));

        // signed out, from the Mine tab: the mall's page offers the sign-in
        user.logout(app());
        // The tab is built again after logout so that it reflects the signed-out state.
        pcc.destroy();
        pcc = mineTab();
        ActivityController<WebActivity> wc = start(WebActivity.class, open(pcc.get(), pcc.get().findViewById(R.id.action_integral)));
        WebView web = wc.get().findViewById(R.id.webview_help);
        // Signed out, the mall URL loads with no u parameter.
        assertEquals(URL.integralMall, shadowOf(web).getLastLoadedUrl());
        assertEquals("积分商城", text(wc.get(), R.id.title_text_view));
        // The page's JavaScript interface registered as native; showLogin is invoked by reflection
        // from another thread, which is joined before the looper runs what it posted.
        Object hook = shadowOf(web).getJavascriptInterface("native");
        Thread bridge = new Thread(() -> { // the page calls it on the WebView's bridge thread
            try {
                hook.getClass().getMethod("showLogin").invoke(hook);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace(); // off the main thread no sheet can be built: the check below fails
            }
        });
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sheet("登录高铁旅行"));
        // The sheet row leads to RegisterActivity.
        assertEquals(RegisterActivity.class.getName(), screen(shadowOf(wc.get()).getNextStartedActivity()));
        wc.destroy();
        jc.destroy();
        pcc.destroy();
    }

    @Test
    public void opensWebPages() {
        // an H5 route: its title, its page, the loading dialog while it loads
        ActivityController<WebActivity> wc = start(WebActivity.class, new Intent(app(), WebActivity.class)
                .putExtra("title", "12306账号详情").putExtra("url", "accountInfo"));
        WebView web = wc.get().findViewById(R.id.webview_help);
        String url = HuoCheApplication.h5Url + "/index.html#/accountInfo";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("12306账号详情", text(wc.get(), R.id.title_text_view));
        // Page start and finish are fed to the WebViewClient by hand; the loading dialog shows
        // between them and hides after the finish.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());

        // a page that the page opens, closing back to a screen that then reloads
        page(web).invoke("openWebView", "{\"title\":\"支付完成\",\"url\":\"help\",\"close_top\":true,\"isRefresh\":true,"
                + "\"class\":\"com.bellalio.dahuoji.WebActivity\"}", "w1");
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<WebActivity> top = start(WebActivity.class, shadowOf(wc.get()).getNextStartedActivity());
        Intent back = open(top.get(), top.get().findViewById(R.id.action_back));
        assertEquals(WebActivity.class.getName(), screen(back));
        assertTrue(back.getBooleanExtra("isRefresh", false));
        // Back from the top screen aims at the named class with isRefresh set and
        // FLAG_ACTIVITY_CLEAR_TOP as its only flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        // Delivering that intent to the first screen reloads its WebView exactly once.
        wc.newIntent(back);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // the terms; the forgotten-password page, once 12306's own page has opened the session
        ActivityController<TiaokuanActivity> tc = start(TiaokuanActivity.class, new Intent(app(), TiaokuanActivity.class));
        // The terms screen loads the H5 route xieyi.
        assertEquals(HuoCheApplication.h5Url + "/index.html#/xieyi",
                shadowOf((WebView) tc.get().findViewById(R.id.webview_help)).getLastLoadedUrl());
        ActivityController<ForgetPasswordActivity> fc = start(ForgetPasswordActivity.class,
                new Intent(app(), ForgetPasswordActivity.class).putExtra("title", "找回密码").putExtra("url", "/help"));
        ForgetPasswordActivity forget = fc.get();
        assertEquals("找回密码", text(forget, R.id.title_text_view));
        Dialog init = ShadowDialog.getLatestDialog();
        // A progress dialog reading 正在初始化 shows until the page has loaded.
        assertEquals("正在初始化", shadowOf((ProgressDialog) init).getMessage());
        WebView fw = forget.findViewById(R.id.webview_help);
        waitFor("page", () -> shadowOf(fw).getLastLoadedUrl() != null);
        assertEquals(HuoCheApplication.h5Url + "/index.html#/help", shadowOf(fw).getLastLoadedUrl());
        assertFalse(init.isShowing());
        forget.findViewById(R.id.action_back).performClick();
        assertTrue(forget.isFinishing());
        // 12306 unreachable: three tries, then no more requests nor loading dialogs
        String reachable = URL.forgetPassword;
        // The forgot-password request is pointed at a URL that cannot connect, and the original
        // value is restored once the tries are over.
        URL.forgetPassword = "https://127.0.0.1:1/otn/forgetPassword/findPasswordByEmail";
        ActivityController<ForgetPasswordActivity> uc = start(ForgetPasswordActivity.class,
                new Intent(app(), ForgetPasswordActivity.class).putExtra("url", "/help"));
        Dialog tries = ShadowDialog.getLatestDialog();
        waitFor("tries over", () -> !tries.isShowing());
        URL.forgetPassword = reachable;
        // The same dialog was shown three times, once for each try.
        assertEquals(3, Collections.frequency(ShadowDialog.getShownDialogs(), tries));
        wc.destroy();
        top.destroy();
        tc.destroy();
        fc.destroy();
        uc.destroy();
    }
}
