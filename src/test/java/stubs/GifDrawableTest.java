package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GifDrawableTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes frames with the host's own GIF writer, so the decoder is checked against another. */
    private File writeGif(boolean interlaced, BufferedImage... frames) throws IOException {
        File f = tmp.newFile("a.gif");
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            w.setOutput(out);
            w.prepareWriteSequence(null);
            for (BufferedImage img : frames) {
                IIOMetadata meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
                String fmt = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(fmt);
                IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
                gce.setAttribute("disposalMethod", "none");
                gce.setAttribute("userInputFlag", "FALSE");
                gce.setAttribute("transparentColorFlag", "FALSE");
                gce.setAttribute("delayTime", "20");
                gce.setAttribute("transparentColorIndex", "0");
                root.appendChild(gce);
                IIOMetadataNode desc = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                if (desc != null)
                    desc.setAttribute("interlaceFlag", interlaced ? "TRUE" : "FALSE");
                meta.setFromTree(fmt, root);
                w.writeToSequence(new IIOImage(img, null, meta), null);
            }
            w.endWriteSequence();
        }
        return f;
    }

    private static BufferedImage image(int w, int h, int seed) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] colors = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x000000, 0xffffff};
        java.util.Random rnd = new java.util.Random(seed);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, colors[(x / 3 + y / 2 + seed + (rnd.nextInt(4) == 0 ? rnd.nextInt(6) : 0)) % colors.length]);
        return img;
    }

    /** The frame as the host's GIF reader reads it back. */
    private static BufferedImage hostFrame(File gif, int index) throws IOException {
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            r.setInput(in);
            return r.read(index);
        }
    }

    private static void assertFrame(BufferedImage expected, int[] actual) {
        int w = expected.getWidth();
        for (int y = 0; y < expected.getHeight(); y++)
            for (int x = 0; x < w; x++)
                assertEquals("pixel " + x + "," + y, expected.getRGB(x, y) | 0xff000000, actual[y * w + x]);
    }

    private static int[] pixels(GifDrawable d) throws Exception {
        java.lang.reflect.Field f = GifDrawable.class.getDeclaredField("mBitmap");
        f.setAccessible(true);
        Bitmap b = (Bitmap) f.get(d);
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    @Test
    public void decodesFramesInTurn() throws Exception {
        BufferedImage a = image(37, 23, 0), b = image(37, 23, 1);
        File gif = writeGif(false, a, b);
        a = hostFrame(gif, 0);
        b = hostFrame(gif, 1);
        GifDrawable d = new GifDrawable(gif);
        assertEquals(37, d.getIntrinsicWidth());
        assertEquals(23, d.getIntrinsicHeight());
        assertFrame(a, pixels(d));
        d.run();
        assertFrame(b, pixels(d));
        d.run();
        assertFrame(a, pixels(d));
        d.setBounds(0, 0, 37, 23);
        d.draw(new Canvas(Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void decodesInterlacedAndLargeImages() throws Exception {
        File gif = writeGif(true, image(301, 211, 2));
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            r.setInput(in);
            IIOMetadataNode root = (IIOMetadataNode) r.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
            assertEquals("TRUE", ((IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0)).getAttribute("interlaceFlag"));
        }
        assertFrame(hostFrame(gif, 0), pixels(new GifDrawable(gif)));
    }

    @Test
    public void notAGifFailsWithIOException() throws Exception {
        File f = tmp.newFile("b.gif");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("\u0089PNG not a gif at all".getBytes("ISO-8859-1"));
        }
        try {
            new GifDrawable(f);
            fail();
        } catch (IOException expected) {
        }
    }
}
