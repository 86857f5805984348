// Stand-in for com.homesoft.encoder.MuxerConfig (bitmap2video, not served here): what the Muxer
// stand-in writes. jcodec's encoder takes no frame-rate hint, bit rate or key-frame interval, so
// framesPerSecond, bitrate and iFrameInterval are not used; the audio Uri is not used either (see
// Muxer).
package com.homesoft.encoder;

import android.net.Uri;

import java.io.File;

public class MuxerConfig {

    final File file;
    final int videoWidth;
    final int videoHeight;
    final String mimeType;
    final int framesPerImage;
    final Mp4FrameMuxer frameMuxer;

    public MuxerConfig(File file, int videoWidth, int videoHeight, String mimeType, int framesPerImage,
                       float framesPerSecond, int bitrate, Mp4FrameMuxer frameMuxer, int iFrameInterval,
                       Uri audioTrackUri) {
        this.file = file;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.mimeType = mimeType;
        this.framesPerImage = framesPerImage;
        this.frameMuxer = frameMuxer;
    }
}
