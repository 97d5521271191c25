package cn.com.evteria.attachment;

/**
 * A rectangle of the slide layout (a SMIL region): where the image or the text of every slide is
 * drawn, in pixels of the root layout.
 */
public class Region {
    private final String id;
    private int left;
    private int top;
    private int width;
    private int height;
    private String fit;

    public Region(String id, int left, int top, int width, int height) {
        this.id = id;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.fit = "meet";
    }

    public String getId() {
        return id;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFit() {
        return fit;
    }

    void setFit(String fit) {
        this.fit = fit;
    }
}
