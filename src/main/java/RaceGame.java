/*
 * Runs the racing game's screens and holds the static data they share: money, unlocks, place
 * counts and best times, which loadSave writes to and reads from one 1024-byte record. loadTables
 * reads the sprite, path and object tables from one resource, and loadMap reads per-waterway maps
 * from another. loadMapEntry then copies one waterway into the cur fields and releases the slot
 * arrays, so loadMap must run first. The drawing helpers walk those tables through start-index
 * arrays that carry one extra end entry. setScreen swaps screen objects among twelve slots,
 * following the flag last given to setState.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * Only the constructor and setScreen use the instance; every other member is static, so tables,
 * save data and map state are shared by whatever reads them.
 */
public final class RaceGame extends BaseCanvas
{

    /**
     * The state argument is the slot id of the first screen shown.
     */
    public RaceGame(MIDlet midlet, byte state, short canvWidth, short canvHeight)
    {
        super(midlet, canvWidth, canvHeight);

        SoundSettings.setSoundEnabled(false);
        setFrameDelay(83);
        // The camera is created and set active before setScreen, so it already exists when the
        // first screen's onEnter runs.
        PowerboatGame.camera = createCamera();

        PowerboatGame.camera.setActive(true);

        // Twelve slots: id 11 (PLAYING_SCREEN) is built as a PowerboatGame and any other id as a
        // MenuScreen.
        screens = new GameListener[12];
        setScreen(state);
    }

    /**
     * Stops the music and loads countdown with 5; this class only sets the value and never counts
     * it down.
     */
    public static void startCountdown()
    {
        SoundSettings.stopMusic();
        countdown = 5;
    }

    /**
     * The current screen gets onExit before anything changes. With stateFlag STAY its object stays
     * in its slot, and otherwise the slot is cleared. With CALL the object already in slot id is
     * reused; with any other flag a fresh one is built. onEnter then runs on the screen now
     * current.
     */
    public final synchronized void setScreen(byte id)
    {
        if (screens[screenIndex] != null)
            screens[screenIndex].onExit();
        if (stateFlag != STAY)
            screens[screenIndex] = null;
        screenIndex = id;
        // With CALL, slot id must already hold a screen, for example one left there by an earlier
        // switch made under STAY, and it must differ from the slot being left, which was just
        // cleared.
        if (stateFlag != CALL)
            screens[id] = id == PLAYING_SCREEN ? (GameListener) new PowerboatGame(this) : new MenuScreen(this);
        screens[id].onEnter();
    }

    /**
     * The flag stays in force for every later setScreen until it is set again.
     */
    public static void setState(byte state)
    {
        stateFlag = state;
    }

    public static int getState()
    {
        return stateFlag;
    }

    /**
     * A track starts only when id differs from the last one chosen, so picking the same waterway
     * twice in a row does not restart its music.
     */
    public static void selectWaterway(int id)
    {
        if (lastWaterway != id)
            SoundSettings.playTrack((byte) id, false);
        lastWaterway = id;
    }

    /**
     * Resetting lastWaterway to -1 makes the next selectWaterway play its track even for the
     * waterway that played before.
     */
    public static void stopWaterway()
    {
        SoundSettings.stopAll();
        lastWaterway = -1;
    }


    /**
     * true writes the in-memory state to record 1 of store "eB"; false reads it back. Either way
     * the record is created first, holding 1024 zero bytes, if it is missing.
     */
    public static void loadSave(boolean saveData)
    {
        // A new record is all zeros, so its first byte reads as no save and a load leaves the
        // current values in place.
        if (!SaveStore.hasRecord("eB"))
        {
            SaveStore.createRecord("eB");
            SaveStore.addRecord("eB", new byte[1024]);
        }

        if (saveData)
        { //SAVE
            // layout: flag byte, money in four bytes, the 27 unlocked[0] flags, one unlocked[1]
            // flag per boatPrices entry, then per row 9 count bytes and 12 four-byte records; 1 + 4
            // + 27 + 6 + 9 * 57 = 551 of the 1024 bytes. The load branch must read the same fields
            // in the same order, and changing any array length shifts every later field in
            // existing saves
            byte[] data = new byte[1024];
            int off = 0;
            int i, j;
            data[off++] = 1; //marks the record as holding a save
            // SaveStore.intBytes sets the byte order; the load branch rebuilds the value with
            // bytesToInt over the same four bytes in the same order.
            byte[] moneyBytes = SaveStore.intBytes(money);
            data[off++] = moneyBytes[0];
            data[off++] = moneyBytes[1];
            data[off++] = moneyBytes[2];
            data[off++] = moneyBytes[3];
            for (i = 0; i < unlocked[0].length; ++i)
                data[off++] = (byte) (unlocked[0][i] ? 1 : 0);
            for (i = 0; i < unlocked[1].length; ++i)
                data[off++] = (byte) (unlocked[1][i] ? 1 : 0);
            for (i = 0; i < 9; ++i)
            {
                for (j = 0; j < 9; ++j)
                    data[off++] = counts[i][j];
                for (j = 0; j < 12; ++j)
                {
                    byte[] recordBytes = SaveStore.intBytes(records[i][j]);
                    data[off++] = recordBytes[0];
                    data[off++] = recordBytes[1];
                    data[off++] = recordBytes[2];
                    data[off++] = recordBytes[3];
                }
            }
            SaveStore.writeRecord("eB", 1, data);
            return;
        }
        //LOAD
        byte[] data = SaveStore.readRecord("eB", 1);

        // Byte 0 stays zero until a save has been written; in that case money, unlocks, counts and
        // records keep their current values.
        if (data[0] != 0)
        {
            int offset = 1;
            int i, j;
            // Java evaluates arguments left to right, so the four offset++ pick up four
            // consecutive bytes in order.
            money = SaveStore.bytesToInt(data[offset++], data[offset++], data[offset++], data[offset++]);
            for (i = 0; i < unlocked[0].length; ++i)
                unlocked[0][i] = data[offset++] != 0;
            for (i = 0; i < unlocked[1].length; ++i)
                unlocked[1][i] = data[offset++] != 0;
            for (i = 0; i < 9; ++i)
            {
                for (j = 0; j < 9; ++j)
                    counts[i][j] = data[offset++];
                for (j = 0; j < 12; ++j)
                {
                    records[i][j] = SaveStore.bytesToInt(data[offset++], data[offset++], data[offset++], data[offset++]);
                }
            }
        }
        // The place totals are not stored in the record, so they are rebuilt from the loaded
        // counts; the save branch returns before this line.
        recomputeTotals();
    }

    /**
     * firstPlaces, secondPlaces and thirdPlaces add up counts for place 0, 1 and 2 over every row
     * and level, using the same column 3 * level + place as addScore
     */
    public static void recomputeTotals()
    {
        // The totals are built with +=, so they must start from zero on every call.
        firstPlaces = secondPlaces = thirdPlaces = 0;
        int i, j;
        for (i = 0; i < 9; ++i)
        {
            for (j = 0; j < 3; ++j)
            {
                firstPlaces += counts[i][3 * j + 0];
                secondPlaces += counts[i][3 * j + 1];
                thirdPlaces += counts[i][3 * j + 2];
            }
        }
    }

    /**
     * adds prize to money, counts a finish for places below 3 and files time among the four best
     * of its level; returns the slot within records[waterway] (0..11), or -1 when the time misses
     * the four
     */
    public static int addScore(int waterway, int time, int prize, int place, int level)
    {
        // The prize is paid even when the time misses the best four. The cap means 9500 plus 800
        // gives 9999.
        money += prize;
        if (money > 9999)
            money = 9999;
        // each counts row holds three levels of three places, so level 0..2 and place 0..2 give
        // columns 0..8; places 3 and up are not counted
        if (place < 3)
        {
            // counts holds bytes, and the cap at 99 keeps each entry far below the byte limit of
            // 127.
            counts[waterway][3 * level + place]++;
            if (counts[waterway][3 * level + place] > 99)
                counts[waterway][3 * level + place] = 99;
        }
        int i, j, k;
        // times is the same array as records[waterway], so the insert below writes straight into
        // the table that loadSave stores.
        int[] times = records[waterway];
        //keeps the four best results of a level sorted, inserting the new one where it fits
        for (i = 4 * level, j = i + 4; i < j; ++i)
        {
            // a zero slot is empty and lower results rank first; an equal time goes after the
            // one already stored
            if (times[i] != 0 && times[i] <= time)
                continue;
            // moves the later slots down one place, dropping the fourth; e.g. slots {50, 60, 0, 0}
            // and time 55 become {50, 55, 60, 0} and 4 * level + 1 is returned
            for (k = j; --k > i; )
            {
                times[k] = times[k - 1];
            }
            times[i] = time;
            return i;
        }
        return -1;
    }

    /**
     * The state is cleared before the save runs, so the record is overwritten with the fresh
     * defaults; recomputeTotals then finds every count at zero.
     */
    public static void resetGame()
    {
        initState();
        loadSave(true);
        recomputeTotals();
    }

    /**
     * Six names, matching the six boatPrices entries and the six boatStats rows.
     */
    public static final String[] boatNames = new String[]
    {
        "Tiger of the Sea", "The Flying Cat", "Roar of the Wind", "The Destroyer"
        , "Marine Leopard", "Furious Lion"
    };
    /**
     * Nine waterways, matching the nine rows of counts and records and the nine waterwayPrices.
     */
    public static final String[] waterwayNames = new String[]
    {
        "Amazon 01", "Amazon 02", "Amazon 03"
        , "Venice 01", "Venice 02", "Venice 03"
        , "Yellow River 01", "Yellow River 02", "Yellow River 03"
    };
    public static final String[] upgradeNames = new String[]
    {
        "Top Speed", "Turning", "Turbo"
    };
    public static final String[] buyMessages = new String[]
    {
        "Do you want to unlock this waterway?", "Are you sure you want to buy it?"
        , "You have unlocked a new waterway!", "You have bought a new boat!", "You do not have enough money!"
    };
    public static final String[] levelNames = new String[]
    {
        "Level 1", "Level 2", "Level 3"
    };
    /**
     * Kept between 0 and 9999 by addScore, and stored as four bytes by loadSave.
     */
    public static int money;
    /**
     * These three totals are derived from counts by recomputeTotals and are not saved.
     */
    public static int firstPlaces;
    public static int secondPlaces;
    public static int thirdPlaces;
    public static int countdown = 0;
    /**
     * Per waterway, twelve times: slots 4 * level to 4 * level + 3 hold the best four of a level
     * in ascending order, and 0 marks an empty slot.
     */
    public static final int[][] records = new int[9][12];
    public static final short[] waterwayPrices =
    {
        1600
        , 1600
        , 3000

        , 2600
        , 1800
        , 3000

        , 2400
        , 2888
        , 2500
    };
    /**
     * Its length also sizes unlocked[1] and the matching block of flags in the save.
     */
    public static final short[] boatPrices =
    {
        150,
        800, 1500, 3200, 4800, 6400
    };

    /**
     * Row 0 holds waterway prices and row 1 boat prices, so a single row index picks the kind of
     * purchase.
     */
    public static final short[][] prices = { waterwayPrices, boatPrices };
    /**
     * Both rows are left null here and allocated by initState.
     */
    public static final boolean[][] unlocked = new boolean[2][];
    /**
     * nine columns per row, column 3 * level + place
     */
    public static final byte[][] counts = new byte[9][9];
    /**
     * Three single-digit values per boat, for example "321" gives {3, 2, 1}.
     */
    public static final byte[][] boatStats =
    {
        parseDigits( "321" )
        , parseDigits( "234" )
        , parseDigits( "431" )
        , parseDigits( "315" )
        , parseDigits( "452" )
        , parseDigits( "534" )
    };

    /**
     * static initialisers run in text order, so unlocked, counts, records and boatPrices above
     * already exist when initState fills them
     */
    static
    {
        parseDigits( "DL]XLSLLL" );
        parseDigits( ":=B>D=:::" );
        // This gives unlocked its rows and sets the default unlocks and values at class load,
        // before any loadSave.
        initState();
    }

    /**
     * Per object, trackPos counts ticks spent on the current tile and trackIdx holds the tile
     * index that drawObject draws; both are sized like objW.
     */
    private static final int[] trackPos = new int[26];
    private static final int[] trackIdx = new int[26];
    /**
     * The number of ticks that advanceTrack adds on each call.
     */
    private static int trackStep = 1;
    /**
     * Width and height of each image indexed by a sprite number; drawing uses them for parts whose
     * kind is 0.
     */
    public static final short[] shapeX = new short[155];
    public static final short[] shapeY = new short[155];
    /**
     * Ninety-one entries, one for each whole degree from 0 to 90, read by sin.
     */
    public static final short[] sinTable = new short[91];
    /**
     * Sprite table filled by loadTables; an entry maps to the drawn id in spriteIds, with its
     * size, frame count, animation value and own flip flags.
     */
    public static final byte[] spriteIds = new byte[189];
    public static final byte[] spriteFlags = new byte[189];
    public static final short[] spriteFrames = new short[189];
    public static final byte[] spriteAnim = new byte[189];
    public static final short[] spriteW = new short[189];
    public static final byte[] spriteH = new byte[189];
    public static final short[] pathStart = new short[35];
    public static final short[] pathEnd = new short[35];
    /**
     * pathIndex[i] is the first part of path i, and its extra last entry ends the final path, so
     * drawPaths can always read pathIndex[id + 1].
     */
    public static final short[] pathIndex = new short[36];
    public static final byte[] pathKind = new byte[102];
    public static final short[] pathSprite = new short[102];
    public static final byte[] pathDx = new byte[102];
    public static final byte[] pathDy = new byte[102];
    public static final byte[] pathFlag = new byte[102];
    /**
     * Per object: the sizes used as mirror extents (objH for horizontal, objD for vertical) and a
     * draw offset in objOffX/objOffY.
     */
    public static final short[] objW = new short[26];
    public static final short[] objH = new short[26];
    public static final short[] objD = new short[26];
    /**
     * objStart[i] is the first tile entry of object i; the extra entry lets advanceTrack count an
     * object's tiles as objStart[i + 1] - objStart[i].
     */
    public static final short[] objStart = new short[27];
    /**
     * One entry longer than partCount so that partStart[t + 1] ends the parts of the last tile
     * too.
     */
    public static final short[] partStart = new short[252];
    /**
     * The number of ticks a tile lasts before advanceTrack moves to the next one.
     */
    public static final byte[] partCount = new byte[251];
    public static final byte[] objOffX = new byte[26];
    public static final byte[] objOffY = new byte[26];
    /**
     * Flat list of drawable parts, indexed through partStart; frameKind 0 names a shape image and
     * any other value a sprite table entry.
     */
    public static final byte[] frameKind = new byte[278];
    public static final short[] frameSprite = new short[278];
    public static final byte[] frameDx = new byte[278];
    public static final byte[] frameDy = new byte[278];
    public static final byte[] frameFlip = new byte[278];
    /**
     * mapSpanStart[s] is where span s begins in the four parallel arrays below.
     */
    public static final short[] mapSpanStart = new short[83];
    public static final byte[] mapTile = new byte[83];
    public static final byte[] mapDx = new byte[83];
    public static final byte[] mapDy = new byte[83];
    public static final byte[] mapFlip = new byte[83];
    /**
     * A waterway's shapes sit at waterwayShapeStart[w] onward, waterwayShapeCount[w] of them, in
     * the shapeKind, shapeFlip and shapeSlot arrays.
     */
    public static final short[] waterwayShapeStart = new short[9];
    public static final byte[] waterwayShapeCount = new byte[9];
    public static final byte[] shapeKind = new byte[36];
    public static final boolean[] shapeFlip = new boolean[36];
    public static final short[] shapeSlot = new short[36];
//MASKS
    public static final byte[][] collisionMasks = new byte[9][];
    public static final byte[][] routeCells = new byte[9][];
    public static final byte[][] routeOrders = new byte[9][];
    public static final byte[][] maskD = new byte[9][];
    public static final byte[][] maskE = new byte[9][];
    public static final byte[][] maskF = new byte[9][];
    public static final short[][] offsetTable = new short[9][];
    public static final byte[][] tilePaths = new byte[9][];
    public static final byte[][] tileData2 = new byte[9][];
    public static final byte[][] tileData3 = new byte[9][];
    public static final byte[][] tileDx = new byte[9][];
    public static final byte[][] tileDy = new byte[9][];
    /**
     * Header values read per waterway: the width and height are in cells, and the start tile and
     * heading come from the map file.
     */
    public static final byte[] waterwayRegion = new byte[9];
    public static final short[] waterwayWidth = new short[9];
    public static final short[] waterwayHeight = new short[9];
    public static final short[] startTileX = new short[9];
    public static final short[] startTileY = new short[9];
    public static final byte[] startHeading = new byte[9];
    public static final short[] backgroundImage = new short[9];
    //CURRENT
    public static byte[] curMask, curMaskD, curMaskF, curTile2, curTile3, curPaths, curDx, curDy;
    public static short[] curOffsets;
    public static int curW, curH;
    public static int curPxW, curPxH;
    public static int scrollRangeX, scrollRangeY;
    /**
     * routeX[o] and routeY[o] are the cell of route step o, or -1 where no cell has that order;
     * routeEnd is set by loadMapEntry.
     */
    public static final byte[] routeX = new byte[100], routeY = new byte[100];
    public static int routeEnd = 0;
    /**
     * The bounds that isOffscreen tests against.
     */
    public static int screenW = 240;
    public static int screenH = 240;
    public static int clipX = 0;
    public static int clipY = 0;

    /**
     * Each character becomes its code minus '0', so "321" gives {3, 2, 1}, and characters past '9'
     * give values above 9, for example ':' gives 10.
     */
    public static final byte[] parseDigits(String s)
    {
        int i = s.length();
        byte[] digits = new byte[i];
        while (--i >= 0)
            digits[i] = ( byte ) (s.charAt(i) - '0');
        return digits;
    }

    /**
     * unlocked gets new rows, while counts and records are zeroed in place, so their row arrays
     * stay the same objects.
     */
    private static void initState()
    {
        unlocked[0] = new boolean[27];
        unlocked[1] = new boolean[boatPrices.length];
        unlocked[0][0] = true;
        // Entries 0, 9 and 18 of unlocked[0] start unlocked, along with the first boat.
        unlocked[0][10 - 1] = true;
        unlocked[0][19 - 1] = true;
        unlocked[1][0] = true;
        money = 0;
        // -1 marks PowerboatGame's displayed money as not yet set.
        PowerboatGame.moneyShown = -1;
        firstPlaces = 0;
        secondPlaces = 0;
        thirdPlaces = 0;
        PowerboatGame.levelIndex = 0;
        PowerboatGame.selectedBoat = 0;
        PowerboatGame.selectedWaterway = 0;
        byte[] clearBytes = new byte[counts[0].length];
        for (int i = 0; i < counts.length; ++i)
            System.arraycopy(clearBytes, 0, counts[i], 0, clearBytes.length);
        int[] clearInts = new int[records[0].length];
        for (int i = 0; i < records.length; ++i)
            System.arraycopy(clearInts, 0, records[i], 0, clearInts.length);
    }

    /**
     * Reads "/x.dat" as one sequence with no headers or lengths for the fixed-size tables, so the
     * read order here must match the file byte for byte.
     */
    public static void loadTables()
    {
        DataInputStream tableIn = SaveStore.openResource("/x.dat");

        try
        {
            int i;
            // Eight bytes per sprite: byte, byte, short, byte, short, byte.
            for (i = 0; i < spriteIds.length; i++)
            {
                spriteIds[i] = tableIn.readByte();
                spriteFlags[i] = tableIn.readByte();
                spriteFrames[i] = tableIn.readShort();
                spriteAnim[i] = tableIn.readByte();
                spriteW[i] = tableIn.readShort();
                spriteH[i] = tableIn.readByte();
            }

            // Each path gives its start and end, then a part count followed by that many six-byte
            // parts, which are appended to the shared part arrays.
            short globalIdx = 0;
            short cnt;
            int j;
            for (i = 0; i < pathStart.length; i++)
            {
                pathStart[i] = tableIn.readShort();
                pathEnd[i] = tableIn.readShort();
                pathIndex[i] = globalIdx;
                cnt = tableIn.readShort();
                for (j = 0; j < cnt; j++)
                {
                    pathKind[globalIdx + j] = tableIn.readByte();
                    pathSprite[globalIdx + j] = tableIn.readShort();
                    pathDx[globalIdx + j] = tableIn.readByte();
                    pathDy[globalIdx + j] = tableIn.readByte();
                    pathFlag[globalIdx + j] = tableIn.readByte();
                }
                globalIdx += cnt;
            }
            pathIndex[pathIndex.length - 1] = globalIdx;

            globalIdx = 0;
            short globalPartIdx = 0;
            // Each object gives sizes and offsets, then a tile count; each tile gives its tick
            // length, then a part count and that many six-byte parts.
            for (i = 0; i < objW.length; i++)
            {
                objW[i] = tableIn.readShort();
                objH[i] = tableIn.readShort();
                objD[i] = tableIn.readShort();
                objOffX[i] = tableIn.readByte();
                objOffY[i] = tableIn.readByte();

                int tileCount = tableIn.readShort();
                objStart[i] = globalIdx;
                for (j = 0; j < tileCount; j++)
                {
                    partCount[globalIdx + j] = tableIn.readByte();
                    short partsCount = tableIn.readShort();
                    partStart[globalIdx + j] = globalPartIdx;
                    for (int k = 0; k < partsCount; k++)
                    {
                        frameKind[globalPartIdx + k] = tableIn.readByte();
                        frameSprite[globalPartIdx + k] = tableIn.readShort();
                        frameDx[globalPartIdx + k] = tableIn.readByte();
                        frameDy[globalPartIdx + k] = tableIn.readByte();
                        frameFlip[globalPartIdx + k] = tableIn.readByte();
                    }
                    globalPartIdx += partsCount;
                }
                globalIdx += tileCount;
            }
            // These end entries close the last object and the last tile, which advanceTrack and
            // the draw methods depend on.
            objStart[objW.length] = globalIdx;
            partStart[partCount.length] = globalPartIdx;

            for (i = 0; i < shapeX.length; i++)
            {
                shapeX[i] = tableIn.readShort();
            }
            for (i = 0; i < shapeY.length; i++)
            {
                shapeY[i] = tableIn.readShort();
            }
            for (i = 0; i < sinTable.length; ++i)
                sinTable[i] = tableIn.readShort();
            tableIn.close();
        } catch (Exception e)
        {
            //a broken resource leaves the tables partly filled
        }
    }

    /**
     * The header holds an int that is skipped, the byte length of the span block and nine byte
     * lengths, one per waterway. When onlyMap is true the span block is read into the map arrays;
     * otherwise it is skipped using its length.
     */
    public static void loadMap(int waterway, boolean onlyMap)
    { //waterway -1 reads every waterway, otherwise reading stops after that one
        DataInputStream tableIn = SaveStore.openResource("/v.map");
        try
        {
            tableIn.readInt();
            int globalPtr = tableIn.readInt();
            int[] ptrs = new int[9];
            int i, j, k;
            for (i = 0; i < ptrs.length; i++)
                ptrs[i] = tableIn.readInt();
            if (!onlyMap)
                tableIn.skip(globalPtr);
            else
            {
                short globalIdx = 0;
                for (i = 0; i < mapSpanStart.length; ++i)
                {
                    mapSpanStart[i] = globalIdx;
                    int spanLen = tableIn.readShort();
                    for (j = 0; j < spanLen; ++j)
                    {
                        mapTile[globalIdx + j] = tableIn.readByte();
                        mapDx[globalIdx + j] = tableIn.readByte();
                        mapDy[globalIdx + j] = tableIn.readByte();
                        mapFlip[globalIdx + j] = tableIn.readByte();
                    }
                    globalIdx += spanLen;
                }
            }
            // globalPtr now counts shapes, not bytes; with a single waterway that entry's shapes
            // start at index 0
            globalPtr = 0;
            for (i = 0; i < waterwayRegion.length; i++)
            {
                // Waterways other than the one asked for are skipped by their byte length from the
                // header, so none of their fields or shape slots are touched.
                if (waterway != -1 && waterway != i)
                {
                    tableIn.skip(ptrs[i]);
                    continue;
                }
                waterwayRegion[i] = tableIn.readByte();

                waterwayWidth[i] = tableIn.readShort();
                waterwayHeight[i] = tableIn.readShort();
                startTileX[i] = tableIn.readShort();
                startTileY[i] = tableIn.readShort();
                startHeading[i] = tableIn.readByte();
                backgroundImage[i] = tableIn.readShort();
                // Every mask or table below covers size cells, one per map cell in row order.
                int size = waterwayWidth[i] * waterwayHeight[i];

                // With waterway -1 the starts add up, for example counts 3 and 4 give starts 0, 3
                // and 7.
                waterwayShapeStart[i] = ( short ) globalPtr;
                int shapeCount = tableIn.readShort();
                waterwayShapeCount[i] = ( byte ) shapeCount;
                for (j = 0; j < shapeCount; ++j)
                {
                    byte kind = tableIn.readByte();
                    shapeKind[globalPtr + j] = kind;

                    boolean flip = tableIn.readByte() == 1;
                    shapeFlip[globalPtr + j] = flip;

                    int shapePtr = tableIn.readShort();
                    shapeSlot[globalPtr + j] = ( short ) shapePtr;
                    // For example, with size 6 the bytes 2, -3, 1 give the cells 1, 1, 0, 0, 0, 1.
                    if (kind == 2)
                    {
                        //run-length coded: a non-negative count of solid cells or a negative count of empty ones
                        collisionMasks[shapePtr] = new byte[size];
                        int pos = 0, len, solid;
                        byte val;
                        do
                        {
                            val = tableIn.readByte();
                            solid = val >= 0 ? 1 : 0;
                            len = solid == 1 ? val : -val;
                            for (k = 0; k < len; ++k)
                                collisionMasks[shapePtr][pos++] = ( byte ) solid;
                        } while (pos < size);
                    }
                    if (kind == 1)
                    {
                        routeCells[shapePtr] = new byte[size];
                        routeOrders[shapePtr] = new byte[size];
                        int pos = 0;
                        byte val;
                        do
                        {
                            val = tableIn.readByte();
                            // a negative byte marks that many cells -1 in routeCells with routeOrders
                            // left 0; a positive byte is one cell with routeCells = byte - 1 and
                            // routeOrders from the next byte; a zero is followed by run, value + 1
                            // and routeOrders, e.g. 0, 4, 3, 7 gives four cells with routeCells 2
                            // and routeOrders 7
                            if (val < 0)
                            {
                                int len = val * -1;
                                for (k = 0; k < len; ++k)
                                {
                                    routeCells[shapePtr][pos] = -1;
                                    pos++;
                                }
                            }
                            else if (val > 0)
                            {
                                routeCells[shapePtr][pos] = ( byte ) (val - 1);
                                routeOrders[shapePtr][pos] = tableIn.readByte();
                                pos++;
                            }
                            else
                            {
                                byte run = tableIn.readByte();
                                byte color = ( byte ) (tableIn.readByte() - 1);
                                byte order = tableIn.readByte();
                                for (k = 0; k < run; ++k)
                                {
                                    routeCells[shapePtr][pos] = color;
                                    routeOrders[shapePtr][pos] = order;
                                    pos++;
                                }
                            }
                        } while (pos < size);
                    }
                    if (kind == 0 && flip)
                    {
                        // palette pairs go to maskE and maskD; the cells then use the kind 1
                        // coding without the routeOrders byte
                        short paletteLen = tableIn.readShort();
                        maskE[shapePtr] = new byte[paletteLen];
                        maskD[shapePtr] = new byte[paletteLen];
                        for (k = 0; k < paletteLen; ++k)
                        {
                            maskE[shapePtr][k] = tableIn.readByte();
                            maskD[shapePtr][k] = tableIn.readByte();
                        }
                        int pos = 0;
                        maskF[shapePtr] = new byte[size];
                        byte val;
                        do
                        {
                            val = tableIn.readByte();
                            if (val < 0)
                            {
                                int len = val * -1;
                                for (k = 0; k < len; ++k)
                                {
                                    maskF[shapePtr][pos] = -1;
                                    pos++;
                                }
                            }
                            else if (val > 0)
                            {
                                maskF[shapePtr][pos] = ( byte ) (val - 1);
                                pos++;
                            }
                            else
                            {
                                byte run = tableIn.readByte();
                                byte color = ( byte ) (tableIn.readByte() - 1);
                                for (k = 0; k < run; ++k)
                                {
                                    maskF[shapePtr][pos] = color;
                                    pos++;
                                }
                            }
                        } while (pos < size);
                    }
                    if (kind == 0 && !flip)
                    {
                        // dataLen is the total number of path triples, used to size the three
                        // per-triple arrays before the cells are read.
                        int dataLen = tableIn.readInt();
                        offsetTable[shapePtr] = new short[size + 1];
                        short dataPos = 0;
                        short paletteLen = tableIn.readShort();
                        tileData2[shapePtr] = new byte[paletteLen];
                        tileData3[shapePtr] = new byte[paletteLen];
                        for (k = 0; k < paletteLen; ++k)
                        {
                            tileData2[shapePtr][k] = tableIn.readByte();
                            tileData3[shapePtr][k] = tableIn.readByte();
                        }
                        int pos = 0;
                        tilePaths[shapePtr] = new byte[dataLen];
                        tileDx[shapePtr] = new byte[dataLen];
                        tileDy[shapePtr] = new byte[dataLen];
                        byte val;
                        do
                        {
                            val = tableIn.readByte();
                            if (val < 0)
                            {
                                //cells without data share the current data position
                                int len = val * -1;
                                for (k = 0; k < len; ++k)
                                {
                                    offsetTable[shapePtr][pos] = dataPos;
                                    pos++;
                                }
                            }
                            else
                            {
                                // A positive byte is the cell's triple count, and a zero means the
                                // count follows in the next byte; for example 2 followed by two
                                // triples, then -1, gives cell 0 offset 0 and cell 1 offset 2.
                                byte count = val;
                                if (val == 0)
                                    count = tableIn.readByte();
                                offsetTable[shapePtr][pos] = dataPos;
                                for (k = 0; k < count; ++k)
                                {
                                    tilePaths[shapePtr][dataPos + k] = tableIn.readByte();
                                    tileDx[shapePtr][dataPos + k] = tableIn.readByte();
                                    tileDy[shapePtr][dataPos + k] = tableIn.readByte();
                                }
                                dataPos += count;
                                pos++;
                            }
                        } while (pos < size);
                        // the extra entry marks where the last cell's triples end
                        offsetTable[shapePtr][size] = dataPos;
                    }
                }
                globalPtr += shapeCount;
                // Once the chosen waterway is read, the rest of the file is left unread.
                if (i == waterway)
                    break;
            }
            tableIn.close();
        } catch (Exception ex)
        {
            //a broken resource leaves the map partly loaded
        }
    }

    /**
     * moves one entry from loadMap into the cur fields and scratch arrays, then drops every
     * entry's source arrays, so loadMap must run again before loadMapEntry can take another entry
     */
    public static void loadMapEntry(int i)
    {
        // Expects loadMap to have filled waterway i's shapes and their slot arrays since the last
        // call.
        int cnt = waterwayShapeCount[i];

        curW = waterwayWidth[i];
        curH = waterwayHeight[i];
        // cells are 24 pixels and scrollRangeX/Y are how far the 240-pixel view can move, e.g. 20
        // cells give 480 - 240 = 240; a map narrower than 10 cells gives a negative value
        curPxW = curW * 24;
        curPxH = curH * 24;
        scrollRangeX = curPxW - 240;
        scrollRangeY = curPxH - 240;

        int offset = waterwayShapeStart[i];
        int size = curW * curH;
        byte kind;
        boolean flip;
        short spr;
        int pos;
        int k;
        // Shapes are walked from last to first, so when two shapes share a kind the one listed
        // first sets the cur fields.
        for (i = cnt; --i >= 0; )
        {
            kind = shapeKind[offset + i];
            flip = shapeFlip[offset + i];
            spr = shapeSlot[offset + i];
            if (kind == 2)
            {
                //tag empty cells that touch solid ones with the values 2..5
                curMask = collisionMasks[spr];
                for (pos = 1; pos < curH - 1; ++pos)
                {
                    k = pos * curW;
                    for (int j = 1; j < curW - 1; ++j)
                    {
                        if (curMask[k + j] == 0)
                        {
                            if (curMask[k - curW + j] == 1)
                            {
                                if (curMask[k + j - 1] == 1)
                                    curMask[k + j] = 2;
                                else if (curMask[k + j + 1] == 1)
                                    curMask[k + j] = 3;
                            }
                            if (curMask[k + curW + j] == 1)
                            {
                                if (curMask[k + j - 1] == 1)
                                    curMask[k + j] = 4;
                                else if (curMask[k + j + 1] == 1)
                                    curMask[k + j] = 5;
                            }
                        }
                    }
                }
                // An empty corner cell is tagged by its position alone: top-left 2, top-right 3,
                // bottom-left 4, bottom-right 5.
                if (curMask[0] == 0)
                    curMask[0] = 2;
                if (curMask[curW - 1] == 0)
                    curMask[curW - 1] = 3;
                if (curMask[(curH - 1) * curW] == 0)
                    curMask[(curH - 1) * curW] = 4;
                if (curMask[curH * curW - 1] == 0)
                    curMask[curH * curW - 1] = 5;
                // Border columns look only up and down: the left column takes 2 or 4, the right
                // column 3 or 5.
                for (pos = 1; pos < curH - 1; ++pos)
                {
                    k = pos * curW;
                    if (curMask[k] == 0)
                    {
                        if (curMask[k - curW] == 1)
                            curMask[k] = 2;
                        else if (curMask[k + curW] == 1)
                            curMask[k] = 4;
                    }
                    if (curMask[k + (curW - 1)] == 0)
                    {
                        if (curMask[k + (curW - 1) - curW] == 1)
                            curMask[k + (curW - 1)] = 3;
                        else if (curMask[k + (curW - 1) + curW] == 1)
                            curMask[k + (curW - 1)] = 5;
                    }
                }
                // Border rows look only sideways: the top row takes 2 or 3, the bottom row 4 or 5.
                for (pos = 1; pos < curW - 1; ++pos)
                {
                    if (curMask[pos] == 0)
                    {
                        if (curMask[pos - 1] == 1)
                            curMask[pos] = 2;
                        else if (curMask[pos + 1] == 1)
                            curMask[pos] = 3;
                    }
                    if (curMask[pos + (curH - 1) * curW] == 0)
                    {
                        if (curMask[pos + (curH - 1) * curW - 1] == 1)
                            curMask[pos + (curH - 1) * curW] = 4;
                        else if (curMask[pos + (curH - 1) * curW + 1] == 1)
                            curMask[pos + (curH - 1) * curW] = 5;
                    }
                }
            }
            else if (kind == 1)
            {
                //collect the cell position stored for each index
                routeEnd = 0;
                byte[] colIdx = routeCells[spr];
                byte[] colMask = routeOrders[spr];
                // Cleared to -1 first, so orders that no cell carries can be told apart from real
                // cells.
                for (pos = routeX.length; --pos >= 0; )
                {
                    routeX[pos] = -1;
                    routeY[pos] = -1;
                }
                for (pos = 0; pos < size; ++pos)
                {
                    if (colIdx[pos] >= 0)
                    {
                        byte order = colMask[pos];
                        // For example, with curW 20 the cell at pos 45 gives x 5 and y 2; an order
                        // must be below 100 to fit routeX.
                        routeX[order] = ( byte ) (pos % curW);
                        routeY[order] = ( byte ) (pos / curW);
                        if (order > routeEnd)
                            routeEnd = order;
                    }
                }
                // Rounds the largest order up to an odd number: 6 becomes 7 and 7 stays 7.
                routeEnd = ((routeEnd >> 1) << 1) + 1;
            }
            else if (kind == 0 && flip)
            {
                curMaskD = maskD[spr];
                curMaskF = maskF[spr];
                for (pos = 0; pos < size; ++pos)
                {
                    // replaces each cell's palette index with the maskD entry it names, in place;
                    // the original indices are lost and empty cells keep -1
                    if (curMaskF[pos] >= 0)
                        curMaskF[pos] = curMaskD[curMaskF[pos]];
                }
            }
            else
            {
                // Any shape that is neither kind 2, kind 1 nor a flipped kind 0 is taken as the
                // per-cell path data.
                curOffsets = offsetTable[spr];
                curTile2 = tileData2[spr];
                curTile3 = tileData3[spr];
                curPaths = tilePaths[spr];
                curDx = tileDx[spr];
                curDy = tileDy[spr];
            }
        }
        //release the source data of every boat
        for (i = 9; --i >= 0; )
            collisionMasks[i] = null;
        for (i = 9; --i >= 0; )
        {
            routeCells[i] = null;
            routeOrders[i] = null;
        }
        for (i = 9; --i >= 0; )
        {
            tileData3[i] = null;
            tileData2[i] = null;
            tileDx[i] = null;
            tileDy[i] = null;
            tilePaths[i] = null;
            offsetTable[i] = null;
        }
        for (i = 9; --i >= 0; )
        {
            maskF[i] = null;
            maskE[i] = null;
            maskD[i] = null;
        }
    }

    /**
     * Draws the tile that advanceTrack has reached for this object.
     */
    public static void drawObject(GraphicsContext g, int tileIdx, int x, int y, int mirror)
    {
        drawObjectFrame(g, tileIdx, trackIdx[tileIdx], x, y, mirror);
    }

    /**
     * Draws the parts of tile frame of object tileIdx at x, y, with the object's offset
     * subtracted.
     */
    public static void drawObjectFrame(GraphicsContext g, int tileIdx, int frame, int x, int y, int mirror)
    { //mirror: 0 plain, 1 mirrored horizontally, 2 mirrored vertically
        int partEnd, partPtr;
        short spr, dx, dy;
        int px = 0, py = 0;
        int ox = objOffX[tileIdx];
        int oy = objOffY[tileIdx];
        // The anchor is mirrored too, for example objH 40 and offset 10 give 29.
        if (mirror == 1)
            ox = objH[tileIdx] - ox - 1;
        else if (mirror == 2)
            oy = objD[tileIdx] - oy - 1;

        int tileStart = objStart[tileIdx];
        // A tile's parts run from its partStart entry up to the next tile's entry.
        partEnd = partStart[tileStart + frame + 1];
        for (partPtr = partStart[tileStart + frame]; partPtr < partEnd; ++partPtr)
        {
            spr = frameSprite[partPtr];
            short frames;
            byte interval;
            // Shape parts take their size from shapeX/shapeY and have no animation; sprite parts
            // are looked up in the sprite table and swapped for their drawn id.
            if (frameKind[partPtr] == 0)
            {
                dx = shapeX[spr];
                dy = shapeY[spr];
                frames = 0;
                interval = 0;
            }
            else
            {
                dx = spriteW[spr];
                dy = spriteH[spr];
                frames = spriteFrames[spr];
                interval = spriteAnim[spr];
                spr = spriteIds[spr];
            }
            if (mirror == 0)
            {
                px = frameDx[partPtr];
                py = frameDy[partPtr];
            }
            else if (mirror == 1)
            {
                // The part is moved to the far side of the object: objH 40, frameDx 5 and width 10
                // give px 25.
                px = objH[tileIdx] - frameDx[partPtr] - dx;
                py = frameDy[partPtr];
            }
            else if (mirror == 2)
            {
                px = frameDx[partPtr];
                py = objD[tileIdx] - frameDy[partPtr] - dy;
            }
            // with XOR a bit set in both the part's own flip and mirror cancels out
            g.drawSprite(spr, x + px - ox, y + py - oy
                , dx, dy, frames, interval, frameFlip[partPtr] ^ mirror);
        }
    }

    /**
     * Like drawObjectFrame without mirroring; each part's own flip is passed through unchanged.
     */
    public static void drawPartGroup(GraphicsContext g, int tileIdx, int frame, int x, int y, int spriteOffset)
    { //spriteOffset is added to every sprite index
        short spr;
        short w, h;
        byte ox = objOffX[tileIdx];
        byte oy = objOffY[tileIdx];
        short frames;
        byte interval;
        int tileStart = objStart[tileIdx];
        int partEnd = partStart[tileStart + frame + 1];
        for (int i = partStart[tileStart + frame]; i < partEnd; ++i)
        {
            spr = frameSprite[i];
            if (frameKind[i] == 0)
            {
                w = shapeX[spr];
                h = shapeY[spr];
                frames = 0;
                interval = 0;
            }
            else
            {
                w = spriteW[spr];
                h = spriteH[spr];
                frames = spriteFrames[spr];
                interval = spriteAnim[spr];
                spr = spriteIds[spr];
            }
            g.drawSprite(spr + spriteOffset, x + frameDx[i] - ox, y + frameDy[i] - oy, w, h, frames, interval, frameFlip[i]);
        }
    }


    /**
     * moves object obj's animation on by trackStep ticks; after partCount ticks on a tile it goes to
     * the next tile, wrapping to the first after the last
     */
    public static void advanceTrack(int obj)
    {
        // For example, with partCount 3 and trackStep 1 the tile changes on every third call, and
        // the last tile wraps back to 0 through the modulo.
        int sector = trackIdx[obj];
        int offset = trackPos[obj]; //time counter
        int tileStart = objStart[obj];
        int segments = objStart[obj + 1] - tileStart;
        int segLength = partCount[tileStart + sector];
        offset += trackStep;
        if (offset >= segLength)
        {
            offset -= segLength;
            sector = (sector + 1) % segments;
        }
        trackIdx[obj] = sector;
        trackPos[obj] = offset;
    }

    /**
     * The sprite's own flip flags are XORed with flip, so a bit set in both cancels.
     */
    public static void drawSpriteList(GraphicsContext g, int sprite, int x, int y, int flip)
    {
        g.drawSprite(spriteIds[sprite], x, y, spriteW[sprite], spriteH[sprite], spriteFrames[sprite], spriteAnim[sprite], spriteFlags[sprite] ^ flip);
    }

    public static void drawSpriteAt(GraphicsContext g, int sprite, int x, int y)
    {
        drawSpriteList(g, sprite, x, y, 0);
    }

    /**
     * Does nothing while no camera exists.
     */
    public static void clearSlot(int slot)
    {
        if (PowerboatGame.camera != null)
            PowerboatGame.camera.slots[slot] = null;
    }

    /**
     * True only when the box lies wholly right of or below the screen, or wholly left of or above
     * the clip origin; with screenW 240, a box at x 230 of width 20 is still drawn.
     */
    public static final boolean isOffscreen(int x, int y, int w, int h)
    {
        return x > screenW || y > screenH || x + w < clipX || y + h < clipY;
    }

    /**
     * Draws the parts of path id, each offset by a signed byte from x0, y0, and skips parts that
     * lie fully outside the screen.
     */
    public static void drawPaths(GraphicsContext g, int id, int x0, int y0)
    {
        short i = pathIndex[id], e = pathIndex[id + 1];
        int px, py;
        for (; i < e; i++)
        {
            px = pathDx[i] + x0;
            py = pathDy[i] + y0;
            switch (pathKind[i])
            {
                case 0:
                    short w = shapeX[pathSprite[i]], h = shapeY[pathSprite[i]];

                    if (isOffscreen(px, py, w, h))
                        continue;
                    // A flag of 0 draws the whole image clipped to its own bounds; any other flag
                    // is passed to drawSprite as the flip.
                    if (pathFlag[i] == 0)
                    {
                        g.setClip(px, py, w, h);
                        g.drawImage(pathSprite[i], px, py);
                    }
                    else
                        g.drawSprite(pathSprite[i], px, py, w, h, 0, 0, pathFlag[i]);

                    continue;
                case 1:
                    if (isOffscreen(px, py, spriteW[pathSprite[i]], spriteH[pathSprite[i]]))
                        continue;
                    drawSpriteList(g, pathSprite[i], px, py, pathFlag[i]);

                    continue;
                // Part kinds other than 0 and 1 are ignored.
                default:
                    break;
            }
        }
    }

    /**
     * The mask keeps idx within one turn, so negative values wrap: 128 gives 45 degrees, 384 gives
     * 135 and reads sinTable[45], and -256 gives 270, which returns -sinTable[90].
     */
    public static final int sin(int idx)
    { //idx: 1024 steps per turn, table holds the first quarter in degrees
        int s = (idx & 0x3ff) * 360 >> 10;
        if (s < 0)
            s += 360;
        if (s < 90)
            return sinTable[s];
        if (s < 180)
            return sinTable[180 - s];
        if (s < 270)
            return -sinTable[s - 180];
        return -sinTable[360 - s];
    }

    /**
     * a number from 0 to n - 1
     */
    public static int random(int n)
    {
        // Uses java.util.Random.nextInt, which throws IllegalArgumentException when n is not
        // positive.
        return randomizer.nextInt(n);
    }

    /**
     * 256 steps are a quarter turn, so cos(0) = sin(256) = sinTable[90].
     */
    public static final int cos(int x)
    {
        return sin(256 - x);
    }

    /**
     * Values for setState: STAY keeps the outgoing screen's object, and CALL reuses the target
     * slot's object instead of building one.
     */
    final static byte STAY = 1;
    final static byte CALL = 2;
    private static final byte PLAYING_SCREEN = 11;
    private static final Random randomizer = new Random();
    /**
     * 0 is neither STAY nor CALL, so by default each switch drops the old screen and builds a new
     * one.
     */
    private static byte stateFlag = 0;
    /**
     * Built once at class load by parseDigits, one byte per character.
     */
    public static final byte[] encodedA = RaceGame.parseDigits( "676766673576877777777787766656646634639666655466866664666666663" ),
            encodedB = RaceGame.parseDigits( "998958=:999999=93" ), encodedC = RaceGame.parseDigits( "120210020" ),
            fullGlyphWidths = RaceGame.parseDigits( "9898779836879897988789;8987777757734739777757577;777757777777736:9=9355;938373368647468535886" );
    public static final char[] charTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 ".toCharArray(),
            charTableFull = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"#$%&\'()*+,-./:;<=>[\\]^_{|}~? ".toCharArray(),
            charSubset = "ADEHILMNOPRSTUWY ".toCharArray();
    /**
     * Each help line is a char array ending in a newline.
     */
    public static final char[][] helpLines =
    {
        "4/Left: Turn left\n".toCharArray(), "6/Right: Turn right\n".toCharArray(), "8/Down: Decrease Speed\n".toCharArray(), "5/Fire: Turbo On/ Off\n".toCharArray()
    };
    /**
     * -1 means no track has been chosen yet, so the first selectWaterway always plays.
     */
    private static int lastWaterway = -1;

}
