// Stand-in for the Facebook Android SDK 3.x login button; not the real SDK.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

/**
 * Signs in on click: opens a new active session, which tells the callbacks of the resumed
 * UiLifecycleHelpers.
 */
public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0)
            setText("Log in with Facebook");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Session.openActiveSession(getContext());
            }
        });
    }
}
