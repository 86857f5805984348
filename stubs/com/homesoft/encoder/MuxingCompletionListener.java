// Stand-in for com.homesoft.encoder.MuxingCompletionListener (bitmap2video, not served here).
package com.homesoft.encoder;

import java.io.File;

public interface MuxingCompletionListener {

    void onVideoSuccessful(File file);

    void onVideoError(Throwable error);
}
