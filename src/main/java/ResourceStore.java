import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet image loaded from the jar, "/" + name + ".png", kept in a cache by its name so
 * every sprite cut from the same sheet shares one image.
 */
public final class ResourceStore {
    private static Hashtable cache = new Hashtable();
    public String name;
    private Image image;

    private ResourceStore(String name) throws java.io.IOException {
        this.name = name;
        image = Image.createImage("/" + name + ".png");
    }

    /**
     * Returns the cached sheet, loading it on first use. A sheet that cannot be read is an
     * error, named in the exception.
     */
    public static ResourceStore load(String name) {
        ResourceStore store = (ResourceStore) cache.get(name);
        if (store == null) {
            try {
                store = new ResourceStore(name);
            } catch (java.io.IOException e) {
                throw new RuntimeException("Cannot load " + name + ": " + e);
            }
            cache.put(name, store);
        }
        return store;
    }

    /**
     * Preloads a sheet queued for a level, so the level does not wait for it later.
     */
    public static void preload(String name) {
        load(name);
    }

    public static void unload(String name) {
        cache.remove(name);
    }

    public static void clear() {
        cache.clear();
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void drawRegion(Graphics g, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }
}
