/*
 * Runs a three-step password recovery inside one fragment: phone number, then SMS code, then new
 * password. Each step inflates its own layout, rewires the shared header of the host activity, and
 * its back button re-runs the previous step. Requests go through a lazily created LeMessageHandler
 * bound to mHandler. Replies come back to mHandler by message code: 106 for the code request,
 * which moves on to the code step on success, and 111 for the reset. The mobile, checkcode and
 * user fields carry input from step to step, so the final submit relies on the earlier steps
 * having filled them.
 */
package com.dormezo.reader.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dormezo.reader.LeBaseActivity;
import com.dormezo.reader.LeMessageHandler;
import com.dormezo.reader.R;
import com.dormezo.reader.data.LeUser;
import com.dormezo.reader.fragment.FragmentId;
import com.dormezo.reader.main.LeFrameFgActivity;
import com.dormezo.reader.main.LeMainFgActivity;
import com.dormezo.util.Helper;

import org.json.JSONException;

/**
 * @ClassName: LeFindPwdFragment
 * @PackageName: com.dormezo.reader.login
 * @Description: 找回密码Fragment
 */

public class LeFindPwdFragment extends Fragment {

    private LayoutInflater lInflater;
    private View view;
    /**
     * Collects the mobile in the first step and the password and account in the last, then is sent
     * whole with the reset request.
     */
    private LeUser user = new LeUser();
    private String mobile;
    private String checkcode;
    private String password;
    private String conf_password;
    /**
     * This and inflater are saved in onCreateView so that mHandler, which has no view arguments,
     * can pass them to input_code.
     */
    ViewGroup container;
    LayoutInflater inflater;
    private View v;
    private CountDownTimer cdt;

    public LeMessageHandler messageHandler = null;

    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply to a screen that is gone changes nothing.
            if (getActivity() == null) return;
            switch (msg.what) {
                // Reply to sendGetCheckCodeMsg. Only perrcode 0 advances; 1, 2 and 1000 toast and
                // stay put, and any other code does nothing visible. A resend from the code screen
                // lands here too; that screen is kept, with its input and countdown.
                case LeMessageHandler.GETCHECKCODE:
                    //获取验证码
                    LeMessageHandler.LoginResp checkmsg = getMessageHandler().parseCheckcodeResp(msg);
                    if (checkmsg.perrcode == 0) {
                        Helper.toast(getActivity(), "验证码发送成功!");
                        if (getActivity().findViewById(R.id.fpwd_code) == null)
                            input_code(inflater, container);
                    } else if (checkmsg.perrcode == 1) {
                        Helper.toast(getActivity(), "验证码发送失败!");
                    } else if (checkmsg.perrcode == 2) {
                        Helper.toast(getActivity(), "已经发送，请超时后再试!");
                    } else if (checkmsg.perrcode == 1000) {
                        Helper.toast(getActivity(), "会话超时，请重新登录!");
                    }
                    break;
                case LeMessageHandler.FINDPWD:
                    // Reads the field directly rather than through getMessageHandler; every send
                    // in this class goes through getMessageHandler, so the field is set by the
                    // time a reply exists.
                    LeMessageHandler.LoginResp resetResp = messageHandler.parseResetResp(msg);
                    // The server's message is shown and navigation happens whatever the result
                    // code.
                    Helper.toast(getActivity(), resetResp.perrmsg);
                    Intent intent = new Intent(getActivity(), LeFrameFgActivity.class);
                    intent.putExtra("flg", FragmentId.LOGIN);
                    startActivity(intent);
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
        // Stored before the first step is built, because later steps and the handler reuse them.
        this.inflater = inflater;
        this.container = container;
        lInflater = LayoutInflater.from(getActivity());
        // Only this first screen is returned as the fragment's view; later steps replace the whole
        // activity content with setContentView.
        return input_mobile(inflater, container);
    }

    /**
     * 输入手机号
     */
    private View input_mobile(LayoutInflater inflater, ViewGroup container) {
        // Inflated against the container without attaching (false), because the fragment manager
        // attaches the returned view itself.
        v = inflater.inflate(R.layout.le_activity_findpwd_mobile, container, false);
        ((LeBaseActivity) getActivity()).initHead();
        ((LeBaseActivity) getActivity()).btn_search.setVisibility(View.INVISIBLE);
        ((LeBaseActivity) getActivity()).tv_head.setText("输入电话号码");

        ((LeBaseActivity) getActivity()).btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Back on the first step leaves recovery for LeMainFgActivity.
                Intent intent = new Intent(getActivity(), LeMainFgActivity.class);
                startActivity(intent);
            }
        });

        final EditText mobileEt = (EditText) v.findViewById(R.id.fpwd_mobile);
        final Button next = (Button) v.findViewById(R.id.fpwd_mobile_next);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mobile = mobileEt.getText().toString();
                // A number that fails Helper.validMobile only shows a toast. A valid one is stored
                // on user and sent as a code request with type 2; the reply arrives as 106.
                if (Helper.validMobile(mobile)) {
                    try {
                        user.setMobile(mobile);
                        getMessageHandler().sendGetCheckCodeMsg(mobile, 2);

                    } catch (JSONException e) {
                        // A JSON build failure is only logged: no request goes out and the user
                        // sees nothing.
                        e.printStackTrace();
                    }
                } else {
                    Helper.toast(getActivity(), "请正确填写号码!");
                }

            }
        });
        // Starts disabled; only the watcher below turns it on.
        next.setEnabled(false);
        /** 监听电话号码输入框 **/
        mobileEt.addTextChangedListener(new TextWatcher() {
            // Shared by both callbacks of this watcher: the cursor index before a change, the
            // text length after it.
            int location = 0;//记录光标的位置

            /**
             * 改变前的回调函数，s表示改变前的字符串，
             * start表示要改变的字符串的开始位置，
             * count表示要改变的字符串的长度，
             * after表示改变后字符串的长度
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

                // A cursor at 0 before a change, for example when typing the first digit into an
                // empty field, disables the button.
                location = mobileEt.getSelectionStart();//获取输入框光标的位置
                if (location == 0) {
                    next.setEnabled(false);
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            /**
             * 改变后的回调函数
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Enablement follows the text length, wherever the cursor is: 11 digits enable
                // the button.
                location = mobileEt.length();
                if (location == 11) {
                    next.setEnabled(true);
                } else {
                    next.setEnabled(false);
                }
            }
        });
        return v;
    }

    /**
     * 输入验证码
     */
    private void input_code(final LayoutInflater inflater, final ViewGroup container) {
        // Inflated with lInflater and no parent, then set as the entire activity content, which
        // replaces the fragment's screen.
        view = lInflater.inflate(R.layout.le_activity_findpwd_code, null);
        getActivity().setContentView(view);

        ((LeBaseActivity) getActivity()).initHead();
        ((LeFrameFgActivity) getActivity()).btn_search.setVisibility(View.INVISIBLE);
        ((LeFrameFgActivity) getActivity()).tv_head.setText("输入验证码");

        ((LeFrameFgActivity) getActivity()).btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The frame's header and container come back, holding the phone step.
                getActivity().setContentView(R.layout.le_fragmentactivity_frame);
                ((ViewGroup) getActivity().findViewById(R.id.fragments)).addView(input_mobile(inflater, container));
            }
        });

        final EditText codeEt = (EditText) view.findViewById(R.id.fpwd_code);
        final Button next = (Button) view.findViewById(R.id.fpwd_code_next);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Any non-empty code advances. The six-character rule below only gates whether the
                // button is enabled.
                checkcode = codeEt.getText().toString();
                if (!(checkcode.length() == 0)) {
                    input_psw(inflater, container);
                } else {
                    Helper.toast(getActivity(), "请输入验证码！");
                }
            }
        });
        next.setEnabled(false);
        codeEt.addTextChangedListener(new TextWatcher() {
            int location = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

                location = codeEt.getSelectionStart();
                if (location == 0) {
                    next.setEnabled(false);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                location = codeEt.length();
                // Same length rule as the phone step, here with 6: six characters enable the
                // button.
                if (location == 6) {
                    next.setEnabled(true);
                } else {
                    next.setEnabled(false);
                }

            }

        });

        final TextView t_view1 = (TextView) view.findViewById(R.id.fpwd_count1);
        final TextView t_view2 = (TextView) view.findViewById(R.id.fpwd_count2);
        t_view1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both labels resend to the mobile stored in the first step and restart the
                // countdown.
                try {							//发送验证码
                    getMessageHandler().sendGetCheckCodeMsg(mobile, 2);
                    timer(60 * 1000, t_view1, t_view2);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        t_view2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {							//发送验证码
                    getMessageHandler().sendGetCheckCodeMsg(mobile, 2);
                    timer(60 * 1000, t_view1, t_view2);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Both labels stay unclickable until a countdown finishes.
        t_view1.setClickable(false);
        t_view2.setClickable(false);
        timer(60 * 1000, t_view1, t_view2);

    }

    /**
     * 倒计时，结束后可重新发送验证码
     */
    private void timer(int num, final TextView view1, final TextView view2) {
        // Ticks every 1000 ms for num ms. A running countdown is cancelled first, so only one
        // timer updates the labels.
        if (cdt != null) cdt.cancel();
        cdt = new CountDownTimer(num, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                view1.setClickable(false);
                view2.setClickable(false);
                // Whole seconds left: at 59500 ms the integer division gives 59.
                view1.setText(millisUntilFinished / 1000 + "秒后可");
            }

            @Override
            public void onFinish() {
                // Makes both labels clickable again, which allows another resend.
                view1.setText("点击");
                view1.setClickable(true);
                view2.setClickable(true);
            }
        };
        cdt.start();

    }

    /**
     * 输入新密码
     */
    private void input_psw(final LayoutInflater inflater, final ViewGroup container) {

        // Inflated against the container without attaching, then installed as the activity content
        // like the code step.
        view = inflater.inflate(R.layout.le_activity_findpwd_pwd, container, false);
        getActivity().setContentView(view);
        ((LeFrameFgActivity) getActivity()).initHead();

        ((LeFrameFgActivity) getActivity()).btn_search.setVisibility(View.INVISIBLE);
        ((LeFrameFgActivity) getActivity()).tv_head.setText("输入密码");

        ((LeFrameFgActivity) getActivity()).btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                input_code(inflater, container);
            }
        });


        final EditText pswEt = (EditText) view.findViewById(R.id.fpwd_psw);
        final EditText cpwdEt = (EditText) view.findViewById(R.id.fpwd_cpwd);
        final Button commit = (Button) view.findViewById(R.id.fpwd_commit);//提交
        commit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                password = pswEt.getText().toString();
                conf_password = cpwdEt.getText().toString();
                // Needs at least 6 characters and an exact match: "abc123" entered twice passes,
                // while "abc12" is rejected before the match is checked.
                if (password.length() >= 6) {
                    if (password.equals(conf_password)) {
                        //update password
                        user.setNickname(conf_password);
                        user.setPassword(password);
                        // The account becomes the mobile saved in the first step. It is sent with
                        // the stored checkcode, and the reply comes back as 111.
                        user.setAccount(user.getMobile());
                        try {
                            getMessageHandler().sendFindPwdMsg(user, checkcode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Helper.toast(getActivity(), "两次密码不一致！");
                    }
                } else {
                    Helper.toast(getActivity(), "新密码不能小于6位！");
                }
            }
        });
        // Starts disabled until the watcher below enables it.
        commit.setEnabled(false);
        // Re-evaluated whenever the confirmation field changes, using the length of the
        // password field: 6 or more enables submit.
        cpwdEt.addTextChangedListener(new TextWatcher() {

            int location = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                location = pswEt.getSelectionStart();
                if (location == 0) {
                    commit.setEnabled(false);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                location = pswEt.length();
                if (location >= 6) {
                    commit.setEnabled(true);
                } else {
                    commit.setEnabled(false);
                }
            }

        });

    }

    /**
     * Created on first use and then reused, so every request from this fragment answers to the
     * same mHandler.
     */
    LeMessageHandler getMessageHandler() {
        if (messageHandler == null)
            messageHandler = new LeMessageHandler(mHandler);
        return messageHandler;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cdt != null) cdt.cancel();
    }

}
