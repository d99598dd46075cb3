/*
 * Removes cube faces from a Bedrock geometry model when the face's texture area holds no non-zero
 * pixel, then drops emptied cubes and cube lists. start loads output/texture.png and model.json
 * from the working directory into static fields, then calls cullFaces. cullFaces walks every bone
 * and cube and hands each cube's per-face uv object to cullFace. cullFace tests each of the six
 * face keys through getUV and isFullyTransparent and removes the ones that pass. Face counts are
 * printed, and the trimmed model is written pretty-printed as UTF-8 to output/model.json.
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class FaceCuller {
    /**
     * The image, the source text and the scale are shared through these static fields, so start
     * must fill texture and jsonStr before cullFaces sets texScale for isFullyTransparent to use.
     */
    static BufferedImage texture;
    static File json;
    static String jsonStr;
    static BufferedReader reader;
    static Gson JSON = new Gson();
    static int formatTexWidth;
    static int formatTexHeight;
    /**
     * Pixels per model UV unit, taken from the image width alone and applied to the vertical axis
     * too, e.g. a 128-pixel image for a declared width of 64 gives 2.
     */
    static float texScale;
    /**
     * Running counts that nothing resets, so repeated calls in one run keep adding to them.
     */
    static int total;
    static int culled;

    /**
     * Requires texture and jsonStr to be set first. start sets both, and returns before calling
     * this when output/texture.png is missing or can't be decoded.
     */
    static void cullFaces()
    {
        JsonObject jsonObject = JSON.fromJson(jsonStr,JsonObject.class);
        // Only the first geometry entry is read; its description supplies the declared texture
        // size.
        JsonObject description = jsonObject.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonObject("description");
        formatTexWidth = description.get("texture_width").getAsInt();
        formatTexHeight = description.get("texture_height").getAsInt();
        int width = texture.getWidth();
        int height = texture.getHeight();
        texScale = width / (float) formatTexWidth;
        JsonArray bones = jsonObject.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");

        for(JsonElement bone : bones)
        {
            JsonObject boneObject = bone.getAsJsonObject();
            if (boneObject.has("cubes")) {
                JsonArray cubes = boneObject.getAsJsonArray("cubes");
                // Every cube is counted as six faces, whether or not its uv object lists all six.
                total += cubes.size() * 6;

                // Cubes are collected and removed after the loop so the array is not changed while
                // it is being iterated.
                List<JsonElement> cubesToRemove = new ArrayList<>();

                for (JsonElement cube : cubes) {
                    JsonObject cubeObject = cube.getAsJsonObject();
                    // Each cube must have a per-face uv object here; cullFace removes faces from
                    // it in place, so an empty object afterwards means every face of the cube was
                    // transparent.
                    cullFace(cubeObject.getAsJsonObject("uv"));
                    if (cubeObject.getAsJsonObject("uv").entrySet().isEmpty()) {
                        cubesToRemove.add(cube);
                    }
                }

                for (JsonElement cube : cubesToRemove) {
                    cubes.remove(cube);
                }

                // A bone whose every cube was removed loses its cubes key entirely rather than
                // keeping an empty array.
                if (cubes.size() == 0) {
                    boneObject.remove("cubes");
                }
            }
        }

        // When no bone has cubes, total is 0 and the ratio prints as NaN.
        System.out.println("模型总面数："+total+"剔除面数："+culled+"优化率："+(culled/(float)total));

        String folderPath = System.getProperty("user.dir")+File.separator+"output";
        Path folder = Paths.get(folderPath);
        try {
            // A failure to create the folder is ignored; the writer below then fails to open the
            // file and reports it.
            Files.createDirectories(folder);
        } catch (IOException e) {
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // Output goes to output/model.json, apart from the model.json read from the working
        // directory, so the input file is left unchanged.
        try (OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(folder.resolve("model.json").toFile()),StandardCharsets.UTF_8)) {
            gson.toJson(jsonObject, fileWriter);
            System.out.println("已写入："+folder.resolve("model.json"));
        } catch (IOException e) {
            System.out.println("写入失败");
            e.printStackTrace();
        }
    }

    /**
     * Each of the six faces is checked independently; a missing face key is skipped, and a face
     * whose region is fully transparent is removed from uv.
     */
    static void cullFace(JsonObject uv)
    {
        if (uv.has("north")) {
            JsonObject north = uv.getAsJsonObject("north");
            float[] uvParams = getUV(north);
            if(isFullyTransparent(uvParams[0],uvParams[1],uvParams[2],uvParams[3]))
            {
                uv.remove("north");
            }
        }
        if (uv.has("east")) {
            JsonObject east = uv.getAsJsonObject("east");
            float[] uvParams = getUV(east);
            if(isFullyTransparent(uvParams[0],uvParams[1],uvParams[2],uvParams[3]))
            {
                uv.remove("east");
            }
        }
        if (uv.has("south")) {
            JsonObject south = uv.getAsJsonObject("south");
            float[] uvParams = getUV(south);
            if(isFullyTransparent(uvParams[0],uvParams[1],uvParams[2],uvParams[3]))
            {
                uv.remove("south");
            }
        }
        if (uv.has("west")) {
            JsonObject west = uv.getAsJsonObject("west");
            float[] uvParams = getUV(west);
            if(isFullyTransparent(uvParams[0],uvParams[1],uvParams[2],uvParams[3]))
            {
                uv.remove("west");
            }
        }
        if (uv.has("up")) {
            JsonObject up = uv.getAsJsonObject("up");
            float[] uvParams = getUV(up);
            if(isFullyTransparent(uvParams[0],uvParams[1],uvParams[2],uvParams[3]))
            {
                uv.remove("up");
            }
        }
        if (uv.has("down")) {
            JsonObject down = uv.getAsJsonObject("down");
            float[] uvParams = getUV(down);
            if(isFullyTransparent(uvParams[0],uvParams[1],uvParams[2],uvParams[3]))
            {
                uv.remove("down");
            }
        }

    }

    static float[] getUV(JsonObject face)
    {
        JsonArray uvPos = face.getAsJsonArray("uv");
        JsonArray uvSize = face.getAsJsonArray("uv_size");
        // Returns {u, v, width, height} in model UV units; both arrays must hold at least two
        // entries.
        return new float[]{uvPos.get(0).getAsFloat(),uvPos.get(1).getAsFloat(),uvSize.get(0).getAsFloat(),uvSize.get(1).getAsFloat()};
    }

    // True (and counts the face as culled) when every pixel in the scaled UV region is 0, i.e. fully transparent
    static boolean isFullyTransparent(float x,float y,float dx,float dy)
    {
        // A negative size runs the other way from the start, as Blockbench writes down faces.
        if(dx<0){x+=dx;dx=-dx;}
        if(dy<0){y+=dy;dy=-dy;}
        // Scaling converts model UV units to image pixels, e.g. u 2 and width 3 at scale 2 become
        // pixel 4 and width 6, so columns 4 through 9 are scanned.
        x*=texScale;
        y*=texScale;
        dx*=texScale;
        dy*=texScale;
        // The tiny offset makes a start that scaling left just below a whole number, such as
        // 3.9999999, truncate to 4 instead of 3; a zero width at a whole-number start scans
        // nothing, so the face counts as transparent.
        for(int i = (int)(x+0.0000001);i<x+dx;i++)
        {
            for(int j = (int)(y+0.0000001);j<y+dy;j++)
            {
                int pixel = 0;
                try{
                    // getRGB throws for coordinates outside the image, leaving pixel at 0, so any
                    // part of the region off the image counts as transparent.
                    pixel = texture.getRGB(i,j);
                } catch (Exception e) {
                }
                // Only an ARGB value of exactly 0 counts as empty; a pixel with zero alpha but
                // non-zero colour bits stops the cull.
                if(pixel!=0)
                {
                    return false;
                }
            }
        }
        culled++;
        return true;
    }

    public static void start() {
        // texture.png is expected to come from clean_texture. Paths use the platform's separator.
        String path = Paths.get(System.getProperty("user.dir"),"output","texture.png").toString();
        // texture is cleared first so a failed read leaves no image from an earlier call.
        texture = null;
        try {
            texture = ImageIO.read(new File(path));
            // ImageIO.read returns null for a file it can't decode.
            if(texture == null)
            {
                throw new IOException("无法解码："+path);
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("未找到 当前目录\\output\\texture.png 的纹理图片");
            return;
        }

        // Read and written as UTF-8, as Blockbench saves it, whatever the platform's default charset.
        // Lines are joined without separators, which JSON parsing tolerates outside string values.
        try {
            // model.json is read from the working directory itself, not from output.
            json = new File(System.getProperty("user.dir"),"model.json");
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(json),StandardCharsets.UTF_8));
            StringBuilder res = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null)
            {
                res.append(line);
            }
            jsonStr = res.toString();
            // cullFaces runs inside this try so the reader is closed in finally afterwards;
            // unchecked errors from parsing or missing keys pass out of start after that close.
            cullFaces();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("当前目录下 model.json 读取失败");
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
