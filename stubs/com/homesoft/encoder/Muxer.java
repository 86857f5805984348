// Stand-in for com.homesoft.encoder.Muxer (bitmap2video, not served here). Writes the bitmaps as
// an H.264 video in an MP4 file by handing the encoding on to jcodec (Mp4FrameMuxer): each bitmap
// is centred on a black frame of the configured size (scaled down to fit when larger) and written
// once, lasting framesPerImage frame times (the timing of repeating it, with less encoding).
// jcodec 0.2.5 has no AAC or MP3 encoder and its SequenceEncoder writes video only, so no audio
// track is added (neither the raw resource nor the config's Uri): the video is silent.
package com.homesoft.encoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Muxer {

    private final MuxerConfig mConfig;
    private MuxingCompletionListener mListener;

    public Muxer(Context context, MuxerConfig config) {
        mConfig = config;
    }

    public void setOnMuxingCompletedListener(MuxingCompletionListener listener) {
        mListener = listener;
    }

    /** Runs on the calling thread; the outcome goes to the listener. */
    public void mux(List<Bitmap> images, Integer audioTrack) {
        Mp4FrameMuxer muxer = mConfig.frameMuxer;
        try {
            if (!MediaFormat.MIMETYPE_VIDEO_AVC.equals(mConfig.mimeType))
                throw new IOException("only " + MediaFormat.MIMETYPE_VIDEO_AVC + " can be written: " + mConfig.mimeType);
            if (images.isEmpty())
                throw new IOException("no images to mux");
            Picture picture = Picture.create(mConfig.videoWidth, mConfig.videoHeight, ColorSpace.RGB);
            muxer.start(Math.max(1, mConfig.framesPerImage));
            boolean done = false;
            try {
                for (Bitmap image : images) {
                    toPicture(image, picture);
                    muxer.muxFrame(picture);
                }
                done = true;
            } finally {
                muxer.release(done);
            }
        } catch (Exception e) {
            mConfig.file.delete();
            if (mListener != null)
                mListener.onVideoError(e);
            return;
        }
        if (mListener != null)
            mListener.onVideoSuccessful(mConfig.file);
    }

    /** jcodec's RGB plane: 3 bytes a pixel, each value stored minus 128. */
    private static void toPicture(Bitmap image, Picture picture) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        byte[] rgb = picture.getPlaneData(0);
        Arrays.fill(rgb, (byte) -128);

        int bw = image.getWidth();
        int bh = image.getHeight();
        float scale = Math.min(1f, Math.min(w / (float) bw, h / (float) bh));
        int sw = Math.max(1, Math.round(bw * scale));
        int sh = Math.max(1, Math.round(bh * scale));
        int ox = (w - sw) / 2;
        int oy = (h - sh) / 2;

        int[] src = new int[bw * bh];
        image.getPixels(src, 0, bw, 0, 0, bw, bh);
        for (int y = 0; y < sh; y++) {
            int sy = Math.min(bh - 1, (int) (y / scale));
            int o = ((oy + y) * w + ox) * 3;
            for (int x = 0; x < sw; x++) {
                int c = src[sy * bw + Math.min(bw - 1, (int) (x / scale))];
                int a = c >>> 24;
                rgb[o++] = (byte) (((c >> 16) & 0xff) * a / 255 - 128);
                rgb[o++] = (byte) (((c >> 8) & 0xff) * a / 255 - 128);
                rgb[o++] = (byte) ((c & 0xff) * a / 255 - 128);
            }
        }
    }
}
