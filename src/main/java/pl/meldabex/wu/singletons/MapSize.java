package pl.meldabex.wu.singletons;

/**
 * Pixel size of a floor's whole map.
 */
public class MapSize {
    private final int mWidth;
    private final int mHeight;

    public MapSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
