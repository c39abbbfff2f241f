/*
 * Asks for a confirmation code, worded either for an SMS code or for a two-factor generator app,
 * and returns it to the caller.
 */
package com.eltezo.vk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.banana.brain.R;

public class ConfirmActivity extends Activity {
    private TextView message;
    private EditText code;
    private Button button;
    /**
     * Asks the user to confirm the account with the code sent by SMS.
     */
    private static final String smsMessage = "Пожалуйста подтвердите ваш аккаунт. Мы отправили на ваш номер смс с кодом. Ввведите его здесь:";
    /**
     * Says two-factor authentication is on and asks for the code from the generator app.
     */
    private static final String appMessage = "У вас включена двухфакторная аутентификация. Пожалуйста введите код из приложения для генерации кодов:";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_confirm);
        message = findViewById(R.id.message);
        code = findViewById(R.id.code);
        button = findViewById(R.id.button);

        Bundle bundle = getIntent().getExtras();
        // When the "sms" extra is absent, it defaults to false, so the generator-app message is
        // shown.
        boolean smsConfirm = bundle.getBoolean("sms", false);

        if (smsConfirm) {
            message.setText(smsMessage);
        } else {
            message.setText(appMessage);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("code", code.getText().toString());
                // Result code 3 with a "code" extra lets the caller tell this result apart from
                // the captcha's result code 4.
                setResult(3, data);
                finish();
            }
        });
    }
}
