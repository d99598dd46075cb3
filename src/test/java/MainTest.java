import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each command through Main.main as a user does, in a temporary folder set as user.dir.
 */
public class MainTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    File dir;
    String userDir;
    PrintStream out;

    @Before
    public void setUp() {
        dir = folder.getRoot();
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.getPath());
        out = System.out;
    }

    @After
    public void tearDown() {
        System.setOut(out);
        System.setProperty("user.dir", userDir);
    }

    String run(String... args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void helpAndUnknownCommand() throws Exception {
        assertTrue(run("help").contains("清理贴图色块，如果你是使用blockbench创建的模型"));
        assertEquals("未知的命令", run("nothing").trim());
    }

    @Test
    public void cleanTextureErasesTemplateColoursOnly() throws Exception {
        // No alpha channel in the source: the cleared pixels must still come out transparent.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        int[] colours = {0xF48686, 0xFFA7A4, 0x123456, 0xF48687, 0xFFFFFF, 0x000000};
        for (int i = 0; i < colours.length; i++) {
            image.setRGB(i % 3, i / 3, colours[i]);
        }
        ImageIO.write(image, "png", new File(dir, "texture.png"));

        assertTrue(run("clean_texture").contains("清除像素数：2"));

        BufferedImage cleaned = ImageIO.read(new File(dir, "output/texture.png"));
        assertEquals(0, cleaned.getRGB(0, 0));
        assertEquals(0, cleaned.getRGB(1, 0));
        for (int i = 2; i < colours.length; i++) {
            assertEquals(0xFF000000 | colours[i], cleaned.getRGB(i % 3, i / 3));
        }
    }

    @Test
    public void cleanTextureKeepsTemplateColourThatIsNotOpaque() throws Exception {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0x80F48686);
        ImageIO.write(image, "png", new File(dir, "texture.png"));
        run("clean_texture");
        assertEquals(0x80F48686, ImageIO.read(new File(dir, "output/texture.png")).getRGB(0, 0));
    }

    @Test
    public void cleanTextureWithoutTexture() throws Exception {
        assertTrue(run("clean_texture").contains("未找到"));
        assertFalse(new File(dir, "output/texture.png").exists());
    }
}
