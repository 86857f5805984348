// Stand-in for com.homesoft.encoder.Mp4FrameMuxer (bitmap2video, not served here): the MP4 file
// and the frame rate the frames are written at, handed on to jcodec's SequenceEncoder (H.264).
package com.homesoft.encoder;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;

public class Mp4FrameMuxer {

    private final String mPath;
    private final float mFramesPerSecond;
    private FileChannelWrapper mChannel;
    private SequenceEncoder mEncoder;

    public Mp4FrameMuxer(String path, float framesPerSecond) {
        mPath = path;
        mFramesPerSecond = framesPerSecond;
    }

    /** Each frame written lasts framesPerFrame frame times. */
    void start(int framesPerFrame) throws IOException {
        if (!(mFramesPerSecond > 0))
            throw new IOException("frame rate must be positive: " + mFramesPerSecond);
        // the rate as a fraction in thousandths, e.g. 1.1 -> 11/10
        int num = Math.round(mFramesPerSecond * 1000);
        int den = 1000 * framesPerFrame;
        int a = num, b = den;
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        mChannel = NIOUtils.writableChannel(new File(mPath));
        mEncoder = new SequenceEncoder(mChannel, Rational.R(num / a, den / a), Format.MOV, Codec.H264, null);
    }

    /** picture: RGB, as jcodec's SequenceEncoder takes it */
    void muxFrame(Picture picture) throws IOException {
        mEncoder.encodeNativeFrame(picture);
    }

    void release(boolean finish) throws IOException {
        try {
            if (finish && mEncoder != null)
                mEncoder.finish();
        } finally {
            mEncoder = null;
            if (mChannel != null)
                mChannel.close();
            mChannel = null;
        }
    }
}
