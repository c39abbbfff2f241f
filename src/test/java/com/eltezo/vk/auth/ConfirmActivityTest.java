/*
 * Checks that ConfirmActivity picks its prompt from the boolean "sms" extra and returns the
 * entered code. A click on the button should finish the activity with result code 3 and the text
 * under "code".
 */
package com.eltezo.vk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.banana.brain.R;
import com.eltezo.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConfirmActivityTest {

    private static ConfirmActivity start(Intent intent) {
        return Robolectric.buildActivity(ConfirmActivity.class, intent).setup().get();
    }

    private static String message(ConfirmActivity activity) {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void smsConfirmationReturnsTheCode() {
        ConfirmActivity activity = start(new Intent().putExtra("sms", true));
        assertTrue(message(activity).contains("смс"));
        // Also pins the application theme to Consts.DefaultStyle.
        assertEquals(Consts.DefaultStyle, activity.getApplicationInfo().theme);

        ((EditText) activity.findViewById(R.id.code)).setText("123456");
        activity.findViewById(R.id.button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(3, shadow.getResultCode());
        assertEquals("123456", shadow.getResultIntent().getStringExtra("code"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutSmsExtraAsksForTheAuthenticatorCode() {
        // An empty bundle means no "sms" extra, which must select the other prompt.
        assertTrue(message(start(new Intent().putExtras(new Bundle()))).contains("приложения"));
    }
}
