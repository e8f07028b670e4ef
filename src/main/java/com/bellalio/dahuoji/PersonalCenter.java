/*
 * Drives the personal-center screen: it shows a User's sign-in state, avatar, display name, gender
 * badge and current 12306 account, and routes taps on its entries to other screens. onCreate loads
 * the User, fills the views through initUser and then registers for tagged EventBus posts on the
 * main thread. Those subscribers replace or patch mUser and redraw only the affected views, so the
 * view state always follows mUser. Entries that need a 12306 session go through
 * Request12306Client.checkLogin. When there is no live session they open Login12306Activity with
 * the wanted screen attached as a pending intent.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.BitmapCache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.apkfuns.logutils.LogUtils;
import com.bumptech.glide.Glide;
import com.bellalio.dahuoji.entity.User;
import com.bellalio.utils.CheckSum;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.Utils;
import com.bellalio.utils.http.Request12306Client;
import com.bellalio.view.CircleImageView;
import com.bellalio.view.MyActivity;
import com.zzwx.utils.HttpRequest;
import com.zzwx.utils.log;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class PersonalCenter extends MyActivity implements View.OnClickListener{
    /**
     * Volley image loader backed by a BitmapCache, used for the avatar in initUser. Avatar updates
     * that arrive as events use Glide instead.
     */
    private ImageLoader mImageLoader;

    private CircleImageView iconImageView;
    private MaterialIconView genderIconView;
    private TextView accountTextView;
    private TextView account12306TextView;

    private boolean isLogin12306 = false;

    /**
     * Replaced whole by the manager login and logout events and edited in place by the other
     * subscribers.
     */
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_center);
        Request12306Client.checkLogin(this, new Request12306Client.OnCheckListener() {
            @Override
            public void onFinish(boolean login) {
                isLogin12306 = login;
            }
        });
        // Every id must exist in activity_personal_center, because findViewById's result is used
        // without a null check. Clicks from all of them arrive in onClick.
        int[] ids = {R.id.action_my_order,R.id.action_mytravel,R.id.action_help,R.id.action_feedback,R.id.action_more
        ,R.id.action_settings, R.id.action_integral,R.id.action_account_layout,R.id.user_center_integral,R.id.user_center_passenger
                , R.id.action_home,R.id.user_icon_image_view};
        for(int id : ids)
            findViewById(id).setOnClickListener(this);
        iconImageView = (CircleImageView)findViewById(R.id.user_icon_image_view);
        genderIconView = (MaterialIconView)findViewById(R.id.show_gender);
        accountTextView = (TextView)findViewById(R.id.account_text_view);
        account12306TextView = (TextView)findViewById(R.id.account_12306);
        // The views are looked up before initUser runs, because initUser writes into them.
        RequestQueue queue = Volley.newRequestQueue(this);
        mImageLoader = new ImageLoader(queue, new BitmapCache());
        mUser = User.getUser(this);
        initUser();
        LogUtils.e(mUser);
        // Registration comes last, so no event handler can run before mUser and the views are set.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, so no subscriber is called during teardown.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Signed-in users get the Volley-loaded avatar, with the default drawable while loading and on
     * error. They also get their nickname, or their phone when the nickname is empty, and the
     * gender badge. Signed-out users get the default avatar, a fixed label and a hidden badge. The
     * 12306 line is refreshed in both cases.
     */
    private void initUser(){
        log.e("is UseLogin: " + mUser.isLogin());
        if(mUser.isLogin()){
            String iconURL = mUser.getHeaderIconUrl();
            log.e("iconURL: " + iconURL);
            if(!TextUtils.isEmpty(iconURL))
                mImageLoader.get(iconURL,ImageLoader.getImageListener(iconImageView,R.drawable.user_default,R.drawable.user_default));
            else
                iconImageView.setImageResource(R.drawable.user_default);
            String nameStr = mUser.getPhone();
            if(!TextUtils.isEmpty(mUser.getNickName()))
                nameStr = mUser.getNickName();
            accountTextView.setText(nameStr);
            genderIconView.setVisibility(View.VISIBLE);
            initGender(mUser.getGender());
        }else{
            accountTextView.setText("未登录高铁旅行");
            genderIconView.setVisibility(View.GONE);
            iconImageView.setImageResource(R.drawable.user_default);
        }
        update12306Account();
    }

    /**
     * 女 gets the female style, 男 the male one, and any other value, including null, the combined
     * icon. The 男 test reads mUser's gender rather than the argument; both callers pass a value
     * equal to mUser's gender.
     */
    private void initGender(User.Gender gender){
        if(gender == User.Gender.女)
            setFemale();
        else if(mUser.getGender() == User.Gender.男)
            setMale();
        else
            setMaleFemale();
    }
    /**
     * Shows the default account, otherwise the first one. With [A, B(default)] it shows B, with
     * [A, B] and no default it shows A, and with no accounts it shows the unbound label.
     */
    private void update12306Account(){
        if(!mUser.getAccount12306s().isEmpty()){
            User.Account12306 account12306 = null;
        for( User.Account12306 account : mUser.getAccount12306s()){
                if(account.isDefault()){
                    account12306 = account;
                    break;
                }
            }
            if(account12306 == null)
                account12306 = mUser.getAccount12306s().get(0);
            account12306TextView.setText(account12306.getAccount());
        }else
            account12306TextView.setText("未绑定12306账号");
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.action_home:{
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Uses the same exit animation as finish, so going home looks like closing this
                // screen.
                overridePendingTransition(0,R.anim.push_buttom_out);
            }
                break;
            case R.id.user_icon_image_view:{
                // Tapping the avatar opens profile editing with mUser as an extra when signed in;
                // otherwise it opens registration.
                if(mUser.isLogin()){
                    Intent intent = new Intent(this, EditUserActivity.class);
                    intent.putExtra("user",mUser);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(this, RegisterActivity.class);
                    startActivity(intent);
                }
            }
            break;
            case R.id.action_account_layout:{
                Intent intent = new Intent(this, UserCenterManageActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.user_center_integral:{
                if(mUser.isLogin()){
                    Intent intent = new Intent(this, JiFenActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(this, RegisterActivity.class);
                    // The JiFenActivity intent is handed to RegisterActivity under
                    // "key_next_intent".
                    intent.putExtra("key_next_intent",new Intent(this, JiFenActivity.class));
                    startActivity(intent);
                }
            }
            break;
            case R.id.user_center_passenger:{
                showPassenger();
            }
            break;
            case R.id.action_my_order:{
                showMyOrder();
            }
            break;
            case R.id.action_integral:{
                // Guests open the plain mall URL. Signed-in users get three Base64 query values: u
                // from the user token, ck from the checksum's check, and sk from the checksum's
                // token.
                String url = HuoCheApplication.URL.integralMall;
                if(mUser.isLogin()){
                    CheckSum checkSum = Utils.generateCheckSum();
                    url = String.format("%s?u=%s&ck=%s&sk=%s",url, HttpRequest.Base64.encode(mUser.getToken()), HttpRequest.Base64.encode(checkSum.getCheck()), HttpRequest.Base64.encode(checkSum.getToken()));
                }
                Intent intent = new Intent(this,WebActivity.class);
                intent.putExtra("title","积分商城");
                intent.putExtra("url",url);
                startActivity(intent);
                break;
            }
            case R.id.action_help:{
                Intent intent = new Intent(this,WebActivity.class);
                intent.putExtra("title","帮助中心");
                // Help and about pass a short page key rather than a full URL, with show_dialog
                // false. The integral case passes a full URL instead.
                intent.putExtra("url","help");
                intent.putExtra("show_dialog",false);
                startActivity(intent);
            }
            break;
            case R.id.action_feedback:{
                Intent intent = new Intent(this,FeedbackActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.action_more:{
                Intent intent = new Intent(this,WebActivity.class);
                intent.putExtra("title","关于高铁旅行");
                intent.putExtra("url","about");
                intent.putExtra("show_dialog",false);
                startActivity(intent);
            }
            break;
        }
    }
    /**
     * Opens the 12306 login in binding mode with REQUEST_BIND_12306. When pendingIntent is given,
     * it travels as "next_activity_pendding_intent", naming the screen the user wanted.
     */
    private void startLogin12306(Intent pendingIntent){
        Intent intent = new Intent(this, Login12306Activity.class);
        intent.putExtra("key_bind_account", true);
        if(pendingIntent != null){
            intent.putExtra("next_activity_pendding_intent", pendingIntent);
        }
        startActivityForResult(intent, UserCenterManageActivity.REQUEST_BIND_12306);
    }
    /**
     * With at least one bound account, the 12306 session is checked asynchronously and the list
     * opens only if the session is live. Otherwise, or with no accounts at all, the login screen
     * starts with the passenger list as the pending target.
     */
    private void showPassenger(){
        if(mUser.getAccount12306s().size() > 0){
           Request12306Client.checkLogin(this, new Request12306Client.OnCheckListener() {
               @Override
               public void onFinish(boolean login) {
                   if(login){
                       Intent intent = new Intent(PersonalCenter.this, PassengerListActivity.class);
                       PersonalCenter.this.startActivity(intent);
                       PersonalCenter.this.showAnimation();
                   }else{
                       startLogin12306(new Intent(PersonalCenter.this, PassengerListActivity.class));
                   }
               }
           });
        }else{
            startLogin12306(new Intent(this, PassengerListActivity.class));
        }
    }
    /**
     * Same gate as showPassenger, for the orders screen. The direct path adds norefresh true; the
     * pending intent given to login does not.
     */
    private void showMyOrder(){
        if(mUser.getAccount12306s().size() > 0){
            Request12306Client.checkLogin(this, new Request12306Client.OnCheckListener() {
                @Override
                public void onFinish(boolean login) {
                    if(login){
                        Intent intent = new Intent(PersonalCenter.this, MyOrdersActivity.class);
                        intent.putExtra("norefresh",true);
                        PersonalCenter.this.startActivity(intent);
                    }else{
                        startLogin12306(new Intent(PersonalCenter.this, MyOrdersActivity.class));
                    }
                }
            });
        }else{
            startLogin12306(new Intent(this, MyOrdersActivity.class));
        }
    }
    private void logout(){
    }
    private void setMale(){
        genderIconView.setBackgroundResource(R.drawable.male_background);
        genderIconView.setIcon(MaterialDrawableBuilder.IconValue.GENDER_MALE);
    }
    private void setFemale(){
        genderIconView.setBackgroundResource(R.drawable.female_background);
        genderIconView.setIcon(MaterialDrawableBuilder.IconValue.GENDER_FEMALE);
    }
    private void setMaleFemale(){
        genderIconView.setBackgroundResource(R.drawable.unknow_gender_background);
        genderIconView.setIcon(MaterialDrawableBuilder.IconValue.GENDER_MALE_FEMALE);
    }
    @Override
    public void finish() {
        // overridePendingTransition is called right after super.finish so the closing uses
        // push_buttom_out.
        super.finish();
        overridePendingTransition(0,R.anim.push_buttom_out);
    }

    /**
     * Login and logout both replace mUser with the posted User and rebuild every view from it.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "manager_login")
    public void onReceiveManagerLogin(User user){
        this.mUser = user;
        initUser();
    }
    @Subscriber(mode = ThreadMode.MAIN, tag = "12306_login")
    public void onReceive12306Login(User.Account12306 account){
        // The account is appended and the 12306 line recomputed, so a new default account takes
        // over the label.
        mUser.add12306Account(account);
        update12306Account();
    }
    @Subscriber(mode = ThreadMode.MAIN, tag = "manager_logout")
    public void onReceiveManagerLogout(User user){
        this.mUser = user;
        initUser();
    }
    @Subscriber(mode = ThreadMode.MAIN, tag = "12306_logout")
    public void onReceive12306Logout(User.Account12306 account){
        // Matches by account string and removes only the first match. The break ends the loop
        // right after the removal, so iteration never continues over the changed list.
        for(User.Account12306 account12306 : mUser.getAccount12306s()){
            if(account12306.getAccount().equals(account.getAccount())){
                mUser.getAccount12306s().remove(account12306);
                break;
            }
        }
        update12306Account();
    }
    @Subscriber(mode = ThreadMode.MAIN, tag = "event_user_update")
    public void onUpdateUser(String name){
        // Sets the label straight to the given name, without the phone fallback initUser applies
        // to an empty nickname.
        mUser.setNickName(name);
        accountTextView.setText(name);
    }
    @Subscriber(mode = ThreadMode.MAIN, tag = "event_user_icon_update")
    public void onUpdateIcon(String url){
        mUser.setHeaderIconUrl(url);
        // Glide loads the new avatar here, without the default placeholder used on the Volley
        // path.
        Glide.with(this).load(url).fitCenter().into(iconImageView);
    }
    @Subscriber(mode = ThreadMode.MAIN, tag = "event_user_gender")
    public void onGenderUpdate(User.Gender gender){
        // Stored before initGender runs, so the badge test that reads mUser sees the new value.
        mUser.setGender(gender);
        initGender(gender);
    }
}
