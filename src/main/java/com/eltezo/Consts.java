/*
 * Holds app-wide constants: the privacy policy link, analytics and VK application ids, and the
 * default theme style resource.
 */
package com.eltezo;

import com.banana.brain.R;

public class Consts {
    public final static String PrivacyPolicyUrl = "https://privacy.example/privacypolicy.htm";

    public final static String  FlurryID = "YOUR_FLURRY_API_KEY";
    // VK application id
    public final static int VkID = 0;
    public final static int DefaultStyle = R.style.AppTheme6;
}
