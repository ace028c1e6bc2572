/*
 * Shows the login screen and sends either account logins or QQ logins through a lazily created
 * LeMessageHandler, whose replies come back to mHandler. Replies with code 0 or 104 go to
 * handleLoginResp. It stores the returned account in the LeReaderData singleton, saves it, syncs
 * the shelf and opens LeMainFgActivity. The QQ path uses the Tencent SDK: after authorization the
 * listener fetches the QQ nickname, and only then sends the server login. Register hands off to
 * the host through LeFragmenInterface, and forgot-password opens LeFindPwdActivity.
 */
package com.dormezo.reader.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeReaderData;
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.reader.fragment.LeFragmenInterface;
import com.dormezo.reader.main.LeMainFgActivity;
import com.dormezo.rt.DialogUtil;
import com.dormezo.util.Helper;
import com.dormezo.util.Util;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: LeLoginFragment
 * @PackageName: com.dormezo.reader.login
 * @Description: 登陆fragment
 */

public class LeLoginFragment extends Fragment {

    public static LeLoginFragment self;
    /**
     * Replaced on every QQ click; BaseUiListener reads its token after authorization.
     */
    public static Tencent mTencent = null;
    private static String APP_ID = "YOUR_QQ_APP_ID";
    private LeFragmenInterface fgInterface;
    private String regtype;
    /**
     * Shown only on the QQ path. It is dismissed in handleLoginResp and on QQ cancel or error, and
     * the null checks cover the account path where it never exists.
     */
    private ProgressDialog progressDialog;
    /**
     * Time of the last login actually sent; 0 until the first send.
     */
    long lastClickTime = 0;
    private View v;
    public LeMessageHandler messageHandler = null;
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Codes 0 and 104 share one handler, so both are parsed as login responses.
                case 0:
                    handleLoginResp(msg);
                    break;
                case LeMessageHandler.Login:
                    handleLoginResp(msg);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.le_fragment_login, container, false);
        Button btnLogin = (Button) v.findViewById(R.id.fg_log_submit);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards only against empty fields; the format checks follow below.
                if (loginIsFilled()) {
                    // Looked up through the activity rather than v, so the fields must already be
                    // in the attached view tree.
                    EditText edAccount = (EditText) getActivity().findViewById(R.id.fg_account);
                    EditText edPassword = (EditText) getActivity().findViewById(R.id.fg_password);
                    String account = edAccount.getText().toString();
                    String password = edPassword.getText().toString();
                    // Choosing "mobile" or "account" tells the server how to read the account
                    // string.
                    if (Helper.validMobile(account)) {
                        regtype = "mobile";
                    } else {
                        regtype = "account";
                    }
                    // Each failed check shows its own toast and nothing is sent.
                    if ((account.length() >= 0 && Helper.StringFilter(account, 1)) || Helper.validMobile(account)) {

                        if ((password.length() >= 0 && Helper.StringFilter(password, 2))) {

                            // Sends are gated by Helper.Time_interval against the last send.
                            // lastClickTime moves only when a send goes ahead.
                            if (Helper.Time_interval(lastClickTime, 2)) {
                                lastClickTime = System.currentTimeMillis();
                                try {
                                    getMessageHandler().sendLoginMsg(regtype, account, password);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            DialogUtil.showToast(getActivity(), "密码不正确");
                        }
                    } else {
                        DialogUtil.showToast(getActivity(), "用户名不正确");
                    }

                }
            }
        });

        TextView btnRegister = (TextView) v.findViewById(R.id.fg_tv_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen change to the host activity, which is required to implement
                // LeFragmenInterface.
                fgInterface.changeFragment(FragmentId.REGISTER);
            }
        });

        ImageView qq_login = (ImageView) v.findViewById(R.id.fg_image_qq);
        qq_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // A fresh instance is created on each click and stored in the static field that
                // BaseUiListener reads.
                mTencent = Tencent.createInstance(APP_ID, getActivity());
                // Anonymous subclass whose onComplete is inherited, so the token exchange and
                // server login below run for this login.
                IUiListener listener = new BaseUiListener() {
                    @Override
                    protected void doComplete(JSONObject values) {
                        System.out.println(values);
                    }
                };
                mTencent.login(getActivity(), "all", listener);
            }
        });

        TextView findpwd = (TextView) v.findViewById(R.id.fg_tv_forget);
        findpwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(getActivity(), LeFindPwdActivity.class);
                startActivity(intent);
            }
        });
        v.findViewById(R.id.fg_image_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return v;
    }

    /**
     * 判断登陆用户名与密码
     */
    private boolean loginIsFilled() {
        boolean flag = false;

        final EditText name = (EditText) getActivity().findViewById(R.id.fg_account);
        final EditText pwd = (EditText) getActivity().findViewById(R.id.fg_password);
        String userName = name.getText().toString();
        String password = pwd.getText().toString();
        // Checked in order, so with both fields empty only the username toast appears.
        if ("".equals(userName)) {
            Helper.toast(getActivity(), "用户名不能为空!");
        } else if ("".equals(password)) {
            Helper.toast(getActivity(), "密码不能为空!");
        } else {
            flag = true;
        }
        return flag;
    }

    LeMessageHandler getMessageHandler() {
        if (messageHandler == null)
            messageHandler = new LeMessageHandler(mHandler);
        return messageHandler;
    }

    //处理登陆请求返回消息
    protected void handleLoginResp(Message msg) {
        // Dismissed first so the QQ progress dialog closes on success and on failure.
        if (progressDialog != null) progressDialog.dismiss();
        LeMessageHandler.LoginResp loginResp = getMessageHandler().parseLoginResp(msg);
        if (loginResp.perrcode == 0) {
            // 换了账号登录时清空书架
            if (((LeReaderData.getInstance().user.getAccount() != null) && (LeReaderData.getInstance().user.getAccount().length() > 0)) && !(LeReaderData.getInstance().user.getAccount().equalsIgnoreCase(loginResp.account.getAccount()))) {
                LeReaderData.getInstance().shelfData.clearShelf();
            }
            // Replaces the whole user object. The setters below act on the new account, which gets
            // the current RSID as its session id before it is saved.
            LeReaderData.getInstance().user = loginResp.account;
            LeReaderData.getInstance().user.setLoginStatus(1);
            LeReaderData.getInstance().user.setSid(LeReaderData.getInstance().RSID);
            LeReaderData.getInstance().user.setStatus(1);
            LeReaderData.getInstance().user.save(LeReaderData.getInstance().context);

            // Runs after the new user is saved, so the sync uses the account that just logged in.
            // The main activity opens only from a screen that is still there.
            LeReaderData.getInstance().shelfData.syncShelfBook(null, 0);
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), LeMainFgActivity.class);
                startActivity(intent);
            }
        } else {
            // With a non-empty server message the user sees two toasts; otherwise only the generic
            // failure.
            if (loginResp.perrmsg.length() > 0) {
                Helper.toast(LeReaderData.getInstance().context, loginResp.perrmsg);
            }
            Helper.toast(LeReaderData.getInstance().context, "登录失败!");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Checked at attach time so the register button's changeFragment call cannot fail
            // later; a host without the interface fails attachment with a ClassCastException.
            fgInterface = (LeFragmenInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }


    }

    private class BaseUiListener implements IUiListener {
        private String nickname;

        @Override
        public void onComplete(Object response) {
            // Expects a JSONObject with access_token and openid. A missing key throws
            // JSONException, which is only logged, and no login is sent.
            JSONObject joResp = (JSONObject) response;
            try {

                final String qq_access_token = joResp.getString("access_token");
                final String qq_uid = joResp.getString("openid");
                QQToken qqToken = mTencent.getQQToken();
                // Uses LeMainFgActivity.self as context, so that static must be set when QQ login
                // completes.
                UserInfo info = new UserInfo(LeMainFgActivity.self, qqToken);
                info.getUserInfo(new IUiListener() {
                    @Override
                    public void onError(UiError arg0) {
                    }

                    @Override
                    public void onComplete(Object response) {
                        JSONObject jsonObject = (JSONObject) response;
                        // optString gives an empty string when there is no nickname, so the server
                        // login still goes ahead.
                        nickname = jsonObject.optString("nickname");

                        try {
                            // Shown before the request so handleLoginResp can dismiss it when the
                            // reply arrives.
                            progressDialog = ProgressDialog.show(getActivity(), "",
                                    "正在验证，请稍后...", true, true);
                            getMessageHandler().sendQQLoginMsg(qq_uid, qq_access_token, nickname);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Helper.toast(getActivity(), "登录失败!");
                        } catch (IOException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Helper.toast(getActivity(), "登录失败!");
                        }

                    }

                    @Override
                    public void onCancel() {
                        // Closes the dialog only if one exists; on this path no server request has
                        // been sent.
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }

                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        protected void doComplete(JSONObject values) {
            Toast.makeText(getActivity(), "欢迎您回来！", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError e) {
            // Clears both the Util dialog and this fragment's own progress dialog so no spinner is
            // left after a failed QQ login.
            Util.toastMessage(LeMainFgActivity.self, "QQ登录不给力啦，换种方式登录试试吧!");
            Util.dismissDialog();
            if (progressDialog != null)
                progressDialog.dismiss();
        }

        @Override
        public void onCancel() {
            Util.toastMessage(LeMainFgActivity.self, "onCancel: ");
            Util.dismissDialog();
            if (progressDialog != null)
                progressDialog.dismiss();
        }

    }

}
