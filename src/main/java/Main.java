/*
 * Runs one operation named by the first command-line argument, looked up in a map filled once in a
 * static initializer. With no argument it prints a short usage list, and an unknown name gets an
 * error message. Arguments after the first are ignored.
 */
import java.util.HashMap;
import java.util.Map;

public class Main {
    /**
     * Maps each command name to the static method that carries it out; matching is exact and
     * case-sensitive.
     */
    static Map<String,Runnable> operations = new HashMap<String,Runnable>();

    static
    {
        operations.put("clean_texture",TextureCleaner::start);
        operations.put("cull_invisible",FaceCuller::start);
        operations.put("help",Main::help);
    }

    public static void main(String[] args) {
        if(args.length==0)
        {
            System.out.println("clean_texture：     清理贴图色块");
            System.out.println("cull_invisible：    剔除不可见面（须要先运行 clean_texture）");
            System.out.println("help：              查看帮助");
            System.out.println("每次运行只能处理一个命令");
            System.out.println("你可以添加命令参数再次运行（我懒了，我不想做用户输入处理，scanner太麻烦了。。。）");
        } else if (operations.containsKey(args[0])) {
            // The chosen operation runs on the main thread and finishes before main returns.
            operations.get(args[0]).run();
        }else{
            System.out.println("未知的命令");
        }
    }

    static void help()
    {
        System.out.println("clean_texture：     清理贴图色块，如果你是使用blockbench创建的模型，并创建贴图，\n这条命令会清除blockbench创建贴图时的默认色块像素，也就是说你可以创建贴图后先大致绘制纹理，需要清除的面保持默认颜色，\n这条命令会帮你擦除它们");
        System.out.println("cull_invisible：    剔除不可见面（须要先运行 clean_texture），当你执行clean_texture后，\n你会获得输出在output目录下的texture.png，然后你需要将blockbench导出的bedrock模型json文件放到当前目录下，\n这条命令会根据texture.png和json文件剔除不可见面，并输出处理后的json文件到output目录下");
    }
}
