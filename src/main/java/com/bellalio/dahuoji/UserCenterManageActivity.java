/*
 * Shows the 12306 accounts bound to the manager user in a RecyclerView: row 0 is a header with the
 * manager's name, then one swipeable row per account, then an "add account" row. The activity and
 * AccountAdapter share one list, mData, so any change to it followed by notifyDataSetChanged
 * refreshes the screen. Taps reach the activity through OnItemClickListener, and deletion runs
 * removeAccount, then unBind, which updates the stored User, logs out the 12306 session and posts
 * a logout event. EventBus subscribers registered in onCreate and removed in onDestroy keep the
 * list in step with logins and profile edits made on other screens.
 */
package com.bellalio.dahuoji;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.daimajia.swipe.SwipeLayout;
import com.bellalio.dahuoji.entity.User;
import com.bellalio.lib.LibSecret;
import com.bellalio.utils.AES;
import com.bellalio.utils.CheckSum;
import com.bellalio.utils.OkHttpUtil;
import com.bellalio.utils.Utils;
import com.bellalio.utils.http.Request12306Client;
import com.bellalio.view.MyActivity;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zzwx.utils.HttpRequest;
import com.zzwx.utils.log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class UserCenterManageActivity extends MyActivity {

    private RecyclerView mRecyclerView;
    private AccountAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * The same list object is handed to the adapter as mItems, so it must be changed in place
     * (clear/addAll/remove) and never replaced.
     */
    private ArrayList<User.Account12306> mData;

    /**
     * Caps the rows: below this count an extra "add" row is shown after the accounts.
     */
    private static final int MAX_ACCOUNT = 30000;
    private User mUser;
    /**
     * Request code used when the add row opens Login12306Activity.
     */
    public static final int REQUEST_BIND_12306 = 787;
    private BottomSheet mSheet;
    private BottomSheet deleteSheet;


    /**
     * EventBus tags: the two login tags are handled by this activity's subscribers, and this
     * activity posts the two logout tags.
     */
    public static final String EVENT_TAG_LOGIN_12306 = "12306_login";
    public static final String EVENT_TAG_LOGIN_MANAGER = "manager_login";
    public static final String EVENT_TAG_LOGOUT_12306 = "12306_logout";
    public static final String EVENT_TAG_LOGOUT_MANAGER = "manager_logout";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center_manager);

        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The list starts from the stored user's accounts; with no user or no accounts it stays
        // empty and only the header and add rows show.
        mUser = User.getUser(this);
        mData = new ArrayList<>();
        if (mUser != null && mUser.getAccount12306s() != null && mUser.getAccount12306s().size() > 0) {
            mData.addAll(mUser.getAccount12306s());
        }
        mAdapter = new AccountAdapter(this, mData);
        mRecyclerView.setAdapter(mAdapter);

        OnItemClickListener listener = new OnItemClickListener() {
            @Override
            public void onItemClick(View v, final int position) {

                // Positions arrive from the view holder already shifted past the header, so they
                // index mData directly.
                User.Account12306 account12306 = mData.get(position);

                if (account12306.isDefault()) {
                    // For the default account the 12306 session is checked first; this is
                    // asynchronous, so the account is read again from mData inside the callback.
                    Request12306Client.checkLogin(UserCenterManageActivity.this, new Request12306Client.OnCheckListener() {
                        @Override
                        public void onFinish(boolean isLogin) {
                            if (isLogin) {
                                startToDetail(mData.get(position));
                            } else {
                                startToLogin(mData.get(position));
                            }
                        }
                    });
                } else {
                    startToLogin(mData.get(position));
                }
            }

            @Override
            public void onDeleteClick(AccountAdapter adapter, View view, final SwipeLayout swipeLayout, final int position) {
                // Removing the last remaining account asks for confirmation, and any other delete
                // happens at once.
                if (mData.size() == 1) {
                    // The confirmation sheet is built on first use and reused after that.
                    if (deleteSheet == null) {
                        deleteSheet = new BottomSheet.Builder(UserCenterManageActivity.this)
                                .title("至少需要绑定一个高铁旅行账号才能订票,您确定要删除吗?")
                                .setTitleSize(13)
                                .setTitleGravity(Gravity.CENTER)
                                .sheet(0, Html.fromHtml("<font color='#ff3b30'>删除</font>"))
                                .divider()
                                .sheet(1, "取消")
                                .listener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            // Sheet id 0 is "delete"; id 1 ("cancel") has no case
                                            // and only dismisses the sheet.
                                            case 0:
                                                // The swipe row is closed without animation before
                                                // the list changes under it.
                                                swipeLayout.close(false);
                                                removeAccount(mData.get(position).getAccount());
                                                break;
                                        }
                                    }
                                }).build();
                    }
                    deleteSheet.show();
                } else {
                    swipeLayout.close(false);
                    removeAccount(mData.get(position).getAccount());
                }
            }


        };
        mAdapter.setOnItemClickListener(listener);

        // Registers the @Subscriber methods below; it is paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the 12306 login in bind mode, with the account's name and decrypted password passed as
     * extras.
     */
    private void startToLogin(User.Account12306 account12306) {
        Intent intent = new Intent(this, Login12306Activity.class);
        intent.putExtra("key_bind_account",true);
        intent.putExtra("username",account12306.getAccount());
        intent.putExtra("password",account12306.getDecryptPassword());
        startActivity(intent);
    }

    /**
     * Opens WebActivity with a fixed title and the url value "accountInfo"; the intent carries no
     * per-account data.
     */
    private void startToDetail(User.Account12306 account12306) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", "12306账号详情");
        intent.putExtra("url", "accountInfo");
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super lets the bus stop delivering events to this destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * When logged in, shows a cached sheet: 0 logs out, 1 opens RegisterActivity, 2 edits the
     * profile with mUser as an extra, and 3 cancels. When not logged in, it goes straight to
     * RegisterActivity.
     */
    private void openHeaderMenu() {
        if (isLogin()) {
            if (mSheet == null) {
                mSheet =  new BottomSheet.Builder(this)
                        .setTitleSize(15)
                        .setTitleGravity(Gravity.CENTER)
                        .sheet(0, Html.fromHtml("<font color='#ff3b30'>退出账号</font>"))
                        .sheet(1, Html.fromHtml("<font color='#24B7ED'>登录其他账号</font>"))
                        .sheet(2, Html.fromHtml("<font color='#24B7ED'>修改个人资料</font>"))
                        .divider()
                        .sheet(3, Html.fromHtml("<font color='#a0a0a0'>取消</font>"))
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        logoutAccount();
                                        break;
                                    case 1:
                                        Intent intent = new Intent(UserCenterManageActivity.this, RegisterActivity.class);
                                        startActivity(intent);
                                        break;
                                    case 2:
                                        intent = new Intent(UserCenterManageActivity.this, EditUserActivity.class);
                                        intent.putExtra("user", mUser);
                                        startActivity(intent);
                                        break;
                                }
                            }
                        }).build();
            }
            mSheet.show();
        } else {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Sends the logout request without waiting for it: the callbacks only log, and the local
     * logout below runs at once whatever the server answers.
     */
    private void logoutAccount() {
        HashMap<String, String> headers = new HashMap<>();
        // Each request gets a fresh checksum, sending its check Base64-encoded in the
        // Authorization header and its token as a form field.
        CheckSum checkSum = Utils.generateCheckSum();
        headers.put("Authorization", HttpRequest.Base64.encode(checkSum.getCheck()));

        HashMap<String, String> params = new HashMap<>();
        params.put("token", checkSum.getToken());
        params.put("platform", "android");

        JSONObject json = new JSONObject();
        try {
            // The user's token is put into the request before mUser.logout runs further down.
            json.put("token", mUser.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("data", json.toString());
        OkHttpUtil.post("https://admin.app.example/api/logout", params, headers, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                log.e("failure: " + e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String result = response.body().string();
                log.e("response: " + result);
            }
        });

        // Local teardown runs in this order: user state, the shared list, the 12306 session, then
        // the manager-logout event carrying mUser, and finally the redraw.
        mUser.logout(this);
        mData.clear();
        logout();
        EventBus.getDefault().post(mUser, EVENT_TAG_LOGOUT_MANAGER);
        mAdapter.notifyDataSetChanged();
    }

    private void logout() {
        Request12306Client.logout(this);
    }

    private boolean isLogin() {
        // Null-safe, so the header menu works even when no user was stored.
        return mUser != null && mUser.isLogin();
    }

    private void remove12306Account(String account) {
        removeAccount(account);
    }

    /**
     * Removes the first account whose name matches, so a duplicate name drops only one entry. A
     * null or empty list does nothing.
     */
    private void removeAccount(String account) {
        if (mData != null && mData.size() > 0) {
            Iterator<User.Account12306> iterator = mData.iterator();
            User.Account12306 next;
            while (iterator.hasNext()) {
                next = iterator.next();
                if (next.getAccount().equals(account)) {
                    // The break right after the removal stops the iterator from advancing over the
                    // changed list.
                    mData.remove(next);
                    // the saved user keeps what the list shows
                    mUser.getAccount12306s().clear();
                    mUser.getAccount12306s().addAll(mData);
                    // unBind receives the removed entry so it can tell the server and the event
                    // subscribers which account went away.
                    unBind(next);
                    break;
                }
            }
        }
    }

    /**
     * After a manager login, mUser takes the incoming user's data and the shared list is rebuilt
     * from it.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = EVENT_TAG_LOGIN_MANAGER)
    public void onReceiveManagerLogin(User user) {
        log.e("accounts: " + mUser.getAccount12306s());
        mUser.copy(user);
        mData.clear();
        mData.addAll(mUser.getAccount12306s());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Binds an account on the server: the password is AES-encrypted with the key from LibSecret,
     * and the device UDID is added to the form.
     */
    private void postAccount(User.Account12306 account12306) {

        HashMap<String, String> headers = new HashMap<>();
        CheckSum checkSum = Utils.generateCheckSum();
        headers.put("Authorization", HttpRequest.Base64.encode(checkSum.getCheck()));
        HashMap<String, String> params = new HashMap<>();
        params.put("token", checkSum.getToken());
        params.put("platform", "android");
        params.put("udid", Utils.getDeviceUDID(this));
        JSONObject json = new JSONObject();
        try {
            json.put("username", account12306.getAccount());
            json.put("password", AES.encrypt(LibSecret.getSecret(this), account12306.getPassword()));
            json.put("token", mUser.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("data", json.toString());
        OkHttpUtil.post("https://admin.app.example/api/bindAccount", params, headers, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                log.e("请求失败:" + e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String result = response.body().string();
                log.e("response: " + result);
            }
        });
    }

    @Subscriber(mode = ThreadMode.MAIN, tag = EVENT_TAG_LOGIN_12306)
    public void onReceive12306Login(User.Account12306 account) {
        // The list is reloaded from the stored user rather than mUser, so an account that the
        // login screen saved appears here.
        mData.clear();
        mData.addAll(User.getUser(this).getAccount12306s());
        mAdapter.notifyDataSetChanged();

        // This check runs only when a manager is logged in. For example, if the list holds "a" and
        // "b" and the event carries "c", nothing matches and the 12306 session is logged out.
        if (mUser.isLogin()) {
            boolean isCurrentAccount = false;
            for (User.Account12306 account12306 : mData) {
                if (account.getAccount().equals(account12306.getAccount())) {
                    isCurrentAccount = true;
                    break;
                }
            }

            // the logged-in 12306 account is not bound to the manager account
            if (!isCurrentAccount) {
                logout();
            }
        }
    }

    /**
     * The server unbind call is made only for a logged-in manager; the local steps after it always
     * run.
     */
    private void unBind(User.Account12306 account12306) {
        if(mUser.isLogin()) {
            HashMap<String, String> headers = new HashMap<>();
            CheckSum checkSum = Utils.generateCheckSum();
            headers.put("Authorization", HttpRequest.Base64.encode(checkSum.getCheck()));
            HashMap<String, String> params = new HashMap<>();
            params.put("token", checkSum.getToken());
            params.put("platform", "android");
            JSONObject json = new JSONObject();
            try {
                json.put("username", account12306.getAccount());
                json.put("token", mUser.getToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("data", json.toString());
            OkHttpUtil.post("https://admin.app.example/api/unbindAccount", params, headers, new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    log.e("请求失败:" + e.getMessage());
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    String result = response.body().string();
                    log.e("response: " + result);
                    // The toast is shown only for a 2xx response; other responses are only logged.
                    if (response.isSuccessful()) {
                        showToast("12306账号移除已经移除");
                    }
                }
            });
        }
        // only the stored user's accounts change: the rest may have been edited since this screen opened
        User stored = User.getUser(this);
        // mUser's account list already had the entry removed in removeAccount.
        stored.setAccount12306s(mUser.getAccount12306s());
        stored.update(this);
        // The 12306 session is always logged out after an unbind, whichever account was removed.
        logout();
        EventBus.getDefault().post(account12306, EVENT_TAG_LOGOUT_12306);
        if (mData.isEmpty()) {

        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the new nickname and redraws the list so the header shows it.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "event_user_update")
    public void onUpdateUser(String nickName) {
        mUser.setNickName(nickName);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Row layout: 0 is the header, 1 to n are accounts (mItems[position - 1]), and n + 1 is the
     * add row while n is below MAX_ACCOUNT.
     */
    private class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ACViewHolder> {

        private static final int VIEW_TYPE_HEADER = 0x10;
        private static final int VIEW_TYPE_ITEM = 0x11;
        private static final int VIEW_TYPE_ADD = 0x12;
        private ArrayList<User.Account12306> mItems = null;
        private Context context;

        private OnItemClickListener mListener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.mListener = listener;
        }

        public AccountAdapter(Context context, ArrayList<User.Account12306> items) {
            this.context = context;
            this.mItems = items;
        }

        @Override
        public ACViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The id is chosen by the type from getItemViewType; each type has its own layout.
            int layoutId = 0;
            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    layoutId = R.layout.layout_user_center_header;
                    break;
                case VIEW_TYPE_ITEM:
                    layoutId = R.layout.layout_list_user_account;
                    break;
                case VIEW_TYPE_ADD:
                    layoutId = R.layout.layout_user_center_add_item;
                    break;
            }
            View view = LayoutInflater.from(context)
                    .inflate(layoutId, parent, false);
            return new ACViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(ACViewHolder holder, int position) {
            switch (holder.viewType) {
                case VIEW_TYPE_HEADER:
                    if (mUser.isLogin()) {
                        // The header shows the nickname when one is set and falls back to the
                        // phone number.
                        String nickName = mUser.getPhone();
                        if (!TextUtils.isEmpty(mUser.getNickName())) {
                            nickName = mUser.getNickName();
                        }
                        holder.textView.setText(nickName);
                    } else {
                        holder.textView.setText("未登录");
                    }
                    break;
                case VIEW_TYPE_ITEM:
                    // The adapter position is shifted by one for the header: position 1 shows
                    // mItems[0].
                    holder.textView.setText(mItems.get(position - 1).getAccount());
                    holder.statusView.setVisibility(mItems.get(position - 1).isDefault() ? View.VISIBLE : View.GONE);

                    // Recycled rows may still be swiped open, so each bind closes them without
                    // animation.
                    holder.swipeLayout.close(false);
                    holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
                    break;
                case VIEW_TYPE_ADD:
                    holder.textView.setText("添加新账号");
                    break;

            }
        }

        // header row + account rows + "add" row (the "add" row is dropped once the limit is reached)
        @Override
        public int getItemCount() {
            // Example: 3 accounts gives 5 rows (header, 3 accounts, add). At 30000 accounts it
            // gives 30001 rows and no add row.
            return mItems.size() < MAX_ACCOUNT ? mItems.size() + 1 + 1 : MAX_ACCOUNT + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last row can be the add row, and only while below the cap. At the cap the
            // last row is an ordinary account.
            return position == 0 ? VIEW_TYPE_HEADER :
                    (mData.size() < MAX_ACCOUNT && position == getItemCount() - 1 ? VIEW_TYPE_ADD : VIEW_TYPE_ITEM);
        }

        public class ACViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView textView;
            private View deleteView;
            private View statusView;
            private SwipeLayout swipeLayout;
            private int viewType;

            public ACViewHolder(View itemView, int viewType) {
                super(itemView);
                this.viewType = viewType;
                log.e("viewType is : " + viewType);
                // Only the views of this row's type are looked up. The fields for the other types
                // stay null, which is why onClick branches on viewType.
                switch (viewType) {
                    case VIEW_TYPE_HEADER:
                        textView = (TextView) itemView.findViewById(R.id.manager_account_name_text_view);
                        // The header handles clicks on its account-name text view, not on the
                        // whole row.
                        itemView.findViewById(R.id.manager_account_text_view).setOnClickListener(this);
                        break;
                    case VIEW_TYPE_ITEM:
                        textView = (TextView) itemView.findViewById(R.id.account_name);
                        deleteView = itemView.findViewById(R.id.delete_button);
                        statusView = itemView.findViewById(R.id.account_actived);
                        deleteView.setOnClickListener(this);
                        swipeLayout = (SwipeLayout) itemView.findViewById(R.id.layout_account);
                        // The swipe layout takes row taps, and the delete button beneath it takes
                        // delete taps.
                        swipeLayout.setOnClickListener(this);
                        break;
                    case VIEW_TYPE_ADD:
                        textView = (TextView) itemView.findViewById(R.id.action_add_account);
                        textView.setOnClickListener(this);
                        break;
                }

            }

            @Override
            public void onClick(View v) {
                log.e("viewType: " + viewType);
                // The delete id is tested first, because the delete button sits inside an item row
                // that also listens for clicks.
                if (v.getId() == R.id.delete_button) {
                    if (mListener != null) {
                        // getLayoutPosition() - 1 turns the adapter position into an mData index.
                        mListener.onDeleteClick(AccountAdapter.this, v,this.swipeLayout, getLayoutPosition() - 1);
                    }
                } else if (viewType == VIEW_TYPE_HEADER) {
                    openHeaderMenu();
                } else if (viewType == VIEW_TYPE_ADD) {
                    Intent intent = new Intent(UserCenterManageActivity.this, Login12306Activity.class);
                    intent.putExtra("key_bind_account", true);
                    // Started for a result, but onActivityResult only calls super; the list is
                    // refreshed by onReceive12306Login when an EVENT_TAG_LOGIN_12306 event
                    // arrives.
                    startActivityForResult(intent, UserCenterManageActivity.REQUEST_BIND_12306);
                } else if (viewType == VIEW_TYPE_ITEM) {
                    if (mListener != null) {
                        mListener.onItemClick(v, getLayoutPosition() - 1);
                    }
                }
            }
        }

    }

    /**
     * Callbacks from account rows; both take positions that are already indexes into mData.
     */
    private interface OnItemClickListener {

        public void onItemClick(View v, int position);

        public void onDeleteClick(AccountAdapter adapter, View view,SwipeLayout layout,int position);
    }
}
