package cn.com.evteria.attachment;

/**
 * The layout all slides share: the root size and two regions. The left region holds the image or
 * video ("Image"), the right region the text ("Text"). The default puts the image above the text.
 */
public class SlideLayout {
    public static final String IMAGE_REGION_ID = "Image";
    public static final String TEXT_REGION_ID = "Text";
    static final int DEFAULT_WIDTH = 320;
    static final int DEFAULT_HEIGHT = 480;

    private int width;
    private int height;
    private Region leftRegion;
    private Region rightRegion;

    public SlideLayout() {
        this(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        leftRegion = new Region(IMAGE_REGION_ID, 0, 0, width, height / 2);
        rightRegion = new Region(TEXT_REGION_ID, 0, height / 2, width, height - height / 2);
    }

    SlideLayout(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The image/video region, or null. */
    public Region getLeftRegion() {
        return leftRegion;
    }

    /** The text region, or null. */
    public Region getRightRegion() {
        return rightRegion;
    }

    void setRegion(Region region) {
        if (IMAGE_REGION_ID.equalsIgnoreCase(region.getId())) {
            leftRegion = region;
        } else if (TEXT_REGION_ID.equalsIgnoreCase(region.getId())) {
            rightRegion = region;
        }
    }

    /** The region with this id, or null. */
    public Region findRegion(String id) {
        if (leftRegion != null && leftRegion.getId().equalsIgnoreCase(id)) {
            return leftRegion;
        }
        if (rightRegion != null && rightRegion.getId().equalsIgnoreCase(id)) {
            return rightRegion;
        }
        return null;
    }
}
