package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaFormat;

import org.robolectric.RuntimeEnvironment;

import com.homesoft.encoder.Mp4FrameMuxer;
import com.homesoft.encoder.Muxer;
import com.homesoft.encoder.MuxerConfig;
import com.homesoft.encoder.MuxingCompletionListener;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.Codec;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MuxerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File done;
    private Throwable error;

    private static Bitmap solid(int w, int h, int color) {
        int[] px = new int[w * h];
        Arrays.fill(px, color);
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** RGB of one pixel of a decoded frame. */
    private static int[] rgbAt(Picture frame, int x, int y) {
        Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
        Transform t = ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB);
        t.transform(frame, rgb);
        byte[] d = rgb.getPlaneData(0);
        int o = (y * frame.getWidth() + x) * 3;
        return new int[]{d[o] + 128, d[o + 1] + 128, d[o + 2] + 128};
    }

    @Test
    public void writesH264VideoOfTheBitmaps() throws Exception {
        File out = tmp.newFile("v.mp4");
        MuxerConfig config = new MuxerConfig(out, 160, 96, MediaFormat.MIMETYPE_VIDEO_AVC, 2, 10f, 1500000,
                new Mp4FrameMuxer(out.getAbsolutePath(), 1.1f), 10, null);
        Muxer muxer = new Muxer(RuntimeEnvironment.getApplication(), config);
        muxer.setOnMuxingCompletedListener(new MuxingCompletionListener() {
            @Override
            public void onVideoSuccessful(File file) {
                done = file;
            }

            @Override
            public void onVideoError(Throwable e) {
                error = e;
            }
        });
        muxer.mux(Arrays.asList(solid(160, 96, 0xffff0000), solid(80, 96, 0xff0000ff)), null);

        assertNull(error);
        assertEquals(out, done);
        assertTrue(out.length() > 0);

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(out));
        assertEquals(Codec.H264, grab.getVideoTrack().getMeta().getCodec());
        // each image lasts 2 frame times at 1.1 frames a second
        assertEquals(2, grab.getVideoTrack().getMeta().getTotalFrames());
        assertEquals(4 / 1.1, grab.getVideoTrack().getMeta().getTotalDuration(), 0.01);
        Picture first = grab.getNativeFrame();
        assertNotNull(first);
        int[] red = rgbAt(first, 80, 48);
        assertTrue(Arrays.toString(red), red[0] > 200 && red[1] < 60 && red[2] < 60);
        Picture third = grab.getNativeFrame();
        int[] blue = rgbAt(third, 80, 48);
        assertTrue(Arrays.toString(blue), blue[2] > 200 && blue[0] < 60 && blue[1] < 60);
        // the narrower image is centred on black
        int[] side = rgbAt(third, 5, 48);
        assertTrue(Arrays.toString(side), side[0] < 40 && side[1] < 40 && side[2] < 40);
    }

    @Test
    public void reportsErrorForOtherCodecs() throws Exception {
        File out = tmp.newFile("v.mp4");
        MuxerConfig config = new MuxerConfig(out, 160, 96, "video/hevc", 1, 10f, 1500000,
                new Mp4FrameMuxer(out.getAbsolutePath(), 10f), 10, null);
        Muxer muxer = new Muxer(RuntimeEnvironment.getApplication(), config);
        muxer.setOnMuxingCompletedListener(new MuxingCompletionListener() {
            @Override
            public void onVideoSuccessful(File file) {
                done = file;
            }

            @Override
            public void onVideoError(Throwable e) {
                error = e;
            }
        });
        muxer.mux(Arrays.asList(solid(16, 16, 0xffff0000)), 5);
        assertNull(done);
        assertNotNull(error);
    }
}
