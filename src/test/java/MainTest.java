/*
 * Each test points user.dir at a fresh temporary folder, writes its input files there, runs one
 * command and checks the captured console text and the files the command wrote. setUp saves the
 * real user.dir and System.out before replacing user.dir, and tearDown puts both back, so tests
 * cannot leak state into one another. The clean_texture tests check which pixels TextureCleaner
 * erases, and the cull_invisible tests check that faces are dropped from model.json and that
 * missing or unreadable inputs are reported.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so output files from
     * one test never reach the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    File dir;
    String userDir;
    PrintStream out;

    // A bone with a Chinese name whose cube has a transparent north face, a painted south face and a
    // painted down face with Blockbench's negative uv_size, and a bone whose only cube is all transparent.
    static final String MODEL = "{\"format_version\":\"1.12.0\",\"minecraft:geometry\":[{"
            + "\"description\":{\"identifier\":\"geometry.test\",\"texture_width\":16,\"texture_height\":16},\"bones\":["
            + "{\"name\":\"头\",\"cubes\":[{\"origin\":[0,0,0],\"size\":[2,2,2],\"uv\":{"
            + "\"north\":{\"uv\":[0,0],\"uv_size\":[2,2]},"
            + "\"south\":{\"uv\":[4,0],\"uv_size\":[2,2]},"
            + "\"down\":{\"uv\":[8,2],\"uv_size\":[2,-2]}}}]},"
            + "{\"name\":\"emptied\",\"cubes\":[{\"origin\":[0,0,0],\"size\":[2,2,2],\"uv\":{"
            + "\"north\":{\"uv\":[12,12],\"uv_size\":[2,2]}}}]}]}]}";

    @Before
    public void setUp() {
        dir = folder.getRoot();
        userDir = System.getProperty("user.dir");
        // TextureCleaner reads texture.png and writes output/ relative to this property, so every
        // file a command touches stays inside the temporary folder.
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
        // The stream is encoded as UTF-8 and decoded as UTF-8 below, so the Chinese messages
        // compare intact; the finally block restores stdout even if main throws.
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
        // Index i is placed at (i % 3, i / 3). The north border 0xF48686 at (0,0) and the north
        // fill 0xFFA7A4 at (1,0) match template colours. 0xF48687 differs from the border by one
        // blue step, so exactly two pixels are cleared.
        int[] colours = {0xF48686, 0xFFA7A4, 0x123456, 0xF48687, 0xFFFFFF, 0x000000};
        for (int i = 0; i < colours.length; i++) {
            image.setRGB(i % 3, i / 3, colours[i]);
        }
        ImageIO.write(image, "png", new File(dir, "texture.png"));

        assertTrue(run("clean_texture").contains("清除像素数：2"));

        BufferedImage cleaned = ImageIO.read(new File(dir, "output/texture.png"));
        // A cleared pixel is written as 0, which is transparent black, even though the RGB source
        // had no alpha channel.
        assertEquals(0, cleaned.getRGB(0, 0));
        assertEquals(0, cleaned.getRGB(1, 0));
        for (int i = 2; i < colours.length; i++) {
            // Kept pixels come back with alpha 0xFF because getRGB reports every pixel of an RGB
            // image as opaque.
            assertEquals(0xFF000000 | colours[i], cleaned.getRGB(i % 3, i / 3));
        }
    }

    @Test
    public void cleanTextureKeepsTemplateColourThatIsNotOpaque() throws Exception {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // An alpha of 0x80 fails the opacity check in isTemplateColor, so this pixel is copied
        // unchanged despite its template RGB.
        image.setRGB(0, 0, 0x80F48686);
        ImageIO.write(image, "png", new File(dir, "texture.png"));
        run("clean_texture");
        assertEquals(0x80F48686, ImageIO.read(new File(dir, "output/texture.png")).getRGB(0, 0));
    }

    @Test
    public void cleanTextureWithoutTexture() throws Exception {
        assertTrue(run("clean_texture").contains("未找到"));
        // start returns before it creates the output folder, so nothing is written.
        assertFalse(new File(dir, "output/texture.png").exists());
    }

    @Test
    public void cullInvisibleDropsTransparentFacesAndCubes() throws Exception {
        BufferedImage texture = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // This pixel lies inside the south face rectangle, uv [4,0] with size 2. The down pixel
        // lies in columns 8 to 9 of the down face, whose uv_size height is -2.
        texture.setRGB(5, 1, 0xFF00FF00); // south
        texture.setRGB(9, 1, 0xFF0000FF); // down
        new File(dir, "output").mkdir();
        ImageIO.write(texture, "png", new File(dir, "output/texture.png"));
        Files.write(new File(dir, "model.json").toPath(), MODEL.getBytes(StandardCharsets.UTF_8));

        assertTrue(run("cull_invisible").contains("已写入"));

        String written = new String(Files.readAllBytes(new File(dir, "output/model.json").toPath()), StandardCharsets.UTF_8);
        JsonObject geometry = JsonParser.parseString(written).getAsJsonObject()
                .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        JsonObject kept = geometry.getAsJsonArray("bones").get(0).getAsJsonObject();
        JsonObject uv = kept.getAsJsonArray("cubes").get(0).getAsJsonObject().getAsJsonObject("uv");
        // North had no opaque pixel and is dropped, and the remaining keys keep their order from
        // the source.
        assertEquals("[south, down]", uv.keySet().toString());
        assertEquals("头", kept.get("name").getAsString());
        // The second bone's only cube covered a fully transparent area, so its cubes key is
        // removed.
        assertFalse(geometry.getAsJsonArray("bones").get(1).getAsJsonObject().has("cubes"));
    }

    @Test
    public void cullInvisibleWithoutModelOrTexture() throws Exception {
        new File(dir, "output").mkdir();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "output/texture.png"));
        assertTrue(run("cull_invisible").contains("当前目录下 model.json 读取失败"));

        new File(dir, "output/texture.png").delete();
        Files.write(new File(dir, "model.json").toPath(), MODEL.getBytes(StandardCharsets.UTF_8));
        // The texture is checked first when it is missing and again when it is not a valid PNG;
        // neither case may produce output/model.json.
        assertTrue(run("cull_invisible").contains("未找到"));
        Files.write(new File(dir, "output/texture.png").toPath(), "not a png".getBytes(StandardCharsets.UTF_8));
        assertTrue(run("cull_invisible").contains("未找到"));
        assertFalse(new File(dir, "output/model.json").exists());
    }
}
