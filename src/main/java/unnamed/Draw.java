package unnamed;

/**
 * A sprite sheet: frames cut from a picture, as Assets.readNextRecord builds it. Frame rows hold
 * [0] x, [1] mirrored x, [2] y, [3] left offset, [4] right offset, [5] top offset, [6] width and
 * [7] height.
 */
public class Draw {

    // One row per drawing region: x, y, width, height, right, bottom
    public static int[][] regions;

    // [0] the picture, [1] its mirrored copy; both may be filled in after the sheet is built.
    public ImageLoader[] images;
    public int width;
    public int height;
    public boolean visible = true;

    // Running animation: the frame it restarts at, the frame it shows, and whether it runs.
    public int index;
    public int frame;
    public boolean looping;

    private int[] mapping;
    private int spanCount;
    private int[][] frames;
    private Draw[] layers;
    private int[][] frameData;

    public Draw(ImageLoader[] images, int width, int height) {
        this.images = images;
        this.width = width;
        this.height = height;
    }

    public static void init(int count) {
        // This replaces every region with zeros, so region numbers passed later must be below
        // count.
        regions = new int[count][6];
    }

    public static void setViewport(int region, int x, int y, int width, int height) {
        regions[region][0] = x;
        regions[region][1] = y;
        regions[region][2] = width;
        regions[region][3] = height;
        // The right and bottom edges are kept as well: y -640 with height 1280 gives a bottom of
        // 640.
        regions[region][4] = x + width;
        regions[region][5] = y + height;
    }

    /**
     * The mapping lists the frame rows to draw, spanCount frames of equal share; frameData adds
     * each entry's offsets and, with a layer, the layer's offsets and frame.
     */
    public void setup(int[] mapping, int spanCount, int[][] frames, Draw[] layers, int[][] frameData) {
        this.mapping = mapping;
        this.spanCount = spanCount;
        this.frames = frames;
        this.layers = layers;
        this.frameData = frameData;
    }

    public void startFrame(int start) {
        index = start;
        frame = start;
        looping = true;
    }

    /**
     * The field is a column of the frame row, for example 6 for width and 7 for height.
     */
    public int get(int field, int frame) {
        return frames[frame][field];
    }

    public void set(int field, int frame, int value) {
        frames[frame][field] = value;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // The number of the last frame.
    public int frameCount() {
        // A spanCount of 4 gives 3. A spanCount of 0 would divide by zero in drawFrame.
        return spanCount - 1;
    }

    // Steps the frame, wrapping within 0..frameCount().
    public int nextFrame(int frame, int step) {
        frame += step;
        // Passing the end jumps to 0 and is not taken modulo: with last frame 3, frame 3 plus 2
        // gives 0, not 1.
        if (frame > frameCount()) {
            return 0;
        }
        if (frame < 0) {
            return frameCount();
        }
        return frame;
    }

    public void draw(InputEvent g, int x, int y, int frame, int region) {
        drawFrame(g, x, y, frame, 0, region);
    }

    // A nonzero mirror draws the frame from the mirrored picture; drawing clips to the region.
    public void drawFrame(InputEvent g, int x, int y, int frame, int mirror, int region) {
        // A hidden sheet skips its layers too and leaves the clip untouched.
        if (!visible) {
            return;
        }
        int[] area = regions[region];
        // The clip stays on g after the draw, so later drawing on g is clipped to this region as
        // well.
        g.setClip(area[0], area[1], area[2], area[3]);
        // span is the number of mapping entries per frame: 12 entries and spanCount 4 give 3, so
        // frame 2 draws entries 6 to 8.
        int span = mapping.length / spanCount;
        for (int i = frame * span; i < frame * span + span; i++) {
            int[] part = frames[mapping[i]];
            int[] offset = frameData[i];
            // Mirrored drawing takes x from [1] and the right offset [4]; plain drawing takes [0]
            // and [3]. Both use y [2] and top offset [5].
            if (mirror != 0) {
                g.drawRegion(images[1], part[1], part[2], part[6], part[7],
                        x + offset[0] + part[4], y + offset[1] + part[5]);
            } else {
                g.drawRegion(images[0], part[0], part[2], part[6], part[7],
                        x + offset[0] + part[3], y + offset[1] + part[5]);
            }
            // Layers and frameData are indexed by mapping position, not by frame row.
            Draw layer = layers[i];
            if (layer != null) {
                // Frame -1 shows the layer's running animation and steps it on.
                int layerFrame = offset[5];
                if (layerFrame == -1) {
                    layerFrame = layer.frame;
                    if (layer.looping) {
                        // The step happens on every draw that shows the layer, and after the last
                        // frame it goes back to index, not 0.
                        layer.frame = layer.frame < layer.frameCount() ? layer.frame + 1 : layer.index;
                    }
                }
                // A sheet may be its own layer; the recursion ends only when it reaches a frame
                // without a layer.
                layer.drawFrame(g, x + offset[3], y + offset[4], layerFrame, mirror, region);
            }
        }
    }
}
