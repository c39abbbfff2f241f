/*
 * Shows a captcha image loaded from a URL and returns the typed answer, together with the captcha
 * sid, to the calling activity.
 */
package com.eltezo.vk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.banana.brain.R;
import com.koushikdutta.ion.Ion;

public class CaptchaActivity extends Activity {
    private ImageView captcha;
    private Button button;
    private EditText code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captcha);
        captcha = findViewById(R.id.captcha);
        code = findViewById(R.id.code);
        button = findViewById(R.id.button);

        // Expects the "sid" and "url" extras; sid is final so that the click listener can capture
        // it.
        Bundle b = getIntent().getExtras();
        final String sid = b.getString("sid");
        String captchaUrl = b.getString("url");

        // Ion loads the image asynchronously into the view, showing the placeholder while it loads
        // and the error drawable if loading fails.
        Ion.with(captcha)
                .fitCenter()
                .error(R.drawable.error)
                .placeholder(R.drawable.avatar_placeholder)
                .load(captchaUrl);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("key", code.getText().toString());
                data.putExtra("sid", sid);
                // Result code 4 with "key" and "sid" is what the caller matches. Leaving with back
                // instead keeps the default cancelled result.
                setResult(4, data);
                finish();
            }
        });

    }
}
