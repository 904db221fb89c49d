/*
 * Stand-in for the Auth0 Lock sign-in screen: a name field, a "Sign in" button and a "Close"
 * button, built in code. Signing in with a non-empty name hands Lock's callback credentials whose
 * access token is "local-auth:" + URLEncoder.encode(name, "UTF-8") (user id "auth0|" + name) and
 * closes the screen; leaving it any other way (Close, back) calls onCanceled. Answers run on the main
 * thread.
 */
package com.auth0.android.lock;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.auth0.android.result.Credentials;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LockActivity extends Activity {
    private EditText nameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        nameField = new EditText(this);
        nameField.setHint("Name");
        nameField.setSingleLine(true);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        layout.addView(nameField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        layout.addView(signIn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        layout.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    private void signIn() {
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            nameField.setError("Enter a name");
            return;
        }
        String token;
        try {
            token = "local-auth:" + URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        AuthenticationCallback authCallback = Lock.callback;
        Lock.callback = null;
        if (authCallback != null) {
            authCallback.onAuthentication(new Credentials(token));
        }
        finish();
    }

    /** Back always leaves the screen (on a task root the system would only move the task back). */
    @Override
    public void onBackPressed() {
        finish();
    }

    /** Every way out that is not a sign-in is a cancel. */
    @Override
    public void finish() {
        AuthenticationCallback authCallback = Lock.callback;
        Lock.callback = null;
        if (authCallback != null) {
            authCallback.onCanceled();
        }
        super.finish();
    }
}
