package com.eltezo.vk;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * Test stand-in for a device that grants the app legacy external storage (target below 29): there
 * setDestinationInExternalPublicDir takes any folder under the external storage root. Robolectric's
 * own request shadow accepts only the standard directories on SDK 29 and later.
 */
@Implements(DownloadManager.Request.class)
public class ShadowLegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
    /**
     * The real request is returned so that calls on the builder chain as on the platform.
     */
    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        // The type is taken as a folder relative to the external storage root and is created if
        // missing, as a legacy device would do.
        File dir = new File(Environment.getExternalStorageDirectory(), dirType);
        dir.mkdirs();
        setDestinationFromBase(dir, subPath);
        return request;
    }
}
