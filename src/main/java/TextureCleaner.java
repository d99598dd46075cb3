import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/**
 * Erases the pixels of texture.png in the working directory that still hold the colours of
 * Blockbench's default texture template, then writes the result to output/texture.png, where
 * FaceCuller reads it.
 */
public class TextureCleaner {
    /**
     * The template draws each face as a 1-pixel border in the first colour of its pair and fills
     * the inside with the second: up, down, east, north, west, south.
     */
    static int[] templateColors = {
            0xB4D4E1,0xECF8FD,
            0x536174,0x6E788C,
            0x43E88D,0x7BFFA3,
            0x5BBCF4,0x7BD4FF,
            0xF48686,0xFFA7A4,
            0xF8DD72,0xFFF899
    };

    // True for a fully opaque pixel in one of the template colours
    static boolean isTemplateColor(int pixel)
    {
        if((pixel>>>24)!=0xFF)
        {
            return false;
        }
        for(int color : templateColors)
        {
            if((pixel&0xFFFFFF)==color)
            {
                return true;
            }
        }
        return false;
    }

    public static void start() {
        BufferedImage source = null;
        try {
            source = ImageIO.read(new File(System.getProperty("user.dir"),"texture.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // ImageIO.read returns null for a file it can't decode.
        if(source == null)
        {
            System.out.println("未找到 当前目录下 texture.png 的纹理图片");
            return;
        }

        // Always ARGB, so that a source without an alpha channel can still hold transparent pixels.
        BufferedImage texture = new BufferedImage(source.getWidth(),source.getHeight(),BufferedImage.TYPE_INT_ARGB);
        int cleared = 0;
        for(int i = 0;i<source.getWidth();i++)
        {
            for(int j = 0;j<source.getHeight();j++)
            {
                int pixel = source.getRGB(i,j);
                if(isTemplateColor(pixel))
                {
                    pixel = 0;
                    cleared++;
                }
                texture.setRGB(i,j,pixel);
            }
        }
        System.out.println("清除像素数："+cleared);

        Path folder = Paths.get(System.getProperty("user.dir"),"output");
        Path output = folder.resolve("texture.png");
        try {
            Files.createDirectories(folder);
            ImageIO.write(texture,"png",output.toFile());
            System.out.println("已写入："+output);
        } catch (IOException e) {
            System.out.println("写入失败");
            e.printStackTrace();
        }
    }
}
