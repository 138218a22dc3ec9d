/*
 * Draws the game's screens from a few sprite sheets, mostly by copying rectangles whose screen
 * positions and source coordinates sit in static int tables. init must run before any drawing: it
 * copies the screen size, loads the sheets, scales the map tables by 136/100 in place and stores
 * the MIDlet used for locale lookups. Most draws go through drawImageClipped, which leaves the
 * clip narrowed, so methods that fill rectangles or draw text reset the clip first. Game state is
 * read from GameSession and PlayerState on each call. The map image is loaded on a background
 * thread and can be released and loaded again.
 */
package unnamed;

import app.MainMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields and methods are static, so the loaded sheets and the scaled tables are shared by
 * every caller and persist between screens.
 */
public final class GameRenderer
{
	/**
	 * Set at the end of init. drawLabelBar reads its locale to compare labels, so init must run
	 * before that method is called.
	 */
	private static MainMIDlet midlet;
    /**
     * Running total of the bytes of each image decoded through loadImage. init resets it to zero,
     * and later splash and map loads keep adding to it, including from the map loader thread.
     */
    public static int loadedBytes;
    /**
     * Copied from GameConfig by init. Until then both are zero, and screen-sized clips and fills
     * cover nothing.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * A sheet stays null when loadImage fails. Draws that go through drawImageClipped then skip
     * it, so a missing resource shows up as absent sprites rather than an exception.
     */
    private static Image logoImage;
    /**
     * Loaded and dropped by loadSplash and releaseSplash, not by init. drawSplash calls getWidth
     * on it, so it must be loaded first.
     */
    private static Image splashImage;
    private static Image playerImage;
    /**
     * Null until the thread started by startMapLoad calls setMapImage, and null again after
     * releaseMap. Several methods test it to choose between drawing the map and a loading screen.
     */
    private static Image mapImage;
    private static Image miscImage;
    private static Image weaponIconImage;
    private static Image electronicImage;
    private static Image greenImage;
    /**
     * Read by setClipToViewport as {x, y, width, height} in untranslated screen coordinates.
     */
    private static final int[] viewport = { 0, 0, 240, 320 };
    /**
     * One source rectangle {x, y, width, height} per slot in the weapon icon sheet: slot 0 starts
     * at source x 42 and slot 1 at 0. drawPulseIndicator indexes this table by slot, so only slots
     * 0 and 1 exist.
     */
    private static final int[][] weaponSlotRects = { { 42, 0, 42, 42 }, { 0, 0, 42, 42 } };
    /**
     * Screen point {x, y} toward which drawPulseIndicator slides the weapon icon over three steps.
     */
    private static final int[] slideTargets = { 173, 236 };
    /**
     * Six-int entries, here and in the tables below, read as {screen x, screen y, source x, source
     * y, width, height}. These four pieces of the electronic sheet sit at the left and right edges
     * (x 0 and 197), in an upper and a lower row (y 25 and 241).
     */
    private static final int[][] menuButtonRects = { { 0, 25, 0, 0, 44, 39 }, { 197, 25, 44, 0, 44, 39 }, { 0, 241, 0, 39, 44, 39 }, { 197, 241, 44, 39, 44, 39 } };
    /**
     * Three sets of four pieces from the electronic sheet, chosen by drawLabel: kind 3 uses set 0,
     * kind 2 uses set 1 and kind 1 uses set 2. Sets 0 and 2 use the same source cells and differ
     * only in screen position.
     */
    private static final int[][][] dialRects = 
    { 
    	{ { 88, 106, 0, 78, 61, 19 }, { 144, 117, 0, 116, 19, 61 }, { 88, 172, 0, 97, 61, 19 }, { 77, 117, 16, 116, 19, 61 } }, 
    	{ { 60, 61, 88, 0, 111, 35 }, { 172, 89, 88, 71, 35, 111 }, { 69, 200, 88, 35, 111, 35 }, { 33, 97, 124, 71, 35, 111 } },
    	{ { 88, 41, 0, 78, 61, 19 }, { 210, 117, 0, 116, 19, 61 }, { 88, 238, 0, 97, 61, 19 }, { 11, 117, 16, 116, 19, 61 } }
    };
    /**
     * Screen rectangle {x, y, width, height} of the message box. Its vertical center is 52 + 100 /
     * 2 = 102.
     */
    private static final int[] messageBoxRect = { 25, 52, 189, 100 };
    /**
     * Width and height of one fill tile. drawTiles steps by these.
     */
    private static final int[] tileSize = { 10, 10 };
    /**
     * Source rectangles of the four tile kinds. Kinds 1, 3 and 4 come from the misc sheet, and
     * kind 2 (tileRectB) comes from the green sheet.
     */
    private static final int[] tileRectA = { 136, 0, 10, 10 };
    private static final int[] tileRectB = { 0, 0, 10, 10 };
    private static final int[] tileRectC = { 160, 0, 10, 10 };
    private static final int[] tileRectD = { 172, 0, 10, 10 };
    /**
     * Strip drawn at (16, 1), 208 by 23 px, taken from source row 148.
     */
    private static final int[] hudRect = { 16, 1, 0, 148, 208, 23 };
    /**
     * Drawn at (20, 4) from source cell (0, 21), 19 px square. labelBarRect uses the same source
     * cell but shifts it by a frame number.
     */
    private static final int[] progressFrameRect = { 20, 4, 0, 21, 19, 19 };
    private static final int[] labelBarRect = { 202, 4, 0, 21, 19, 19 };
    /**
     * Screen rectangle of the progress fill. The width 59 is the full length, and it is scaled by
     * value / total.
     */
    private static final int[] progressFillRect = { 44, 3, 59, 6 };
    /**
     * Same shape for the fill in drawLabelBar, whose right end stays at 137 + 59 = 196.
     */
    private static final int[] barFillRect = { 137, 3, 59, 6 };
    /**
     * Track drawn at (42, 13), 29 by 13 px. It lies below the fill line at y 3, so the two do not
     * overlap.
     */
    private static final int[] progressTrackRect = { 42, 13, 106, 41, 29, 13 };
    /**
     * Right edge and top of the right-aligned clear and lost icons.
     */
    private static final int[] labelIconPosition = { 197, 13 };
    /**
     * Source rectangles {x, y, width, height} of the two icons, 51 and 55 px wide.
     */
    private static final int[] clearIconRect = { 0, 41, 51, 13 };
    private static final int[] lostIconRect = { 51, 41, 55, 13 };
    /**
     * Right edge and top of the glyph string spelled from the label, two pixels below the icons.
     */
    private static final int[] labelDigitsRect = { 197, 15 };
    /**
     * Source of the 'A' cell. The later letters follow in 9 px steps along x.
     */
    private static final int[] letterRects = { 83, 54, 9, 9 };
    /**
     * Source of the '0' cell. Digit n starts 8 × n px to its right.
     */
    private static final int[] digitRect = { 0, 54, 8, 9 };
    /**
     * Screen positions of the tens digit and the units digit drawn by drawCounter, 12 px apart to
     * match the cell width.
     */
    private static final int[][] counterDigitRects = { { 108, 0 }, { 120, 0 } };
    /**
     * Source of the '0' cell for drawCounter, 12 by 14 px, with the next digits following along x.
     */
    private static final int[] counterRect = { 0, 134, 12, 14 };
    /**
     * Strip covering rows 280 to 319, drawn by both drawStatusPanel and drawMap.
     */
    private static final int[] statusRect = { 14, 280, 0, 171, 212, 40 };
    /**
     * Six-int regions of the player sheet. drawPlayer draws playerRect, and drawStatusPanel draws
     * the helmet region.
     */
    private static final int[] helmetRect = { 80, 248, 196, 0, 83, 70 };
    private static final int[] playerRect = { 21, 209, 0, 0, 196, 111 };
    /**
     * One icon per weapon index 0 to 2. drawWeaponHud draws each one whose ammo count is not
     * negative.
     */
    private static final int[] weaponRectA = { 167, 286, 90, 0, 16, 14 };
    private static final int[] weaponRectB = { 186, 286, 106, 0, 15, 14 };
    private static final int[] weaponRectC = { 204, 287, 122, 0, 14, 14 };
    private static final int[][] weaponRects = { weaponRectA, weaponRectB, weaponRectC };
    /**
     * Source of the marker drawn over the selected weapon, at the matching weaponTypePositions
     * entry.
     */
    private static final int[] weaponTypeRect = { 178, 21, 20, 19 };
    private static final int[][] weaponTypePositions = { { 166, 285 }, { 184, 285 }, { 202, 285 } };
    /**
     * Six ammo pips 5 px apart. drawWeaponHud fills the first n of them.
     */
    private static final int[][] ammoPositions = { { 172, 309 }, { 177, 309 }, { 182, 309 }, { 187, 309 }, { 192, 309 }, { 197, 309 } };
    private static final int[] ammoSize = { 3, 6 };
    /**
     * Source of the '0' glyph for drawNumber, 8 by 11 px, with digits 1 to 9 following along x.
     */
    private static final int[] digitGlyphRect = { 0, 0, 8, 11 };
    /**
     * {x, y, step, fourth value}: drawNumber lays out a five-place field starting at x in 11 px
     * steps, and it does not read the fourth value.
     */
    private static final int[] numberOrigin = { 21, 288, 11, 0 };
    /**
     * Same layouts for the two timer digits. timerOrigin's fourth value is added to the units
     * digit's y, and it is 0.
     */
    private static final int[] timerGlyphRect = { 0, 0, 8, 11 };
    private static final int[] timerOrigin = { 111, 307, 11, 0 };
    /**
     * Hint pieces for drawButtons, in six-int form. resultHintRects is looped over, so each row it
     * holds is drawn.
     */
    private static final int[] introHintRect = { 72, 93, 0, 77, 97, 28 };
    private static final int[][] resultHintRects = { { 72, 141, 0, 105, 99, 28 } };
    private static final int[] mapHintRectA = { 72, 141, 99, 105, 51, 28 };
    private static final int[] mapHintRectB = { 122, 141, 97, 77, 47, 28 };
    private static final int[] reloadHintRect = { 95, 141, 0, 239, 51, 28 };
    /**
     * Three 25 px dialog icons, chosen by drawIcon.
     */
    private static final int[] dialogIconA = { 158, 77, 25, 25 };
    private static final int[] dialogIconB = { 183, 77, 25, 25 };
    private static final int[] dialogIconC = { 153, 16, 25, 25 };
    /**
     * Source of the 12 px cursor drawn on the map path.
     */
    private static final int[] mapCursorRect = { 146, 77, 12, 12 };
    /**
     * Source of the first marker icon, 20 by 16 px. Marker i uses the cell 20 × i px to the right.
     */
    private static final int[] mapIconRect = { 68, 239, 20, 16 };
    /**
     * Marker positions in map image coordinates. Unlike the path tables, init does not scale
     * these, and drawMap adds the pan offset to them.
     */
    private static final int[][] mapMarkers = { { 389, 303 }, { 289, 285 }, { 274, 187 }, { 172, 170 }, { 188, 75 }, { 93, 59 }, { 45, 160 } };
    /**
     * Pieces drawn once the map cursor reaches the end of its path.
     */
    private static final int[][] mapObjectRects = { { 82, 141, 182, 211, 26, 28 }, { 132, 141, 124, 105, 26, 28 } };
    /**
     * Six-int piece whose source x advances by its width, 26 px, for each map index.
     */
    private static final int[] mapSlotRect = { 107, 141, 0, 211, 26, 28 };
    /**
     * Six-int form, but the first two values are the bottom-right corner: drawDirection subtracts
     * the width and height and adds 1. Region 0's top-left is therefore (223 − 180 + 1, 314 − 80 +
     * 1) = (44, 235).
     */
    private static final int[][] mapRegionRects = { { 223, 314, 0, 111, 180, 80 }, { 223, 279, 180, 111, 130, 100 } };
    /**
     * Screen rectangle {x, y, width, height} of the drawHealthBar panel. init scales it to {146,
     * 227, 5, 53}.
     */
    private static final int[] panelRect = { 108, 167, 4, 39 };
    /**
     * The initializer computes 39 / 3 = 13 from the unscaled height, and init recomputes it as 53
     * / 3 = 17 after scaling.
     */
    public static int panelBarHeight = panelRect[3] / 3;
    /**
     * Vertical bob offsets for the weapon icon. After scaling by init they are 0, 10, 17, 20, 17,
     * 10, 0, −10, −17, −20, −17, −10, 0.
     */
    private static final int[] pulseTable = { 0, 8, 13, 15, 13, 8, 0, -8, -13, -15, -13, -8, 0 };
    /**
     * Top-left {x, y} of the map view for each map index, scaled by init. {144, 95} becomes {195,
     * 129}, {75, 0} becomes {102, 0} and {10, 0} becomes {13, 0}.
     */
    public static int[][] mapViewportOffsets = { { 144, 95 }, { 144, 95 }, { 144, 95 }, { 75, 0 }, { 75, 0 }, { 10, 0 }, { 10, 0 } };
    /**
     * For each map index, one or two segments {x1, y1, x2, y2} in map coordinates. Each segment
     * starts where the one before it ends, including across map indices. For even indices after 0
     * the first segment runs along x, and for odd indices it runs along y; drawMapView relies on
     * this to decide which coordinate to compare.
     */
    private static int[][][] mapPathSegments = 
    { 
    	{ { 291, 294, 291, 259 } }, 
    	{ { 291, 259, 291, 213 }, { 291, 213, 252, 213 } }, 
    	{ { 252, 213, 206, 213 }, { 206, 213, 206, 174 } }, 
    	{ { 206, 174, 206, 128 }, { 206, 128, 166, 128 } }, 
    	{ { 166, 128, 143, 128 }, { 143, 128, 143, 93 } }, 
    	{ { 143, 93, 143, 46 }, { 143, 46, 108, 46 } }, 
    	{ { 108, 46, 38, 46 }, { 38, 46, 38, 81 } } 
    };

    /**
     * Loads every sheet except the splash and the map, which have their own load calls.
     */
    public static final void init()
    {
        // Copied first because the drawing methods read these fields and never read GameConfig
        // themselves.
        screenWidth = GameConfig.screenWidth;
        screenHeight = GameConfig.screenHeight;
        
        // Reset before the loads, so right after init the total covers only these six sheets.
        loadedBytes = 0;
        logoImage = loadImage("/vaka.png");
        playerImage = loadImage("/player.png");
        miscImage = loadImage("/misc.png");
        weaponIconImage = loadImage("/weapon_icon.png");
        electronicImage = loadImage("/electronic.png");
        greenImage = loadImage("/green.png");
        // map coordinates are scaled by 136/100
        // Scaling works in place on the static arrays, so init must run only once; a second call
        // would multiply by 1.36 again. Integer division truncates: 291 becomes 39576 / 100 = 395,
        // and -8 becomes -10 because Java truncates toward zero.
        for (int i = 0; i < GameRenderer.mapPathSegments.length; ++i) 
        {
            for (int j = 0; j < GameRenderer.mapPathSegments[i].length; ++j) 
            {
                for (int k = 0; k < GameRenderer.mapPathSegments[i][j].length; ++k)  GameRenderer.mapPathSegments[i][j][k] = GameRenderer.mapPathSegments[i][j][k] * 136 / 100;
            }
        }
        for (int i = 0; i < GameRenderer.mapViewportOffsets.length; ++i) 
        {
            for (int j = 0; j < GameRenderer.mapViewportOffsets[i].length; ++j) GameRenderer.mapViewportOffsets[i][j] = GameRenderer.mapViewportOffsets[i][j] * 136 / 100;
        }
        // The bob table and the health panel get the same 136/100 factor. mapMarkers and the
        // sprite tables are not scaled.
        for (int i = 0; i < GameRenderer.pulseTable.length; ++i) GameRenderer.pulseTable[i] = GameRenderer.pulseTable[i] * 136 / 100;
        for (int i = 0; i < GameRenderer.panelRect.length; ++i) GameRenderer.panelRect[i] = GameRenderer.panelRect[i] * 136 / 100;
        // Must follow the scaling. The field initializer computed 13 from the unscaled 39, and the
        // bars are positioned with this value.
        GameRenderer.panelBarHeight = GameRenderer.panelRect[3] / 3;
        // Taken last. In this class only drawLabelBar reads it.
        GameRenderer.midlet = MainMIDlet.getInstance();
    }
    
    /**
     * The map is decoded on a separate thread so the caller does not wait. Until setMapImage runs,
     * mapImage is null: drawMapView returns early, the size getters return 0, and drawMap shows
     * the loading screen in state MAP.
     */
    public static final void startMapLoad() 
    {
        // A map already in memory is kept. releaseMap clears it, so the next call loads it again.
        if (GameRenderer.mapImage == null) 
        {
            new Thread() 
            {
                public final void run() 
                {
                    // If loading fails, loadImage returns null and setMapImage stores null, so
                    // drawMap keeps showing the loading screen in state MAP.
                    setMapImage(GameRenderer.loadImage("/map.jpg"));
                }
            }.start();
        }
    }
    
    /**
     * Dropping the reference before the gc request lets the decoded map be reclaimed. drawMapView,
     * drawMap and the size getters then behave as they did before loading.
     */
    public static final void releaseMap() 
    {
        if (GameRenderer.mapImage != null) 
        {
        	GameRenderer.mapImage = null;
            System.gc();
        }
    }

    /**
     * Kept until releaseSplash, so repeat calls reuse the same image.
     */
    public static final void loadSplash() 
    {
        if (GameRenderer.splashImage == null) 
        {
        	GameRenderer.splashImage = loadImage("/splash.jpg");
        }
    }
    public static final void releaseSplash() 
    {
        if (GameRenderer.splashImage != null) 
        {
        	GameRenderer.splashImage = null;
            System.gc();
        }
    }
    
    /**
     * Returns false and draws nothing when the logo did not load.
     */
    public static final boolean drawLogo(final Graphics graphics) 
    {
        if (GameRenderer.logoImage == null) 
        {
            return false;
        }
        // The clip is reset because earlier drawImageClipped calls may have left it narrowed, and
        // the fill must cover the whole screen.
        setClipToScreen(graphics);
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The logo is centered on both axes.
        graphics.drawImage(GameRenderer.logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        return true;
    }
    
    /**
     * Draws the whole splash at the top-left, clipped to its own size.
     */
    public static final void drawSplash(Graphics graphics)
    {
    	// getWidth is called directly, so loadSplash must have succeeded first. A null splash
    	// throws here instead of being skipped.
    	drawImageClipped(graphics, splashImage, 0, 0, 0, 0, splashImage.getWidth(), splashImage.getHeight());
    }
    
    /**
     * Returns null instead of throwing, so a missing or undecodable resource becomes nothing to
     * draw for drawImageClipped.
     */
    public static final Image loadImage(final String name) 
    {
        try 
        {
            final byte[] data = MainMIDlet.readResource(name);
            final Image image = Image.createImage(data, 0, data.length);
            // Counted only after createImage returns, so failed decodes do not add to loadedBytes.
            GameRenderer.loadedBytes += data.length;
            return image;
        }
        catch (final Exception ignored) { }
        return null;
    }
    
    /**
     * The clip is relative to the current translation. After translate(0, 20) it covers screen
     * rows 20 to screenHeight + 19.
     */
    public static final void setClipToScreen(final Graphics graphics) 
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Draws the sw×sh region at (sx, sy) of the image with its top-left at (x, y). It narrows the
     * clip to the target rectangle and draws the whole image shifted by (-sx, -sy). The clip is
     * left narrowed, so callers that fill rectangles or draw text afterwards reset it first. A null image returns without touching the clip.
     */
    private static void drawImageClipped(final Graphics graphics, final Image image, final int x, final int y, final int sx, final int sy, final int sw, final int sh) 
    {
        if (image == null) 
        {
            return;
        }
        graphics.setClip(x, y, sw, sh);
        graphics.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * x names the rightmost column of the target. A right edge of 197 with width 8 gives a left
     * edge of 190.
     */
    private static void drawImageRightAligned(final Graphics graphics, final Image image, final int x, final int y, final int sx, final int sy, final int sw, final int sh) 
    {
        drawImageClipped(graphics, image, x - sw + 1, y, sx, sy, sw, sh);
    }
    
    /**
     * kind picks the tile source: kinds 1, 3 and 4 from the misc sheet and kind 2 from the green
     * sheet. Other kinds run the loops but draw nothing.
     */
    public static final void drawTiles(final Graphics graphics, final int kind, final int x, final int y, final int width, final int height) 
    {
        final int tileWidth = GameRenderer.tileSize[0];
        final int tileHeight = GameRenderer.tileSize[1];
        // The <= bounds cover one tile beyond width and height when they are multiples of 10:
        // width 20 draws three columns, 30 px. Each tile is clipped only to itself, so the extra tiles are
        // not cut at the area edge.
        for (int i = 0; i <= width / tileWidth; ++i) 
        {
            for (int j = 0; j <= height / tileHeight; ++j) 
            {
                if (kind == 1) 
                {
                    drawImageClipped(graphics, GameRenderer.miscImage, x + i * tileWidth, y + j * tileHeight, GameRenderer.tileRectA[0], GameRenderer.tileRectA[1], GameRenderer.tileRectA[2], GameRenderer.tileRectA[3]);
                }
                else if (kind == 2) 
                {
                    drawImageClipped(graphics, GameRenderer.greenImage, x + i * tileWidth, y + j * tileHeight, GameRenderer.tileRectB[0], GameRenderer.tileRectB[1], GameRenderer.tileRectB[2], GameRenderer.tileRectB[3]);
                }
                else if (kind == 3) 
                {
                    drawImageClipped(graphics, GameRenderer.miscImage, x + i * tileWidth, y + j * tileHeight, GameRenderer.tileRectC[0], GameRenderer.tileRectC[1], GameRenderer.tileRectC[2], GameRenderer.tileRectC[3]);
                }
                else if (kind == 4) 
                {
                    drawImageClipped(graphics, GameRenderer.miscImage, x + i * tileWidth, y + j * tileHeight, GameRenderer.tileRectD[0], GameRenderer.tileRectD[1], GameRenderer.tileRectD[2], GameRenderer.tileRectD[3]);
                }
            }
        }
    }
    
    /**
     * Draws the fixed player region at (21, 209).
     */
    public static final void drawPlayer(final Graphics graphics) 
    {
        drawImageClipped(graphics, GameRenderer.playerImage, GameRenderer.playerRect[0], GameRenderer.playerRect[1], GameRenderer.playerRect[2], GameRenderer.playerRect[3], GameRenderer.playerRect[4], GameRenderer.playerRect[5]);
    }
    
    /**
     * Poses 1 and 2 share region 1 of mapRegionRects, and poses 3 and −1 use region 0.
     */
    public static final void drawDirection(final Graphics graphics, final int pose) 
    {
        // Poses other than 1, 2, 3 and -1 draw nothing.
        switch (pose) 
        {
            case 1:
            case 2: 
            {
                // Region 1's top-left works out to (223 − 130 + 1, 279 − 100 + 1) = (94, 180).
                drawImageClipped(graphics, GameRenderer.playerImage, GameRenderer.mapRegionRects[1][0] - GameRenderer.mapRegionRects[1][4] + 1, GameRenderer.mapRegionRects[1][1] - GameRenderer.mapRegionRects[1][5] + 1, GameRenderer.mapRegionRects[1][2], GameRenderer.mapRegionRects[1][3], GameRenderer.mapRegionRects[1][4], GameRenderer.mapRegionRects[1][5]);
                break;
            }
            
            case 3: 
            {
                drawImageClipped(graphics, GameRenderer.playerImage, GameRenderer.mapRegionRects[0][0] - GameRenderer.mapRegionRects[0][4] + 1, GameRenderer.mapRegionRects[0][1] - GameRenderer.mapRegionRects[0][5] + 1, GameRenderer.mapRegionRects[0][2], GameRenderer.mapRegionRects[0][3], GameRenderer.mapRegionRects[0][4], GameRenderer.mapRegionRects[0][5]);
                break;
            }
            
            case -1: 
            {
                // Pose -1 draws the same region as pose 3, moved down by half its height (40 px).
                // The translation is undone right after.
                graphics.translate(0, GameRenderer.mapRegionRects[0][5] / 2);
                drawImageClipped(graphics, GameRenderer.playerImage, GameRenderer.mapRegionRects[0][0] - GameRenderer.mapRegionRects[0][4] + 1, GameRenderer.mapRegionRects[0][1] - GameRenderer.mapRegionRects[0][5] + 1, GameRenderer.mapRegionRects[0][2], GameRenderer.mapRegionRects[0][3], GameRenderer.mapRegionRects[0][4], GameRenderer.mapRegionRects[0][5]);
                // The unary minus applies before halving. With height 80 both translations are 40
                // px, and with an odd height they would still match, since Java truncates toward
                // zero in both directions.
                graphics.translate(0, -GameRenderer.mapRegionRects[0][5] / 2);
                break;
            }
        }
    }
    
    /**
     * Labels are checked in order. One containing Messages.LOST_MARK gets the lost icon, one equal
     * to the localized clear text gets the clear icon, and one containing the localized map text
     * is spelled out with glyphs. Any other label draws only the frame cell and the fill.
     */
    public static final void drawLabelBar(final Graphics graphics, final String label, final int frame, final int color, final int value, final int total)
    {
        if (label == null) 
        {
            return;
        }
        // frame picks the frame cell. Cells are 19 px wide, so it starts at source x 19 × frame.
        drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.labelBarRect[0], GameRenderer.labelBarRect[1], GameRenderer.labelBarRect[2] + frame * GameRenderer.labelBarRect[4], GameRenderer.labelBarRect[3], GameRenderer.labelBarRect[4], GameRenderer.labelBarRect[5]);
        if (label.indexOf(Messages.LOST_MARK) >= 0) 
        {
            drawImageRightAligned(graphics, GameRenderer.miscImage, GameRenderer.labelIconPosition[0], GameRenderer.labelIconPosition[1], GameRenderer.lostIconRect[0], GameRenderer.lostIconRect[1], GameRenderer.lostIconRect[2], GameRenderer.lostIconRect[3]);
        }
        else if (label.equals(Messages.get(GameRenderer.midlet.locale, Messages.KEY_CLEAR))) 
        {
            drawImageRightAligned(graphics, GameRenderer.miscImage, GameRenderer.labelIconPosition[0], GameRenderer.labelIconPosition[1], GameRenderer.clearIconRect[0], GameRenderer.clearIconRect[1], GameRenderer.clearIconRect[2], GameRenderer.clearIconRect[3]);
        }
        else if (label.indexOf(Messages.get(GameRenderer.midlet.locale, Messages.KEY_MAP)) >= 0)
        {
            // digits and letters are drawn right to left
            int x = GameRenderer.labelDigitsRect[0];
            // Each glyph is right-aligned at x, then x moves left by the glyph width. For "12" the
            // '2' covers 190–197 and the '1' covers 182–189.
            for (int i = label.length() - 1; i >= 0; --i) 
            {
                final char c = label.charAt(i);
                // -1 is never used as a source: a non-digit clears digit and takes the letter path
                // instead.
                int offset = -1;
                boolean digit = true;
                switch (c) 
                {
                    
                    case '0': 
                    {
                        // '5' gives offset 40, so its cell starts at source x 40 on row 54.
                        offset = 0 * GameRenderer.digitRect[2];
                        break;
                    }
                    
                    case '1': 
                    {
                        offset = 1 * GameRenderer.digitRect[2];
                        break;
                    }
                    
                    case '2': 
                    {
                        offset = 2 * GameRenderer.digitRect[2];
                        break;
                    }
                    
                    case '3': 
                    {
                        offset = 3 * GameRenderer.digitRect[2];
                        break;
                    }
                    
                    case '4': 
                    {
                        offset = 4 * GameRenderer.digitRect[2];
                        break;
                    }
                    
                    case '5': 
                    {
                        offset = 5 * GameRenderer.digitRect[2];
                        break;
                    }
                    
                    case '6': 
                    {
                        offset = 6 * GameRenderer.digitRect[2];
                        break;
                    }
                    
                    case '7': 
                    {
                        offset = 7 * GameRenderer.digitRect[2];
                        break;
                    }
                    
                    case '8': 
                    {
                        offset = 8 * GameRenderer.digitRect[2];
                        break;
                    }
                    
                    case '9': 
                    {
                        offset = 9 * GameRenderer.digitRect[2];
                        break;
                    }
                    
                    default: 
                    {
                        digit = false;
                        break;
                    }
                }
                if (digit) 
                {
                    drawImageRightAligned(graphics, GameRenderer.miscImage, x, GameRenderer.labelDigitsRect[1], offset + GameRenderer.digitRect[0], GameRenderer.digitRect[1], GameRenderer.digitRect[2], GameRenderer.digitRect[3]);
                    x -= GameRenderer.digitRect[2];
                }
                else 
                {
                    // 999 marks "no glyph". Letter cells run A–H and then J–N, so 'J' is cell 8.
                    // 'I' and any other character are skipped without moving x.
                    int letterOffset = 999;
                    // Letters share source row 54 with the digits but start at source x 83. 'C' is
                    // at 83 + 18 = 101.
                    switch (c) 
                    {
                        case 'A':
                        {
                            letterOffset = 0 * GameRenderer.letterRects[2];
                            break;
                        }
                        case 'B': 
                        {
                            letterOffset = 1 * GameRenderer.letterRects[2];
                            break;
                        }
                        case 'C':
                        {
                            letterOffset = 2 * GameRenderer.letterRects[2];
                            break;
                        }
                        case 'D': 
                        {
                            letterOffset = 3 * GameRenderer.letterRects[2];
                            break;
                        }
                        case 'E': 
                        {
                            letterOffset = 4 * GameRenderer.letterRects[2];
                            break;
                        }
                        case 'F': 
                        {
                            letterOffset = 5 * GameRenderer.letterRects[2];
                            break;
                        }
                        case 'G': 
                        {
                            letterOffset = 6 * GameRenderer.letterRects[2];
                            break;
                        }
                        case 'H': 
                        {
                            letterOffset = 7 * GameRenderer.letterRects[2];
                            break;
                        }
                        case 'J': 
                        {
                            letterOffset = 8 * GameRenderer.letterRects[2];
                            break;
                        }
                        case 'K': 
                        {
                            letterOffset = 9 * GameRenderer.letterRects[2];
                            break;
                        }
                        case 'L': 
                        {
                            letterOffset = 10 * GameRenderer.letterRects[2];
                            break;
                        }
                        case 'M':
                        {
                            letterOffset = 11 * GameRenderer.letterRects[2];
                            break;
                        }
                        case 'N':
                        {
                            letterOffset = 12 * GameRenderer.letterRects[2];
                            break;
                        }
                    }
                    if (letterOffset != 999) 
                    {
                        drawImageRightAligned(graphics, GameRenderer.miscImage, x, GameRenderer.labelDigitsRect[1], letterOffset + GameRenderer.letterRects[0], GameRenderer.letterRects[1], GameRenderer.letterRects[2], GameRenderer.letterRects[3]);
                        x -= GameRenderer.letterRects[2];
                    }
                }
            }
        }
        // The fill lies at y 3 to 8, above the icon and glyph rows, so it would be clipped away if
        // the clip left by the last draw were kept.
        setClipToScreen(graphics);
        graphics.setColor(color);
        // The fill grows leftward from the right edge of a 59 px track at x 137, with width value ×
        // 59 / total. value = 1, total = 2 gives width 29 at x 167. total must be nonzero.
        graphics.fillRect(GameRenderer.barFillRect[0] + GameRenderer.barFillRect[2] - value * GameRenderer.barFillRect[2] / total, GameRenderer.barFillRect[1], value * GameRenderer.barFillRect[2] / total, GameRenderer.barFillRect[3]);
    }
    
    /**
     * Draws the frame cell and the track, then a fill that grows from the left. value 3 of total 4
     * fills 3 × 59 / 4 = 44 px.
     */
    public static final void drawProgressBar(final Graphics graphics, final int value, final int total) 
    {
        drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.progressFrameRect[0], GameRenderer.progressFrameRect[1], GameRenderer.progressFrameRect[2], GameRenderer.progressFrameRect[3], GameRenderer.progressFrameRect[4], GameRenderer.progressFrameRect[5]);
        drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.progressTrackRect[0], GameRenderer.progressTrackRect[1], GameRenderer.progressTrackRect[2], GameRenderer.progressTrackRect[3], GameRenderer.progressTrackRect[4], GameRenderer.progressTrackRect[5]);
        // The fill sits at y 3 to 8, outside the track's clip at y 13 to 25, so the clip must be
        // widened first.
        setClipToScreen(graphics);
        graphics.setColor(50943);
        // Fill width is value × 59 / total, growing from the left. total must be nonzero.
        graphics.fillRect(GameRenderer.progressFillRect[0], GameRenderer.progressFillRect[1], value * GameRenderer.progressFillRect[2] / total, GameRenderer.progressFillRect[3]);
    }
    
    public static final void drawHud(final Graphics graphics) 
    {
        drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.hudRect[0], GameRenderer.hudRect[1], GameRenderer.hudRect[2], GameRenderer.hudRect[3], GameRenderer.hudRect[4], GameRenderer.hudRect[5]);
    }
    
    /**
     * Layers from back to front: the HUD strip, the region-0 pose while a weapon is selected, the
     * helmet while not firing, the status strip and the two timer digits. Any exception thrown
     * while drawing is swallowed, and the layers after it are skipped for that call.
     */
    public static final void drawStatusPanel(final Graphics graphics, final boolean stopped, final int playerState, final int weaponIndex, final int firing, final int timer) 
    {
        try 
        {
            drawHud(graphics);
            // stopped hides both the pose and the helmet. Weapon index 5 never gets the pose.
            if (!stopped && playerState == PlayerState.SELECTED_WEAPON) 
            {
                if (weaponIndex != 5) 
                {
                    drawDirection(graphics, 3);
                }
            }
            if (!stopped) 
            {
                // The helmet needs firing == 0 and a player that is not DOWN. The state check
                // reads GameSession.player(), not the playerState argument.
                if (firing == 0 && GameSession.player().state != PlayerState.DOWN) 
                {
                    drawImageClipped(graphics, GameRenderer.playerImage, GameRenderer.helmetRect[0], GameRenderer.helmetRect[1], GameRenderer.helmetRect[2], GameRenderer.helmetRect[3], GameRenderer.helmetRect[4], GameRenderer.helmetRect[5]);
                }
            }
            // The strip is drawn after the helmet (rows 248 to 317), so it covers the helmet where
            // they overlap.
            drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.statusRect[0], GameRenderer.statusRect[1], GameRenderer.statusRect[2], GameRenderer.statusRect[3], GameRenderer.statusRect[4], GameRenderer.statusRect[5]);
            // timer is drawn as two digits, tens then units, 11 px apart: 47 uses cells 4 and 7.
            // Values outside 0–99 index past the ten digit cells.
            drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.timerOrigin[0], GameRenderer.timerOrigin[1], GameRenderer.timerGlyphRect[0] + GameRenderer.timerGlyphRect[2] * (timer / 10), GameRenderer.timerGlyphRect[1], GameRenderer.timerGlyphRect[2], GameRenderer.timerGlyphRect[3]);
            drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.timerOrigin[0] + GameRenderer.timerOrigin[2], GameRenderer.timerOrigin[1] + GameRenderer.timerOrigin[3], GameRenderer.timerGlyphRect[0] + GameRenderer.timerGlyphRect[2] * (timer % 10), GameRenderer.timerGlyphRect[1], GameRenderer.timerGlyphRect[2], GameRenderer.timerGlyphRect[3]);
        }
        catch (Exception ex) { }
    }
    
    /**
     * key is compared against Messages constants. Hint keys draw fixed pieces, pose keys draw a
     * drawDirection pose, and any other key draws nothing.
     */
    public static final void drawButtons(final Graphics graphics, final int key)
    {
        if (key == Messages.HINT_INTRO) 
        {
            drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.introHintRect[0], GameRenderer.introHintRect[1], GameRenderer.introHintRect[2], GameRenderer.introHintRect[3], GameRenderer.introHintRect[4], GameRenderer.introHintRect[5]);
        }
        else if (key == Messages.HINT_RESULT) 
        {
            for (int i = 0; i < GameRenderer.resultHintRects.length; ++i) 
            {
                drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.resultHintRects[i][0], GameRenderer.resultHintRects[i][1], GameRenderer.resultHintRects[i][2], GameRenderer.resultHintRects[i][3], GameRenderer.resultHintRects[i][4], GameRenderer.resultHintRects[i][5]);
            }
        }
        else if (key == Messages.HINT_MAP) 
        {
            drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.mapHintRectA[0], GameRenderer.mapHintRectA[1], GameRenderer.mapHintRectA[2], GameRenderer.mapHintRectA[3], GameRenderer.mapHintRectA[4], GameRenderer.mapHintRectA[5]);
            drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.mapHintRectB[0], GameRenderer.mapHintRectB[1], GameRenderer.mapHintRectB[2], GameRenderer.mapHintRectB[3], GameRenderer.mapHintRectB[4], GameRenderer.mapHintRectB[5]);
        }
        else if (key == Messages.HINT_RELOAD) 
        {
            // blinks: hidden every third frame
            if (GameSession.get().frame % 3 == 0) 
            {
                // Frames 0, 3, 6 and so on are skipped, so the hint is visible on two frames out
                // of three.
                return;
            }
            drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.reloadHintRect[0], GameRenderer.reloadHintRect[1], GameRenderer.reloadHintRect[2], GameRenderer.reloadHintRect[3], GameRenderer.reloadHintRect[4], GameRenderer.reloadHintRect[5]);
        }
        else
        {
            if (key == Messages.POSE_ARMS_UP) 
            {
                // Messages.get turns the key into a pose number. drawDirection draws only poses 1,
                // 2, 3 and −1.
                drawDirection(graphics, Messages.get(Messages.POSE_ARMS_UP));
                return;
            }
            if (key == Messages.POSE_RELOAD) 
            {
                drawDirection(graphics, Messages.get(Messages.POSE_RELOAD));
                return;
            }
            if (key == Messages.POSE_READY) 
            {
                drawDirection(graphics, Messages.get(Messages.POSE_READY));
                return;
            }
            if (key == Messages.POSE_FIRST_WEAPON) 
            {
                drawDirection(graphics, Messages.get(Messages.POSE_FIRST_WEAPON));
                return;
            }
            if (key == Messages.POSE_OTHER_WEAPON) 
            {
                drawDirection(graphics, Messages.get(Messages.POSE_OTHER_WEAPON));
                return;
            }
            if (key == Messages.POSE_FIRING) 
            {
                drawDirection(graphics, Messages.get(Messages.POSE_FIRING));
                return;
            }
        }
    }
    
    /**
     * lines must not be null. The text is centered on the screen width, not on the box, which
     * starts at x 25 and is 189 px wide.
     */
    public static final void drawMessageBox(final Graphics graphics, final String[] lines) 
    {
        final int centerY = GameRenderer.messageBoxRect[1] + GameRenderer.messageBoxRect[3] / 2;
        // Reset because earlier sprite draws may have left the clip narrowed to a small rectangle.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(4473924);
        // Both shapes get width and height + 1. drawRect covers one pixel more than its arguments,
        // so the outline reaches one pixel past the fill on the right and at the bottom.
        graphics.fillRect(GameRenderer.messageBoxRect[0], GameRenderer.messageBoxRect[1], GameRenderer.messageBoxRect[2] + 1, GameRenderer.messageBoxRect[3] + 1);
        graphics.setColor(6478960);
        graphics.drawRect(GameRenderer.messageBoxRect[0], GameRenderer.messageBoxRect[1], GameRenderer.messageBoxRect[2] + 1, GameRenderer.messageBoxRect[3] + 1);
        graphics.setColor(10026818);
        // The font is set on graphics, so the small system font stays in effect for later text
        // drawn with this Graphics, such as in drawLoadingScreen.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (lines.length) 
        {
            case 1: 
            {
                // The single line sits with its bottom on the center, slightly above the middle of
                // the box.
                graphics.drawString(lines[0], screenWidth / 2, centerY, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            }
            // Two lines sit on either side of the center.
            case 2: 
            {
                graphics.drawString(lines[0], screenWidth / 2, centerY, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawString(lines[1], screenWidth / 2, centerY, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            default: 
            {
                // Three or more lines stack downward, starting half the line count above the
                // center. Three 12 px lines have bottoms at 90, 102 and 114. No lines draw
                // only the box.
                final int top = centerY - lines.length / 2 * graphics.getFont().getHeight();
                for (int i = 0; i < lines.length; ++i) 
                {
                    graphics.drawString(lines[i], screenWidth / 2, top + i * graphics.getFont().getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                }
                break;
            }
        }
    }
    
    /**
     * ticks drives the dots animation. drawMap passes 0, which shows the text with no dots.
     */
    public static final void drawLoadingScreen(final Graphics graphics, final int ticks) 
    {
        setClipToScreen(graphics);
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        String text = Messages.get(MainMIDlet.getInstance().locale, Messages.KEY_LOADING);
        // Measured before the dots are added, so the left edge of the text stays put while dots
        // appear and vanish.
        final int stringWidth = graphics.getFont().stringWidth(text);
        if (ticks > 0) 
        {
            // Shows 1 to 3 dots, changing every three ticks. ticks = 1–2 gives one dot, 3–5 two,
            // 6–8 three, and 9 one again. ticks ≤ 0 shows none.
            for (int dots = Math.abs(ticks / 3) % 3 + 1, i = 0; i < dots; ++i) 
            {
                text = text + ".";
            }
        }
        graphics.setColor(13421772);
        // Adding half the font height to the center puts the text
        // roughly mid-screen. The text uses whatever font the Graphics already has.
        graphics.drawString(text, screenWidth / 2 - stringWidth / 2, screenHeight / 2 + graphics.getFont().getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    /**
     * Right-aligns number in a five-place field. 347 has three digits, so x = 21 + 11 × 2 = 43 and
     * the digits land at 43, 54 and 65. Numbers with more than five digits start left of x 21.
     */
    public static final void drawNumber(final Graphics graphics, final int number)
    {
        final String digits = String.valueOf(number);
        final int x = GameRenderer.numberOrigin[0] + GameRenderer.numberOrigin[2] * (5 - digits.length());
        for (int i = 0; i < digits.length(); ++i) 
        {
            // Each character is parsed as a digit, so number must be non-negative. A '-' would
            // make parseInt throw NumberFormatException.
            drawImageClipped(graphics, GameRenderer.miscImage, x + GameRenderer.numberOrigin[2] * i, GameRenderer.numberOrigin[1], GameRenderer.digitGlyphRect[0] + GameRenderer.digitGlyphRect[2] * Integer.parseInt(digits.substring(i, i + 1)), GameRenderer.digitGlyphRect[1], GameRenderer.digitGlyphRect[2], GameRenderer.digitGlyphRect[3]);
        }
    }
    
    /**
     * Draws the weapon icons, the marker on the selected weapon, and then up to six ammo pips.
     */
    public static final void drawWeaponHud(final Graphics graphics) 
    {
        final PlayerState player = PlayerState.current();
        for (int i = 0; i < GameRenderer.weaponRects.length; ++i) 
        {
            // A negative ammo value leaves that weapon's icon out.
            if (player.ammo(i) >= 0) 
            {
            	drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.weaponRects[i][0], GameRenderer.weaponRects[i][1], GameRenderer.weaponRects[i][2], GameRenderer.weaponRects[i][3], GameRenderer.weaponRects[i][4], GameRenderer.weaponRects[i][5]);
            }
        }
        final int selectedWeapon = player.selectedWeapon;
        if (selectedWeapon >= 0 && selectedWeapon < GameRenderer.weaponTypePositions.length) 
        {
            drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.weaponTypePositions[selectedWeapon][0], GameRenderer.weaponTypePositions[selectedWeapon][1], GameRenderer.weaponTypeRect[0], GameRenderer.weaponTypeRect[1], GameRenderer.weaponTypeRect[2], GameRenderer.weaponTypeRect[3]);
        }
        else 
        {
            // A selection outside 0 to 2 draws no marker and only prints the value.
            System.out.println("Weapon Type = " + selectedWeapon);
        }
        int index = -1;
        // index stays −1 unless a reload is running and the player is not firing.
        if (GameSession.player().reloadTimer != 0 && GameSession.player().firing == 0) 
        {
            index = GameSession.player().weapon.index();
        }
        // For weapon indices 6 and 7 during a reload, the pips blink: they are hidden in every odd
        // half-second of elapsed time (500 to 999 ms, 1500 to 1999 ms). Returning here skips only
        // the pips; the icons are already drawn.
        if ((index == 6 || index == 7) && GameSession.elapsedMillis() / 500L % 2L != 0L) 
        {
            return;
        }
        // Reset because the icon draws left the clip on the last icon.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(50943);
        // Each pip stands for maxBullets / 6 bullets, and the count is rounded up. With maxBullets
        // 30, each pip is 5 bullets: 12 bullets give 11 / 5 + 1 = 3 pips, and 30 give 6.
        // maxBullets must be at least 6, or the divisor is zero.
        int pips = (player.bulletCount() <= 0) ? 0 : ((player.bulletCount() - 1) / (player.maxBullets() / 6) + 1);
        for (int j = 0; j < pips; ++j) 
        {
            graphics.fillRect(GameRenderer.ammoPositions[j][0], GameRenderer.ammoPositions[j][1], GameRenderer.ammoSize[0], GameRenderer.ammoSize[1]);
        }
    }
    
    /**
     * Shows ceil(value / unit) as two digits, with value clamped at 0 first. For value = 95, unit =
     * 10 the count is 10, drawn as "1" then "0". unit must be nonzero.
     */
    public static final void drawCounter(final Graphics graphics, int value, final int unit)
    {
        if (value < 0) 
        {
            value = 0;
        }
        int count = value / unit;
        if (value % unit != 0) 
        {
            ++count;
        }
        // Reachable only when unit is negative.
        if (count < 0) 
        {
            count = 0;
        }
        // count must stay below 100 for the tens value to land on one of the ten digit cells.
        final int tens = count / 10;
        final int units = count % 10;
        drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.counterDigitRects[0][0], GameRenderer.counterDigitRects[0][1], GameRenderer.counterRect[0] + tens * GameRenderer.counterRect[2], GameRenderer.counterRect[1], GameRenderer.counterRect[2], GameRenderer.counterRect[3]);
        drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.counterDigitRects[1][0], GameRenderer.counterDigitRects[1][1], GameRenderer.counterRect[0] + units * GameRenderer.counterRect[2], GameRenderer.counterRect[1], GameRenderer.counterRect[2], GameRenderer.counterRect[3]);
    }
    
    /**
     * tilt is read from GameSession on each call. A non-negative tilt bobs the slot's icon at the
     * screen center and may show a prompt. A negative tilt slides the icon toward slideTargets,
     * using −tilt as the tick count.
     */
    public static final void drawPulseIndicator(Graphics graphics, final int slot)
    {
        final int tilt = GameSession.get().getTilt();
        if (tilt >= 0) 
        {
        	// tilt is non-negative here, so the index cycles through the 13 bob offsets, which are
        	// ±20 px after init's scaling.
        	final int bob = pulseTable[Math.abs(tilt) % pulseTable.length];
            // The bob is subtracted from y, so positive table values raise the icon. Centering
            // uses the slot's 42 px size, which gives (99, 139) before the bob on a 240 by 320
            // screen.
            drawImageClipped(graphics, weaponIconImage, screenWidth / 2 - weaponSlotRects[slot][2] / 2, screenHeight / 2 - weaponSlotRects[slot][3] / 2 - bob, weaponSlotRects[slot][0], weaponSlotRects[slot][1], weaponSlotRects[slot][2], weaponSlotRects[slot][3]);
            // The prompt shows only for tilt 5 to 20 and only while no reload runs. Slot 0 gets
            // POSE_FIRST_WEAPON; any other slot gets POSE_OTHER_WEAPON.
            if (GameSession.player().reloadTimer == 0 && tilt >= 5 && tilt <= 20) 
            {
                if (slot == 0) 
                {
                    drawButtons(graphics, Messages.POSE_FIRST_WEAPON);
                    // The return keeps the other-weapon prompt from also being drawn.
                    return;
                }
                drawButtons(graphics, Messages.POSE_OTHER_WEAPON);
            }
        }
        else 
        {
            // slide the icon towards the slide target over three steps
            final int slideTicks = -tilt;
            int startX = screenWidth / 2 - GameRenderer.weaponSlotRects[slot][2] / 2;
            final int startY = screenHeight / 2 - GameRenderer.weaponSlotRects[slot][3] / 2;
            final int targetX = GameRenderer.slideTargets[0];
            final int targetY = GameRenderer.slideTargets[1];

            // slideTicks 1 to 3 give step 1, 4 to 6 give step 2, 7 to 9 give step 3, and 10 or
            // more give step 4, which ends the slide. tilt 0 is handled above, so slideTicks is at
            // least 1.
            final int step = (slideTicks - 1) / 3 + 1;
            if (step <= 3) 
            {
                // The distance is divided by 3 before it is multiplied, so the icon stops slightly
                // short of the target. On a 240 by 320 screen it moves from (99, 139) by 24 and 32
                // px per step and ends at (171, 235) instead of (173, 236).
                drawImageClipped(graphics, GameRenderer.weaponIconImage, startX += (targetX - startX) / 3 * step, startY + (targetY - startY) / 3 * step, GameRenderer.weaponSlotRects[slot][0], GameRenderer.weaponSlotRects[slot][1], GameRenderer.weaponSlotRects[slot][2], GameRenderer.weaponSlotRects[slot][3]);
            }
            else if (GameSession.player().reloadTimer != 0) 
            {
                GameSession.player().fire();
            }
        }
    }
    
    /**
     * Draws the map window for the current map index and a cursor that walks that map's path as
     * tilt grows. Extra pieces are drawn once the cursor reaches the end.
     */
    public static final void drawMapView(final Graphics graphics)
    {
        if (GameRenderer.mapImage == null) 
        {
            return;
        }
        // The cursor walks along this map's path segment at 8 px per step. One step is four ticks
        // of tilt after the first ten. Below 10, steps is zero or negative and only the
        // blinking start point is drawn.
        final int tilt = GameSession.get().getTilt();
        final int mapIndex = GameSession.get().mapIndex;
        // mapIndex must be 0 to 6, the length of the viewport and path tables.
        final int viewX = GameRenderer.mapViewportOffsets[mapIndex][0];
        final int viewY = GameRenderer.mapViewportOffsets[mapIndex][1];
        int steps = (tilt - 10) / 4;
        int mapX1 = 0;
        int mapY1 = 0;
        int mapX2 = 0;
        int mapY2 = 0;
        // Map 0 has a single segment, so it never switches to a second one.
        if (mapIndex == 0) 
        {
            mapX1 = GameRenderer.mapPathSegments[mapIndex][0][0];
            mapY1 = GameRenderer.mapPathSegments[mapIndex][0][1];
            mapX2 = GameRenderer.mapPathSegments[mapIndex][0][2];
            mapY2 = GameRenderer.mapPathSegments[mapIndex][0][3];
        }
        else if (mapIndex % 2 == 0)
        {
        	mapX1 = GameRenderer.mapPathSegments[mapIndex][0][0];
            mapY1 = GameRenderer.mapPathSegments[mapIndex][0][1];
            mapX2 = GameRenderer.mapPathSegments[mapIndex][0][2];
            mapY2 = GameRenderer.mapPathSegments[mapIndex][0][3];
            // once the first segment is covered, continue on the second one
            if (mapX2 > mapX1 && mapX1 + steps * 8 >= mapX2 || mapX2 < mapX1 && mapX1 - steps * 8 <= mapX2) 
            {
                if (mapX2 > mapX1) 
                {
                    // The steps spent on the first segment, rounded up, are removed so that the
                    // cursor starts the second segment from its start point. After scaling, map 2
                    // runs from x 342 to 280, which is 62 px: 62 / 8 = 7 with a remainder, so 8
                    // steps are removed.
                    steps -= (mapX2 - mapX1) / 8;
                    if ((mapX2 - mapX1) % 8 != 0) 
                    {
                        --steps;
                    }
                }
                else 
                {
                    // For a leftward segment the difference is negative, and negating it gives the
                    // positive length. The remainder test works with either sign, because only a
                    // zero remainder matters.
                    steps -= -(mapX2 - mapX1) / 8;
                    if ((mapX2 - mapX1) % 8 != 0) 
                    {
                        --steps;
                    }
                }
                mapX1 = GameRenderer.mapPathSegments[mapIndex][1][0];
                mapY1 = GameRenderer.mapPathSegments[mapIndex][1][1];
                mapX2 = GameRenderer.mapPathSegments[mapIndex][1][2];
                mapY2 = GameRenderer.mapPathSegments[mapIndex][1][3];
            }
        }
        else 
        {
        	mapX1 = GameRenderer.mapPathSegments[mapIndex][0][0];
            mapY1 = GameRenderer.mapPathSegments[mapIndex][0][1];
            mapX2 = GameRenderer.mapPathSegments[mapIndex][0][2];
            mapY2 = GameRenderer.mapPathSegments[mapIndex][0][3];
            // After scaling, map 1 runs from y 352 to 289, which is 63 px, so 8 steps are removed
            // when it switches.
            if (mapY2 > mapY1 && mapY1 + steps * 8 >= mapY2 || mapY2 < mapY1 && mapY1 - steps * 8 <= mapY2) 
            {
                if (mapY2 > mapY1) 
                {
                    steps -= (mapY2 - mapY1) / 8;
                    if ((mapY2 - mapY1) % 8 != 0) 
                    {
                        --steps;
                    }
                }
                else 
                {
                    steps -= -(mapY2 - mapY1) / 8;
                    if ((mapY2 - mapY1) % 8 != 0) 
                    {
                        --steps;
                    }
                }
                mapX1 = GameRenderer.mapPathSegments[mapIndex][1][0];
                mapY1 = GameRenderer.mapPathSegments[mapIndex][1][1];
                mapX2 = GameRenderer.mapPathSegments[mapIndex][1][2];
                mapY2 = GameRenderer.mapPathSegments[mapIndex][1][3];
            }
        }
        // (viewX, viewY) is the top-left of the visible window in map coordinates. Cursor
        // positions below subtract it to become screen positions.
        drawImageClipped(graphics, GameRenderer.mapImage, 0, 0, viewX, viewY, screenWidth, screenHeight);
        // Until tilt reaches 10 the cursor stays at the start of the current segment.
        int i = mapX1;
        int j = mapY1;
        if (tilt >= 10) 
        {
            if (mapX2 > mapX1) 
            {
                // Each axis moves only when its two ends differ, and it is clamped at the end
                // point. On a segment along x, j stays at mapY1, which equals mapY2.
                if ((i = mapX1 + steps * 8) > mapX2) 
                {
                    i = mapX2;
                }
            }
            else if (mapX2 < mapX1 && (i = mapX1 - steps * 8) < mapX2) 
            {
                i = mapX2;
            }
            if (mapY2 > mapY1) 
            {
                if ((j = mapY1 + steps * 8) > mapY2) 
                {
                    j = mapY2;
                }
            }
            else if (mapY2 < mapY1 && (j = mapY1 - steps * 8) < mapY2) 
            {
                j = mapY2;
            }
            drawImageClipped(graphics, GameRenderer.miscImage, i - viewX, j - viewY, GameRenderer.mapCursorRect[0], GameRenderer.mapCursorRect[1], GameRenderer.mapCursorRect[2], GameRenderer.mapCursorRect[3]);
            // Reaching the first segment's end always causes the switch above, so both coordinates
            // at the end point means the final segment is done.
            if (i == mapX2 && j == mapY2) 
            {
                for (int k = 0; k < GameRenderer.mapObjectRects.length; ++k) 
                {
                    drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.mapObjectRects[k][0], GameRenderer.mapObjectRects[k][1], GameRenderer.mapObjectRects[k][2], GameRenderer.mapObjectRects[k][3], GameRenderer.mapObjectRects[k][4], GameRenderer.mapObjectRects[k][5]);
                }
                // Map 3 takes the slot cell at source x 26 × 3 = 78.
                drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.mapSlotRect[0], GameRenderer.mapSlotRect[1], GameRenderer.mapSlotRect[2] + GameRenderer.mapSlotRect[4] * mapIndex, GameRenderer.mapSlotRect[3], GameRenderer.mapSlotRect[4], GameRenderer.mapSlotRect[5]);
                return;
            }
        }
        else if (tilt / 2 % 2 == 0) 
        {
            // Before tilt 10 the start point blinks in pairs of ticks: it is shown at tilt 0 to 1,
            // 4 to 5 and 8 to 9, and hidden at 2 to 3 and 6 to 7.
            drawImageClipped(graphics, GameRenderer.miscImage, i - viewX, j - viewY, GameRenderer.mapCursorRect[0], GameRenderer.mapCursorRect[1], GameRenderer.mapCursorRect[2], GameRenderer.mapCursorRect[3]);
        }
    }
    
    /**
     * All three icons are centered using dialogIconB's size, which matches the others at 25 px.
     * icon 0 draws B, 1 draws C and 2 draws A; any other value draws nothing.
     */
    public static final void drawIcon(final Graphics graphics, final int icon)
    {
        if (icon == 0) 
        {
            drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.screenWidth / 2 - GameRenderer.dialogIconB[2] / 2, GameRenderer.screenHeight / 2 - GameRenderer.dialogIconB[3] / 2, GameRenderer.dialogIconB[0], GameRenderer.dialogIconB[1], GameRenderer.dialogIconB[2], GameRenderer.dialogIconB[3]);
        }
        else if (icon == 1) 
        {
            drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.screenWidth / 2 - GameRenderer.dialogIconB[2] / 2, GameRenderer.screenHeight / 2 - GameRenderer.dialogIconB[3] / 2, GameRenderer.dialogIconC[0], GameRenderer.dialogIconC[1], GameRenderer.dialogIconC[2], GameRenderer.dialogIconC[3]);
        }
        else if (icon == 2) 
        {
            drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.screenWidth / 2 - GameRenderer.dialogIconB[2] / 2, GameRenderer.screenHeight / 2 - GameRenderer.dialogIconB[3] / 2, GameRenderer.dialogIconA[0], GameRenderer.dialogIconA[1], GameRenderer.dialogIconA[2], GameRenderer.dialogIconA[3]);
        }
    }
    
    /**
     * kind 0 draws the four edge buttons when the condition below holds. Kinds 1 to 3 draw one
     * dial set each, and any other kind draws nothing.
     */
    public static final void drawLabel(final Graphics graphics, final int kind) 
    {
        if (kind == 0) 
        {
            // && binds tighter than ||. Buttons show in state DONE, always when displayMode is not
            // 1, and in state PLAY with displayMode 1 only on even player frames.
            if (GameSession.get().state == GameSession.DONE || GameSession.get().state == GameSession.PLAY && GameSession.player().displayMode == 1 && GameSession.player().frame % 2 == 0 || GameSession.player().displayMode != 1) 
            {
                for (int i = 0; i < 4; ++i) 
                {
                    drawImageClipped(graphics, GameRenderer.electronicImage, GameRenderer.menuButtonRects[i][0], GameRenderer.menuButtonRects[i][1], GameRenderer.menuButtonRects[i][2], GameRenderer.menuButtonRects[i][3], GameRenderer.menuButtonRects[i][4], GameRenderer.menuButtonRects[i][5]);
                }
            }
        }
        else if (kind == 3) 
        {
            for (int i = 0; i < 4; ++i) 
            {
                drawImageClipped(graphics, GameRenderer.electronicImage, GameRenderer.dialRects[0][i][0], GameRenderer.dialRects[0][i][1], GameRenderer.dialRects[0][i][2], GameRenderer.dialRects[0][i][3], GameRenderer.dialRects[0][i][4], GameRenderer.dialRects[0][i][5]);
            }
        }
        else if (kind == 2) 
        {
            for (int i = 0; i < 4; ++i) 
            {
                drawImageClipped(graphics, GameRenderer.electronicImage, GameRenderer.dialRects[1][i][0], GameRenderer.dialRects[1][i][1], GameRenderer.dialRects[1][i][2], GameRenderer.dialRects[1][i][3], GameRenderer.dialRects[1][i][4], GameRenderer.dialRects[1][i][5]);
            }
        }
        else if (kind == 1) 
        {
            for (int i = 0; i < 4; ++i) 
            {
                drawImageClipped(graphics, GameRenderer.electronicImage, GameRenderer.dialRects[2][i][0], GameRenderer.dialRects[2][i][1], GameRenderer.dialRects[2][i][2], GameRenderer.dialRects[2][i][3], GameRenderer.dialRects[2][i][4], GameRenderer.dialRects[2][i][5]);
            }
        }
    }
    
    /**
     * Subtracting the current translation keeps the clip at the viewport's absolute position. With
     * translate(0, 20), the clip starts at y −20 in translated coordinates, which is screen row 0.
     */
    public static final void setClipToViewport(final Graphics graphics)
    {
        graphics.setClip(-graphics.getTranslateX() + viewport[0], -graphics.getTranslateY() + viewport[1], viewport[2], viewport[3]);
    }
    
    /**
     * Returns 0 while no map is loaded, so callers get an empty size instead of a null reference.
     */
    public static final int getMapWidth() 
    {
        if (GameRenderer.mapImage != null) 
        {
            return GameRenderer.mapImage.getWidth();
        }
        return 0;
    }
    
    public static final int getMapHeight() 
    {
        if (GameRenderer.mapImage != null) 
        {
            return GameRenderer.mapImage.getHeight();
        }
        return 0;
    }
    
    /**
     * panX and panY pan the map in 5 px steps, and the markers move with it.
     */
    public static final void drawMap(final Graphics graphics, final int panX, final int panY)
    {
        // In state MAP with no map loaded, only the loading text is shown, without dots because
        // ticks is 0.
        if (GameRenderer.mapImage == null && GameSession.get().state == GameSession.MAP) 
        {
            drawLoadingScreen(graphics, 0);
            return;
        }
        // panX = −3 puts the map's left edge at x −15.
        final int x = panX * 5;
        final int y = panY * 5;
        setClipToScreen(graphics);
        graphics.drawImage(GameRenderer.mapImage, x, y, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < GameRenderer.mapMarkers.length; ++i)
        {
            // Marker 2 uses the icon at source x 68 + 40 = 108.
            drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.mapMarkers[i][0] + x, GameRenderer.mapMarkers[i][1] + y, GameRenderer.mapIconRect[0] + GameRenderer.mapIconRect[2] * i, GameRenderer.mapIconRect[1], GameRenderer.mapIconRect[2], GameRenderer.mapIconRect[3]);
        }
        // The strip is drawn last, so it stays on top of the map and the markers.
        drawImageClipped(graphics, GameRenderer.miscImage, GameRenderer.statusRect[0], GameRenderer.statusRect[1], GameRenderer.statusRect[2], GameRenderer.statusRect[3], GameRenderer.statusRect[4], GameRenderer.statusRect[5]);
    }
    
    /**
     * Draws a framed panel with three stacked bars, all 20 px lower than panelRect states.
     */
    public static final void drawHealthBar(final Graphics graphics, final int bottom, final int middle, final int top)
    {
        graphics.translate(0, 20);
        // The clip is set after translating, so it covers screen rows 20 to screenHeight + 19.
        setClipToScreen(graphics);
        // Each fill is smaller than the one before, which leaves rings. With the scaled panel, the
        // outer column at x 142 is the first color, 143 to 144 the second, 145 the first again,
        // and the interior 146 to 150 the last color.
        graphics.setColor(22528);
        graphics.fillRect(GameRenderer.panelRect[0] - 4, GameRenderer.panelRect[1] - 4, GameRenderer.panelRect[2] + 8, GameRenderer.panelRect[3] + 8);
        graphics.setColor(3061821);
        graphics.fillRect(GameRenderer.panelRect[0] - 3, GameRenderer.panelRect[1] - 3, GameRenderer.panelRect[2] + 6, GameRenderer.panelRect[3] + 6);
        graphics.setColor(22528);
        graphics.fillRect(GameRenderer.panelRect[0] - 1, GameRenderer.panelRect[1] - 1, GameRenderer.panelRect[2] + 2, GameRenderer.panelRect[3] + 2);
        graphics.setColor(0);
        graphics.fillRect(GameRenderer.panelRect[0], GameRenderer.panelRect[1], GameRenderer.panelRect[2], GameRenderer.panelRect[3]);
        // The three bars are stacked thirds of the panel, each panelBarHeight tall (17 after
        // init). Each fills up from the bottom of its third, bottom in the lowest third. With
        // bottom = 5 the bar spans y 273 to 277, just above 227 + 51. Values larger than
        // panelBarHeight run into the third above.
        if (bottom > 0) 
        {
            graphics.setColor(16763955);
            graphics.fillRect(GameRenderer.panelRect[0], GameRenderer.panelRect[1] + 2 * GameRenderer.panelBarHeight + (GameRenderer.panelBarHeight - bottom), GameRenderer.panelRect[2], bottom);
        }
        if (middle > 0) 
        {
            graphics.setColor(16750899);
            graphics.fillRect(GameRenderer.panelRect[0], GameRenderer.panelRect[1] + GameRenderer.panelBarHeight + (GameRenderer.panelBarHeight - middle), GameRenderer.panelRect[2], middle);
        }
        if (top > 0) 
        {
            graphics.setColor(16737843);
            graphics.fillRect(GameRenderer.panelRect[0], GameRenderer.panelRect[1] + (GameRenderer.panelBarHeight - top), GameRenderer.panelRect[2], top);
        }
        // Undoing the translation leaves the caller's coordinates as they were.
        graphics.translate(0, -20);
    }

	/**
	 * Called from the thread started by startMapLoad. It returns the image it stored.
	 */
	public static final Image setMapImage(Image image)
	{
        mapImage = image;
        return mapImage;
	}

}
