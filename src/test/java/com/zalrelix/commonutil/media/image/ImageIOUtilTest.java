/*
 * Round-trips images through ImageIOUtil. A transparent PNG is read back scaled, cropped to a
 * square and written as JPEG with its transparency flattened. A file rewritten with a smaller
 * image must then hold exactly the new bytes. TemporaryFolder gives each test a folder that JUnit
 * deletes afterwards.
 */
package com.zalrelix.commonutil.media.image;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageIOUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pngScalesCropsAndWritesAsJpeg() throws Exception {
        // 200x100 with alpha: red left half, transparent right half
        final BufferedImage src = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = src.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 100, 100);
        g.dispose();
        final byte[] png = ImageIOUtil.write(src, ImageFormat.PNG);

        // The result, 100x50, keeps the 2:1 ratio with its shorter side at 50, so the 50x50 box is
        // covered rather than fitted inside.
        final BufferedImage read = ImageIOUtil.readScaledSingle(png, 50, 50, true);
        assertEquals(100, read.getWidth());
        assertEquals(50, read.getHeight());

        // The crop keeps the centre, so the edge between red and transparent falls inside the
        // 40-pixel width, with x 5 on the red side and x 35 on the other.
        final BufferedImage cropped = ImageScaleCropUtil.scaleCropSingle(read, new ImageParamScale(40, 40));
        assertEquals(40, cropped.getWidth());
        assertEquals(40, cropped.getHeight());

        final byte[] jpeg = ImageIOUtil.write(cropped, ImageFormat.JPEG);
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        final BufferedImage back = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(40, back.getWidth());
        // left of the centre stays red, the transparent part is flattened on white
        final Color left = new Color(back.getRGB(5, 20));
        final Color right = new Color(back.getRGB(35, 20));
        assertTrue(left.toString(), left.getRed() > 200 && left.getGreen() < 60);
        // JPEG has no alpha, so the transparent half must come out near white; the thresholds
        // allow for compression error.
        assertTrue(right.toString(), right.getRed() > 200 && right.getGreen() > 200 && right.getBlue() > 200);
        try {
            // Three arbitrary bytes are no image, which must raise IOException.
            ImageIOUtil.readScaledSingle(new byte[] {1, 2, 3}, 10, 10, true);
            fail("garbage read as an image");
        } catch (IOException expected) {
        }
    }

    @Test
    public void smallerImageReplacesAFileWhole() throws Exception {
        final File file = tmp.newFile("picture.png");
        final BufferedImage noise = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 100 * 100; i++)
            noise.setRGB(i % 100, i / 100, i * 7919);
        ImageIOUtil.write(noise, file, ImageFormat.PNG);
        final BufferedImage small = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        ImageIOUtil.write(small, file, ImageFormat.PNG);
        // The file must equal the small image's bytes exactly; bytes left over from the larger
        // file would fail this.
        assertArrayEquals(ImageIOUtil.write(small, ImageFormat.PNG), Files.readAllBytes(file.toPath()));
    }
}
