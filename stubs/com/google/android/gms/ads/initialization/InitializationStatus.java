// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads
// SDK, not served here). No adapter is ever initialized, so it carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
