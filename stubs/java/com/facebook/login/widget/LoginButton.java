// Stand-in for the Facebook SDK's LoginButton: a click starts the Facebook sign-in for a result on its activity.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private final ArrayList<String> permissions = new ArrayList<>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each click starts the sign-in in this stub, even when someone is already signed in; the
        // Facebook SDK's button offers log-out in that case.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = getContext();
                while (!(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
                Intent i = new Intent(LoginManager.ACTION_LOGIN);
                i.putStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS, permissions);
                ((Activity) c).startActivityForResult(i, LoginManager.REQUEST_CODE);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        this.permissions.clear();
        this.permissions.addAll(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LoginManager.REQUEST_CODE, callback);
    }
}
