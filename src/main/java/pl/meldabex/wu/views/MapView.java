/*
 * Draws a building floor as a pannable, zoomable grid of bitmap tiles from TileManager, with room
 * markers and the user's position on top. Touch input goes from dispatchTouchEvent to the zoom
 * buttons (when present) and then to onTouch, which feeds a pinch detector and a gesture detector.
 * Both detectors, the zoom buttons and the two animations write the shared fields mapXPos,
 * mapYPos, zoom and selectedPoi, then call invalidate. onDraw clamps zoom and position, draws the
 * visible tiles between beginFrame and endFrame, then projects each PoiView and records its screen
 * rect and visibility. The next touch hit-tests against those recorded rects. setBuildingFloor
 * must run before tiles for a real floor are fetched, because it sets the map size and floor id
 * and reruns init.
 */
package pl.meldabex.wu.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ZoomButtonsController;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import pl.meldabex.wu.data.entities.BuildingFloor;
import pl.meldabex.wu.data.entities.Room;
import pl.meldabex.wu.lib.PoisItemClickListener;
import pl.meldabex.wu.lib.TileManager;
import pl.meldabex.wu.singletons.Constants;
import pl.meldabex.wu.singletons.Globals;

/**
 * The view is its own touch listener and zoom-button listener, so every gesture path ends in
 * methods of this class.
 */
public class MapView extends View implements View.OnTouchListener, ZoomButtonsController.OnZoomListener {

    private boolean mapParamsChanged = false;
    /**
     * The zoom limits are stored as doubles. The pinch path only enforces maxZoom, while the zoom
     * buttons enforce both limits; onDraw separately raises zoom so the map is never narrower than
     * the view.
     */
    private double defaultZoom = 1.0f;
    private double maxZoom = 1.3f;
    private double minZoom = 0.3f;
    /**
     * These four values bound the map's coordinate space. Longitude maps linearly to x across
     * mapWidth and latitude to y across mapHeight, so with 0..2560 a point at 1280 lands in the
     * middle.
     */
    private double topLeftLat = 0.0f;
    private double topLeftLon = 0.0f;
    private double bottomRightLat = 2560.0f;
    private double bottomRightLon = 2560.0f;
    private double defaultPosLat = 1280;
    private double defaultPosLon = 1280;
    private Context context;

    private int mapWidth = Constants.DEFAULT_MAP_WIDTH, mapHeight = Constants.DEFAULT_MAP_HEIGHT, tileCols, tileRows;
    /**
     * mapXPos and mapYPos are the screen position of the map's top-left corner in pixels. onDraw
     * clamps them to zero or below, so the map always starts at or left of and above the view
     * origin.
     */
    private float zoom = (float) defaultZoom, mapXPos = 0.0f, mapYPos = 0.0f;
    private ScaleGestureDetector scaleDetector = null;
    private GestureDetector gestureDetector = null;
    private MapFlingAnimation flingAnimation = null;
    private MapZoomAnimation zoomAnimation = null;
    private TileManager tileManager;

    /**
     * Draw order is list order, so later POIs paint over earlier ones; onDown searches this list
     * backwards to pick the topmost.
     */
    private Vector<PoiView> pois = new Vector<PoiView>();
    /**
     * Holds the latest POIs built by updateRooms; updatePois copies them into pois.
     */
    private Vector<PoiView> mRooms = new Vector<>();
    private PoisItemClickListener poisItemClickListener;
    /**
     * Caches icons by name, including a null entry when loading fails, so a missing asset is only
     * tried once.
     */
    private HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
    /**
     * Set by onDown and cleared by scroll, pinch, fling and on finger lift; while set, that POI is
     * drawn darkened.
     */
    private PoiView selectedPoi = null;
    private double userLatitude = 0.0f, userLongitude = 0.0f;
    private float userBearing = 0.0f;
    private boolean userLocationKnown = false, userOnMap = false;

    private Bitmap marker;
    private Paint paint, darkPaint, textPaint;
    private float mIconScaleDensityFactor = 1.0f;

    private ZoomButtonsController zoomController = null;
    private int mFloorId;

    public MapView(Context c) {
        super(c);
        init(c);
    }

    public MapView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }

    public MapView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        init(c);
    }

    /**
     * @param context Context created
     */
    private void init(Context context) {

        // Nothing to set up in the layout editor preview.
        if (isInEditMode())
            return;

        this.context = context;
        // Rounds up so a partial last tile still gets a column. For example, a width of 1000 with
        // a tile width of 256 gives 3 + 1 = 4 columns.
        tileCols = mapWidth / Constants.TILE_WIDTH + (mapWidth % Constants.TILE_WIDTH > 0 ? 1 : 0);
        tileRows = mapHeight / Constants.TILE_HEIGHT + (mapHeight % Constants.TILE_HEIGHT > 0 ? 1 : 0);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Counts the whole tiles that fit on the display, using integer division on each axis. A
        // 1080×1920 display with 256-pixel tiles gives 4 × 7 = 28.
        int maxTileCacheSize = display.getWidth() / Constants.TILE_WIDTH * (display.getHeight() / Constants.TILE_HEIGHT);
        // setBuildingFloor calls init again, so every floor change builds a fresh TileManager
        // sized to the new grid, along with new detectors and paints.
        tileManager = new TileManager(context, tileCols, tileRows, maxTileCacheSize);

        // Dotyk wielopunktowy
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Clearing the selection when a pinch starts stops the finger lift that ends the
                // pinch from counting as a POI click.
                selectedPoi = null;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                selectedPoi = null;
                // Keeps the map point under the pinch focus fixed: the offset from focus to map
                // origin is scaled by the same factor as zoom. Example: mapXPos -100 with focus
                // 200 gives xd -300; a scale of 2 makes it -600, so mapXPos becomes -400.
                float xd = mapXPos - detector.getFocusX();
                float yd = mapYPos - detector.getFocusY();
                float scale = detector.getScaleFactor();
                float oldZoom = zoom;
                zoom *= scale;
                // When the clamp hits, scale is recomputed from the zoom change actually applied,
                // so the offset still matches the zoom.
                if (zoom > maxZoom) {
                    zoom = (float) maxZoom;
                    scale = (float) (maxZoom / oldZoom);
                }
                xd *= scale;
                yd *= scale;
                mapXPos = detector.getFocusX() + xd;
                mapYPos = detector.getFocusY() + yd;
                updateZoomControls();
                invalidate();
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, final float distanceY) {
                selectedPoi = null;
                // Scroll distances are the previous position minus the current one, so subtracting
                // them moves the map with the finger.
                mapXPos -= distanceX;
                mapYPos -= distanceY;
                invalidate();
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                selectedPoi = null;
                if (flingAnimation == null)
                    flingAnimation = new MapFlingAnimation();
                else
                    flingAnimation.reset();
                // The target lies half the velocity (pixels per second) ahead. A velocityX of 2000
                // moves 1000 pixels over the 500 ms decelerating animation, and onDraw clamps any
                // overshoot.
                flingAnimation.setup(mapXPos, mapYPos, mapXPos + velocityX / 2, mapYPos + velocityY / 2);
                flingAnimation.setDuration(500);
                flingAnimation.setInterpolator(new DecelerateInterpolator());
                startAnimation(flingAnimation);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Detaching the current animation means a new touch stops a fling or zoom from
                // driving the position any further.
                setAnimation(null);
                // Find the topmost visible poi under the touch point
                PoiView sel = null;
                // Uses the rects recorded during the last onDraw. Ranges are half-open, and POIs
                // marked invisible are skipped.
                for (int i = pois.size() - 1; i >= 0; i--) {
                    PoiView p = pois.get(i);
                    if (p.isVisible()) {
                        float tx = e.getX(), ty = e.getY();
                        float px = p.getLeft(), pX = p.getRight(), py = p.getTop(), pY = p.getBottom();
                        if (tx >= px && tx < pX && ty >= py && ty < pY) {
                            sel = p;
                            break;
                        }
                    }
                }
                selectedPoi = sel;

                // A touch on empty map shows the zoom buttons; these exist only on devices without
                // multitouch.
                if (selectedPoi == null) {
                    if (zoomController != null && isEnabled()) {
                        zoomController.setVisible(true);
                        updateZoomControls();
                    }
                }
                invalidate();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }
        });
        setOnTouchListener(this);
        // Icons are scaled relative to a screen density of 1.5. A density of 3.0 gives a factor of
        // 2.0, and 1.0 gives about 0.67.
        mIconScaleDensityFactor = context.getResources().getDisplayMetrics().density / 1.5f;

        paint = new Paint();
        paint.setFilterBitmap(true);
        darkPaint = new Paint();
        darkPaint.setFilterBitmap(true);
        // SRC_ATOP with half-transparent black darkens only the opaque pixels of an icon; this is
        // the highlight for the selected POI.
        darkPaint.setColorFilter(new PorterDuffColorFilter(Color.argb(128, 0, 0, 0), PorterDuff.Mode.SRC_ATOP));

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);

        // no multitouch
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
            // Zoom buttons are only created without the multitouch feature; on multitouch devices
            // pinching is the only way to zoom.
            zoomController = new ZoomButtonsController(this);
            zoomController.setOnZoomListener(this);
            zoomController.setZoomSpeed(50);
            updateZoomControls();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // Hides the zoom buttons when the view leaves the window, so they do not stay on screen.
        if (zoomController != null)
            zoomController.setVisible(false);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // wielodotyk-brak wbudowanych przyciskow
        if (zoomController != null && zoomController.isVisible()) {
            // The zoom buttons get the event first; when they consume it and the view is enabled,
            // the event goes no further.
            if (zoomController.onTouch(this, event)) {
                if (isEnabled())
                    return true;
            }
        }
        // Events the detectors report as handled end here; the rest go to the default dispatch.
        if (onTouch(this, event))
            return true;
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onZoom(boolean zoomIn) {
        // The buttons zoom about the view centre, using the same offset scaling as the pinch
        // handler.
        float xd = mapXPos - getWidth() / 2;
        float yd = mapYPos - getHeight() / 2;
        // Each step changes zoom by 5 percent. Example: 1.25 × 1.05 = 1.3125 exceeds 1.3, so zoom
        // becomes 1.3 and scale becomes 1.3 / 1.25 = 1.04.
        float scale = zoomIn ? 1.05f : 0.95f;
        float oldZoom = zoom;
        zoom *= scale;
        if (zoom > maxZoom) {
            zoom = (float) maxZoom;
            scale = (float) (maxZoom / oldZoom);
        }
        if (zoom < minZoom) {
            zoom = (float) minZoom;
            scale = (float) (minZoom / oldZoom);
        }
        xd *= scale;
        yd *= scale;
        mapXPos = getWidth() / 2 + xd;
        mapYPos = getHeight() / 2 + yd;
        updateZoomControls();
        invalidate();
    }

    private void updateZoomControls() {
        if (zoomController != null) {
            // Disables each button once zoom reaches the matching limit.
            zoomController.setZoomInEnabled(zoom < (float) maxZoom);
            zoomController.setZoomOutEnabled(zoom > (float) minZoom);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * Paints the bitmaps on the canvas in onDraw() method
     *
     * @param canvas The canvas on which the background will be drawn
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode())
            return;
        int w = getWidth(), h = getHeight();
        // Centres the view on defaultPosLat and defaultPosLon at the current zoom, then clears the
        // flag so this happens once.
        if (mapParamsChanged) {
            mapParamsChanged = false;
            mapXPos = (float) (-mapWidth * (defaultPosLon - topLeftLon) / (bottomRightLon - topLeftLon) * zoom) + getWidth() / 2.0f;
            mapYPos = (float) (-mapHeight * (defaultPosLat - topLeftLat) / (bottomRightLat - topLeftLat) * zoom) + getHeight() / 2.0f;
        }
        // map ratio

        if (mapWidth * zoom < (float) w) {
            // Raises zoom until the map width fills the view. A view 1080 wide with mapWidth 2560
            // forces zoom to at least 0.421875.
            zoom = (float) w / (float) mapWidth;
            updateZoomControls();
        }
        if (mapHeight * zoom < (float) h && mapWidth * zoom < (float) w) {
            zoom = (float) h / (float) mapHeight;
            updateZoomControls();
        }

        // maybe use bigger tiles?
        int sc = 1;
        // Picks a coarser tile level as zoom drops: sc is 1 at zoom 1 or more, 2 from 0.5, 4 from
        // 0.25 and 8 below that. Each drawn tile then covers sc base tiles on a side, so dx for
        // 256-pixel tiles at zoom 0.4 is 256 × 0.4 × 4 = 409.6.
        if (zoom < 1.0f) {
            if (zoom < 0.5f) {
                if (zoom < 0.25f) {
                    sc = 8;
                } else
                    sc = 4;
            } else sc = 2;
        }
        float dx = Constants.TILE_WIDTH * zoom * sc, dy = Constants.TILE_HEIGHT * zoom * sc;

        // too far?
        if (mapXPos > 0) {
            // Keeps the map edge inside the view: mapXPos stays between -(mapWidth × zoom - w) and
            // 0. For mapWidth 2560, zoom 0.5 and w 1080 that range is -200..0.
            mapXPos = 0;
        } else if (mapXPos < -(float) (mapWidth * zoom - w)) {
            mapXPos = -(float) (mapWidth * zoom - w);
        }
        if (mapYPos > 0) {
            mapYPos = 0;
        } else if (mapYPos < -(float) (mapHeight * zoom - h)) {
            mapYPos = -(float) (mapHeight * zoom - h);
        }
        // When the map is smaller than the view, the lower bound above is positive and can push
        // the position right; these checks pin it back to 0 so the map aligns to the top-left.
        if (mapYPos > 0)
            mapYPos = 0.0f;
        if (mapXPos > 0)
            mapXPos = 0.0f;

        // how many tiles/columns to draw?
        float fdx = mapXPos % dx, fdy = mapYPos % dy;
        // mapXPos is zero or negative, so fdx is the non-positive offset of the first visible
        // column. The count then grows until the columns cover the width. Example: w 1080, dx
        // 409.6, fdx -100 starts at 2, and 2 × 409.6 - 100 = 719.2 < 1080 gives 3.
        int dxCount = (int) (w / dx), dyCount = (int) (h / dy);
        for (; dxCount * dx + fdx < (float) w; dxCount++) {
        }
        for (; dyCount * dy + fdy < (float) h; dyCount++) {
        }

        RectF drawRect = new RectF();

        float destTileX = 0, destTileY = 0;

        // draw beginning of map that is visible
        int firstX = (int) (-mapXPos / dx), firstY = (int) (-mapYPos / dy);
        // firstX is the index of the tile at the left edge, in units of sc-sized tiles, clamped
        // into the grid.
        if (firstX < 0) firstX = 0;
        else if (firstX >= tileCols) firstX = tileCols - 1;
        if (firstY < 0) firstY = 0;
        else if (firstY >= tileRows) firstY = tileRows - 1;

        // The last index is exclusive and is capped at the grid size, so the loop never asks for
        // tiles past the map.
        int lastX = firstX + dxCount, lastY = firstY + dyCount;
        if (lastX > tileCols) lastX = tileCols;
        if (lastY > tileRows) lastY = tileRows;
        // draw!
        tileManager.beginFrame();

        for (int y = firstY; y < lastY; y++) {
            for (int x = firstX; x < lastX; x++) {

                // A null tile is skipped and its cell stays undrawn for this frame.
                Bitmap tile = tileManager.getTile(mFloorId, x, y, sc);
                if (tile != null) {

                    // The drawn size comes from the bitmap's real size, so a smaller edge tile
                    // shrinks, while placement still uses the fixed step dx.
                    float width = tile.getWidth() * zoom * sc;
                    float height = tile.getHeight() * zoom * sc;

                    // Positions are relative to firstX because fdx is the offset of the first
                    // visible column.
                    destTileX = (x - firstX) * dx + fdx;
                    destTileY = (y - firstY) * dy + fdy;

                    drawRect.left = destTileX;
                    drawRect.right = drawRect.left + width;
                    drawRect.top = destTileY;
                    drawRect.bottom = drawRect.top + height;
                    canvas.drawBitmap(tile, null, drawRect, paint);
                }
            }
        }

        tileManager.endFrame();

        // draw points
        float pZoom = zoom + (1.0f - (float) minZoom);
        // Icons scale less steeply than the map. Zoom 0.5 with minZoom 0.3 gives 1.2; a density
        // factor of 2 gives 2.4; × 0.65 gives 1.56.
        pZoom *= mIconScaleDensityFactor;
        pZoom *= 0.65;
        for (PoiView p : pois) {

            // Uses the same linear projection as the tiles, so a POI stays fixed to its spot on
            // the map.
            float pXf = (float) (mapWidth * (p.getLongitude() - topLeftLon) / (bottomRightLon - topLeftLon)) * zoom + mapXPos;
            float pYf = (float) (mapHeight * (p.getLatitude() - topLeftLat) / (bottomRightLat - topLeftLat)) * zoom + mapYPos;
            String type = p.getIcon();
            // A POI with an empty icon name is drawn as a text label; one with no Room is skipped
            // entirely.
            if (type.length() == 0) {
                if (p.getItem() == null)
                    continue;
                // rooms without an icon are drawn as a text label
                Bitmap bmIcon = getMapIcon("text");
                if (bmIcon != null) {

                    String text = p.getName();
                    float fontSize = 12.0f * pZoom;
                    textPaint.setTextSize(fontSize);
                    float ww = textPaint.measureText(text);
                    // Adds 10 percent of the text width as padding on each side.
                    ww += ww * 2 * 0.1f;

                    // The label's bottom-left corner sits on the point, and it is never narrower
                    // than the scaled icon, which keeps the middle strip in draw3PatchIcon from
                    // having negative width.
                    drawRect.left = pXf;
                    drawRect.right = pXf + Math.max(bmIcon.getWidth() * pZoom, ww);
                    drawRect.top = pYf - bmIcon.getHeight() * pZoom;
                    drawRect.bottom = pYf;

                    // Only on-screen labels get a new rect and are marked visible; off-screen ones
                    // are marked invisible so onDown ignores their stale rect.
                    if (drawRect.right > 0 && drawRect.left < (float) w && drawRect.bottom > 0 && drawRect.top < (float) h) {

                        // set rect for selected poi
                        p.setRect(drawRect.left, drawRect.right, drawRect.top, drawRect.bottom);

                        p.setVisible(true);

                        if (p == selectedPoi)
                            draw3PatchIcon(bmIcon, drawRect, pZoom, canvas, darkPaint);
                        else
                            draw3PatchIcon(bmIcon, drawRect, pZoom, canvas, paint);

                        textPaint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(text, drawRect.left + (drawRect.right - drawRect.left) / 2,
                                drawRect.top + bmIcon.getWidth() * pZoom / 2 + fontSize / 3, textPaint);

                    } else p.setVisible(false);
                }
                continue;
            }
            Bitmap bmIcon = p.getImage();
            if (bmIcon == null) {
                bmIcon = getMapIcon(type);
            }
            if (bmIcon != null) {

                // The icon is centred on the point and scaled by pZoom² / 2.2. With pZoom 1.56
                // that is about 1.11 times the bitmap size.
                drawRect.left = pXf - bmIcon.getWidth() * pZoom / 2 * pZoom / 2.2f;
                drawRect.right = pXf + bmIcon.getWidth() * pZoom / 2 * pZoom / 2.2f;
                drawRect.top = pYf - bmIcon.getHeight() * pZoom / 2 * pZoom / 2.2f;
                drawRect.bottom = pYf + bmIcon.getHeight() * pZoom / 2 * pZoom / 2.2f;

                if (drawRect.right > 0 && drawRect.left < (float) w && drawRect.bottom > 0 && drawRect.top < (float) h) {

                    // set rect for selected poi
                    p.setRect(drawRect.left, drawRect.right, drawRect.top, drawRect.bottom);

                    p.setVisible(true);
                    canvas.drawBitmap(bmIcon, null, drawRect, p == selectedPoi ? darkPaint : paint);

                } else p.setVisible(false);
            }
        }

        // user on map?
        if (userOnMap && marker != null) {
            // The marker is centred on the user's projected position and sized by pZoom. It is
            // drawn only when setUserLocation found the position inside the map bounds.
            float pXf = (float) (mapWidth * (userLongitude - topLeftLon) / (bottomRightLon - topLeftLon)) * pZoom + mapXPos;
            float pYf = (float) (mapHeight * (userLatitude - topLeftLat) / (bottomRightLat - topLeftLat)) * pZoom + mapYPos;
            drawRect.left = pXf - marker.getWidth() * pZoom / 2;
            drawRect.right = pXf + marker.getWidth() * pZoom / 2;
            drawRect.top = pYf - marker.getHeight() * pZoom / 2;
            drawRect.bottom = pYf + marker.getHeight() * pZoom / 2;
            canvas.drawBitmap(marker, null, drawRect, paint);
        }
    }

    /**
     * Draws the left and right halves of the icon at scaled size against the ends of drawRect, and
     * stretches a 2-pixel centre column across the gap. This lets a label background widen without
     * distorting its ends.
     */
    private void draw3PatchIcon(Bitmap bmIcon, RectF drawRect, float pZoom, Canvas canvas, Paint paint) {

        Rect r_l = new Rect(0, 0, bmIcon.getWidth() / 2, bmIcon.getHeight());
        Rect r_r = new Rect(bmIcon.getWidth() / 2, 0, bmIcon.getWidth(), bmIcon.getHeight());
        Rect r_m = new Rect(bmIcon.getWidth() / 2 - 1, 0, bmIcon.getWidth() / 2 + 1, bmIcon.getHeight());

        RectF r_l_dest_rect = new RectF(drawRect.left, drawRect.top, drawRect.left + bmIcon.getWidth() * pZoom / 2, drawRect.bottom);
        RectF r_m_dest_rect = new RectF(drawRect.left + bmIcon.getWidth() * pZoom / 2, drawRect.top, drawRect.right - bmIcon.getWidth() * pZoom / 2, drawRect.bottom);
        RectF r_r_dest_rect = new RectF(drawRect.right - bmIcon.getWidth() * pZoom / 2, drawRect.top, drawRect.right, drawRect.bottom);
        canvas.drawBitmap(bmIcon, r_l, r_l_dest_rect, paint);
        canvas.drawBitmap(bmIcon, r_m, r_m_dest_rect, paint);
        canvas.drawBitmap(bmIcon, r_r, r_r_dest_rect, paint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The pinch detector sees every event; the gesture detector only sees events while no
        // pinch is in progress, so a pinch does not also scroll.
        boolean sc = scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            sc = gestureDetector.onTouchEvent(event);
        }
        // check if selected poi
        if (event.getAction() == MotionEvent.ACTION_UP && selectedPoi != null) {

            // A click fires only when the finger lifts inside the rect of the POI chosen at
            // onDown. Scrolls and pinches clear selectedPoi first, so a drag never clicks.
            float x = event.getX(), y = event.getY();
            float px = selectedPoi.getLeft(), pX = selectedPoi.getRight(), py = selectedPoi.getTop(), pY = selectedPoi.getBottom();
            if (x >= px && x < pX && y >= py && y < pY) {

                if (poisItemClickListener != null) {
                    Room r = selectedPoi.getItem();
                    poisItemClickListener.OnPoisItemClicked(r);
                }

            }
            selectedPoi = null;
            invalidate();
        }
        return sc;
    }

    public void updateRooms(Collection<Room> rooms) {

        // Builds a new PoiView for each room; until the next draw, the new POIs have no rect and
        // are not visible, so they cannot be tapped.
        Vector<PoiView> _pois = new Vector<PoiView>();
        for (Room pois : rooms) _pois.add(new PoiView(pois));
        mRooms = _pois;
        updatePois();
    }

    private void updatePois() {
        // Refills the same vector that onDraw and onDown read, in place.
        pois.clear();
        for (PoiView poiView : mRooms) pois.add(poiView);
        invalidate();
    }

    public void setUserLocation(double latitude, double longitude, float bearing) {
        // The location counts as known even when it is unchanged; an unchanged position returns
        // early and does not update the bearing.
        userLocationKnown = true;
        if (latitude == userLatitude && longitude == userLongitude)
            return;
        // get lat/lon info
        userLatitude = latitude;
        userLongitude = longitude;
        userBearing = bearing;
        // set userOnMap flag
        double _tLat = Math.max(topLeftLat, bottomRightLat), tLat = Math.min(topLeftLat, bottomRightLat);
        double _tLon = Math.max(topLeftLon, bottomRightLon), tLon = Math.min(topLeftLon, bottomRightLon);
        userOnMap = latitude >= tLat && latitude <= _tLat && longitude >= tLon && longitude <= _tLon;
        invalidate();
    }

    public double getUserLatitude() {
        return userLatitude;
    }

    public double getUserLongitude() {
        return userLongitude;
    }

    public float getUserBearing() {
        return userBearing;
    }

    public boolean isUserLocationKnown() {
        return userLocationKnown;
    }

    public boolean isUserOnMap() {
        return userOnMap;
    }

    /**
     * Finds the first POI whose room id matches and animates to it; if nothing matches, nothing
     * happens.
     */
    public void goToRoom(Room r, double customMaxZoom) {
        for (PoiView p : pois) {
            Room room = p.getItem();
            if (room != null) {
                if (room.getRoomId() == r.getRoomId()) {
                    goToPlace(room.getLocationX(), room.getLocationY(), customMaxZoom);
                    Log.d("dbg", "!go to " + room.getLocationX() + " " + room.getLocationY());
                    break;
                }
            }
        }
    }

    public void goToMarker() {
        // Centres on the user's position at maxZoom.
        goToPlace(userLongitude, userLatitude, maxZoom);
    }

    public void goToPlace(double longitude, double latitude, double customMaxZoom) {

        // Uses the same projection as the centring in onDraw, but at the target zoom rather than
        // the current one, shifted by half a tile width and one tile height.
        float newXPos = (float) (-mapWidth * (longitude - topLeftLon) / (bottomRightLon - topLeftLon) * customMaxZoom) + getWidth() / 2.0f + Constants.TILE_WIDTH / 2;
        float newYPos = (float) (-mapHeight * (latitude - topLeftLat) / (bottomRightLat - topLeftLat) * customMaxZoom) + getHeight() / 2.0f + Constants.TILE_HEIGHT;

        // With false, each child animation keeps its own interpolator; the pan and zoom each run
        // 500 ms together, and onDraw clamps every frame they produce.
        AnimationSet as = new AnimationSet(false);

        //Fling
        if (flingAnimation == null)
            flingAnimation = new MapFlingAnimation();
        else
            flingAnimation.reset();
        flingAnimation.setup(mapXPos, mapYPos, newXPos, newYPos);
        flingAnimation.setDuration(500);
        flingAnimation.setInterpolator(new DecelerateInterpolator());

        as.addAnimation(flingAnimation);

        //Zoom
        if (zoomAnimation == null)
            zoomAnimation = new MapZoomAnimation();
        else
            zoomAnimation.reset();
        zoomAnimation.setup(zoom, (float) customMaxZoom);
        zoomAnimation.setDuration(500);
        zoomAnimation.setInterpolator(new DecelerateInterpolator());

        as.addAnimation(zoomAnimation);

        startAnimation(as);
    }

    public void setPoisItemClickListener(PoisItemClickListener poisItemClickListener) {
        this.poisItemClickListener = poisItemClickListener;
    }

    /**
     * Animation applying fling effect on map
     */
    private class MapFlingAnimation extends Animation {

        /**
         * The start and end map offsets in screen pixels, as passed to setup.
         */
        private float startXPos, startYPos;
        private float endXPos, endYPos;

        private void setup(float startXPos, float startYPos, float endXPos, float endYPos) {
            this.startXPos = startXPos;
            this.startYPos = startYPos;
            this.endXPos = endXPos;
            this.endYPos = endYPos;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Interpolates the offset from start to end; the interpolator decides the easing.
            mapXPos = startXPos + (endXPos - startXPos) * interpolatedTime;
            mapYPos = startYPos + (endYPos - startYPos) * interpolatedTime;
            invalidate();
        }
    }

    private class MapZoomAnimation extends Animation {

        private float startZoom;
        private float endZoom;

        private void setup(float startZoom, float endZoom) {
            this.startZoom = startZoom;
            this.endZoom = endZoom;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Zoom is interpolated linearly in interpolatedTime; onDraw still raises it if the map
            // would become narrower than the view.
            zoom = startZoom + (endZoom - startZoom) * interpolatedTime;
            updateZoomControls();
            invalidate();
        }
    }

    /**
     * Floor data wins when present, and then the floorId argument is unused. Otherwise the size
     * comes from Globals for floorId. Either way, init recomputes the tile grid for the new size.
     */
    public void setBuildingFloor(BuildingFloor buildingFloor, int floorId) {
        if (buildingFloor != null) {
            mapWidth = buildingFloor.getMapWidth();
            mapHeight = buildingFloor.getMapHeight();
            mFloorId = buildingFloor.getFloorId();
        } else {
            mapWidth = Globals.getMapSize(floorId).getWidth();
            mapHeight = Globals.getMapSize(floorId).getHeight();
            mFloorId = floorId;
        }
        init(context);
        invalidate();
    }

    /**
     * Loads map-icons/map-icon-small-<name>.png from assets on first use. The result, null on an
     * IOException, is cached under the name.
     */
    private Bitmap getMapIcon(String name) {
        Bitmap ret = null;

        if (icons.containsKey(name)) {
            ret = icons.get(name);
        } else {
            try {
                String fileName = String.format("map-icons/map-icon-small-%s.png", name);
                InputStream inputStream = context.getAssets().open(fileName);
                ret = BitmapFactory.decodeStream(inputStream, null, null);
                inputStream.close();
            } catch (IOException e) {
                Log.e(this.toString(), "Couldn't load map icon for key=" + name);
            }
            icons.put(name, ret);
        }

        return ret;
    }

    /**
     * Poi on map
     */
    private class PoiView {

        /**
         * The name is the room's short name and is used as the label text.
         */
        private String mName;
        private String mIcon = "";
        private Bitmap mImage;
        private double mLongitude;
        private double mLatitude;


        /**
         * The Room this POI stands for; it is passed to the click listener on a tap.
         */
        private Room item = null;
        private boolean selected = false;
        /**
         * visible and the rect fields are written by onDraw and read by the touch handlers, so
         * they describe the last frame drawn.
         */
        private boolean visible = false;
        /**
         * The screen-pixel bounds from the last draw, used for hit-testing.
         */
        private float left, right, top, bottom;

        /**
         * The room's location x becomes the longitude and location y the latitude, matching the
         * x/y projection in onDraw.
         */
        public PoiView(Room room) {
            item = room;
            mName = room.getRoomShortName();
            mIcon = room.getIco();
            mLongitude = room.getLocationX();
            mLatitude = room.getLocationY();
        }

        public String getName() {
            return mName;
        }

        public String getIcon() {
            return mIcon;
        }

        public Bitmap getImage() {
            return mImage;
        }

        public double getLongitude() {
            return mLongitude;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public void setVisible(boolean v) {
            visible = v;
        }

        public boolean isVisible() {
            return visible;
        }

        public Room getItem() {
            return item;
        }

        public void setRect(float left, float right, float top, float bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        public float getLeft() {
            return left;
        }

        public float getRight() {
            return right;
        }

        public float getTop() {
            return top;
        }

        public float getBottom() {
            return bottom;
        }
    }

}
