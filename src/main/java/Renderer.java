import java.util.ArrayList;

/**
 * Stand-in for the engine's 3D renderer: it keeps the models handed to it, so a caller can see
 * what a scene holds, and draws nothing. Colours made by rgb() are negative, so they never clash
 * with a texture number (0 and up); textures are missing art.
 */
public class Renderer {

    ArrayList<Mesh> models = new ArrayList<Mesh>();

    public Renderer() {
    }

    public static int rgb(int r, int g, int b) {
        return -1 - (r << 16 | g << 8 | b);
    }

    public void addModel(Mesh mesh) {
        models.add(mesh);
    }

    public void clearModels() {
        models.clear();
    }

    // 0xRRGGBB for a colour made by rgb(); a texture gives one blank placeholder colour
    public int getColor(int value) {
        if (value < 0) {
            return -1 - value;
        }
        return 0;
    }
}
