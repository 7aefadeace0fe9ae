/*
 * Entry screen with register and login buttons that open RegisterOne and Login. On every resume it
 * checks the "userinfo" preferences and finishes itself once a non-empty uid is stored, so coming
 * back after a successful login closes it. It also tells the push agent the app started, reports
 * analytics sessions in onResume and onPause, and uses fade transitions on entry and exit.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mp.zaipang.user.Login;
import com.mp.zaipang.user.RegisterOne;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class Welcome extends Activity {
    private TextView welcome_register, welcome_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // This has to run right after setContentView so the fade applies to this screen's entry.
        overridePendingTransition(R.anim.alpha_none_have, R.anim.alpha_have_have);
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        initAttr();
    }

    private void initAttr() {
        welcome_register = (TextView) findViewById(R.id.welcome_register);
        welcome_login = (TextView) findViewById(R.id.welcome_login);
        welcome_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Welcome.this, RegisterOne.class));
            }
        });
        welcome_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Welcome.this, Login.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade is set after super.onBackPressed so it replaces the default exit animation.
        overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
        // The check runs in onResume, so it fires on first display and again when returning from
        // Login or RegisterOne. A missing uid reads as "" and keeps the screen open.
        if (!sp.getString("uid", "").equals("")) {
            finish();
            overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with MobclickAgent.onResume so each visit is reported as one session.
        MobclickAgent.onPause(this);
    }
}
