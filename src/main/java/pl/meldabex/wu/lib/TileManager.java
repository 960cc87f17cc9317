/*
 * Caches map tile bitmaps in a list. Each tile is loaded first from the app's private files and,
 * failing that, from the bundled assets under map/. Callers bracket each drawing pass with
 * beginFrame and endFrame. Each getTile call stamps the returned tile with the current frame
 * counter. endFrame then sorts the tiles by that stamp and recycles the oldest until no more than
 * capacity remain.
 */
package pl.meldabex.wu.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

public class TileManager
{
    /**
     * Counter advanced by beginFrame; each fetched tile copies its current value, so a larger
     * stamp means more recent use.
     */
    private int frameId = 0;
    private Context context;
    private int cols, rows;
    /**
     * Number of tiles endFrame keeps; a value of zero or less makes it drop every tile.
     */
    private int capacity;
    private LinkedList<Tile> tiles;

    /**
     * Orders tiles by ascending frame stamp, so after sorting the least recently fetched tiles
     * come first.
     */
    private class TileComparator implements Comparator<Tile>
    {
        @Override
        public int compare(Tile t1, Tile t2)
        {
            if (t1.getFrameId() > t2.getFrameId()) return 1;
            else if (t1.getFrameId() < t2.getFrameId()) return -1;
            return 0;
        }
    }

    /**
     * Cache entry; equality uses column, row and zoom only, which is what indexOf in getTile
     * matches on.
     */
    private class Tile
    {
        private int x;
        private int y;
        private int zoomLevel;
        private Bitmap bitmap;
        private int frameId;

        public Tile(int x, int y, int zoomLevel)
        {
            this.x = x;
            this.y = y;
            this.zoomLevel = zoomLevel;
            bitmap = null;
            frameId = 0;
        }

        public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }

        public Bitmap getBitmap()
        {
            return bitmap;
        }

        public int getZoomLevel() { return zoomLevel; }

        @Override
        public boolean equals(Object o)
        {
            if (o instanceof Tile)
            {
                Tile other = (Tile)o;
                return (x == other.x && y == other.y && zoomLevel == other.zoomLevel);
            }
            else return super.equals(o);
        }

        public int getFrameId()
        {
            return frameId;
        }

        public void setFrameId(int frameId)
        {
            this.frameId = frameId;
        }
    }

    public TileManager(Context context, int cols, int rows, int capacity)
    {
        super(); this.context = context; this.cols = cols; this.rows = rows;
        this.capacity = capacity;

        tiles = new LinkedList<Tile>();
    }

    /**
     * Linear search of the list; the floor id takes part only in the file name, not in the match.
     * Example: floor 2, zoom 4, column 0, row 1 gives map_2_250_1_2.png, since 1000 / 4 = 250 and
     * column and row are written one-based.
     */
    public Bitmap getTile(int floorId, int col, int row, int zoom)
    {
        Tile tileToFind = new Tile(col, row, zoom);

        int pos = tiles.indexOf(tileToFind);

        Tile tile;
        if (pos >= 0) tile = tiles.get(pos);
        else
        {
            tile = tileToFind;
            // Any failure in this block, including a zoom of 0 in the division below, is caught
            // and printed, and the tile keeps its null bitmap.
            try
            {
                String name = String.format("map_%1$d_%2$d_%3$d_%4$d.png", floorId, 1000 / zoom, col + 1, row + 1);

                // check if map already exists in app data
                Bitmap bitmap = null;
                try
                {
                    FileInputStream fis = context.openFileInput(name);
                    bitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                }
                catch (FileNotFoundException fnfe) { }

                // if map is not found in app data, then load it from assets
                if (bitmap == null)
                {
                    String filePath = String.format("map/%s", name);

                    // Opening a missing asset throws; the tile is still added with a null bitmap,
                    // so later calls return null without trying to load it again.
                    InputStream is = context.getAssets().open(filePath);
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }

                tile.setBitmap(bitmap);
            }
            catch (Exception e) { e.printStackTrace(); }

            tiles.add(tile);
        }

        // Stamps the tile whether it was cached or new, so it survives the next endFrame ahead of
        // older tiles.
        tile.setFrameId(frameId);
        return tile.getBitmap();
    }

    /**
     * Call before the getTile calls of a frame so their stamps exceed those of earlier frames.
     */
    public void beginFrame()
    {
        frameId++;
    }

    public void endFrame()
    {
        // Collections.sort is stable, so tiles with equal stamps keep insertion order. Example:
        // capacity 2 with stamps 3, 5, 5 recycles and removes only the tile stamped 3.
        Collections.sort(tiles, new TileComparator());

        // drop the least recently used tiles until the cache fits its capacity
        Iterator<Tile> itt = tiles.iterator();
        while (itt.hasNext() && tiles.size() > capacity)
        {
            Tile t = itt.next();
            if (t.bitmap != null)
            {
                // Recycling frees the pixel memory, so a bitmap handed out earlier for an evicted
                // tile can no longer be drawn.
                t.bitmap.recycle();
                t.bitmap = null;
            }
            itt.remove();
        }
    }
}
