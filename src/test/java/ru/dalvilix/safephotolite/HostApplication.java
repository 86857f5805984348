package ru.dalvilix.safephotolite;

import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part of a start, named in robolectric.properties: a device creates the manifest's
 * content providers before Application.onCreate, Robolectric only on first use. Creating
 * ActivationContentProvider first lets MyApplication's main-process set-up run as on a device.
 */
public class HostApplication extends MyApplication {
    @Override
    public void onCreate() {
        ShadowContentResolver.getProvider(Uri.parse("content://" + getPackageName() + ".activation"));
        super.onCreate();
    }
}
