/*
 * Builds a small world end to end and checks the result. A hand-made config archive defines
 * objects, a wall, a roof and two tiles. One map sector is encoded by ContentMaker either into
 * archives or into a single flat file. MapBuilder.buildTileRegion turns it into tile flags,
 * heights, scene models and a minimap drawn on the Renderer. Later tests place objects and walls,
 * remove their collision again, run findPath, and route sprite codes through
 * Renderer.dispatchDraw. The global config is reloaded before each test, and each test uses its
 * own SceneRenderer and Renderer.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldTest {
    /**
     * The blue channel is full and the other two are empty. This colour is used by tile 1 (the
     * water tile) and by wall 1.
     */
    static final int BLUE = PackUtil.packCoords(255, 0, 29319, 0);
    SceneRenderer scene = new SceneRenderer();
    Renderer surface;

    /** Objects 0 (2 x 1, blocks its tiles) and 1 (a fence on one edge); wall 1; roof 1; tiles 1 (water, blocking) and 2. */
    @BeforeEach
    void loadConfig() throws Exception {
        Object[][] none = new Object[0][];
        byte[] config = ContentMaker.config(none, none, none, none, new Object[][] { item(4, 2, 1, 1, 0), item(4, 1, 1, 2, 0) },
                new Object[][] { item(5, 192, BLUE, BLUE, 1, 0) }, new Object[][] { item(6, 100, 3) },
                new Object[][] { item(7, BLUE, 4, 1), item(7, PackUtil.packCoords(0, 0, 29319, 0), 0, 0) }, none, none, none);
        GameFrame.loadConfig(-20568, ArchiveLoader.readEntry("config", (byte) 79, ContentMaker.archive(false, "config", config), 0), true);
        surface = new Renderer(300, 300, 5000, new client());
    }

    /**
     * Fills one config record following its section's layout. Each 's' position gets "box", and
     * every other position takes the next number in order, so there must be exactly one number per
     * non-'s' position.
     */
    static Object[] item(int section, int... numbers) {
        String layout = ContentMaker.CONFIG_LAYOUT[section];
        Object[] item = new Object[layout.length()];
        for (int t = 0, n = 0; t < item.length; t++) item[t] = layout.charAt(t) == 's' ? "box" : (Object) numbers[n++];
        return item;
    }

    /** Section m04949, sector 0 of the region around (2400, 2400); the other sections are missing. */
    static int[][] section() {
        int[][] s = ContentMaker.section();
        Arrays.fill(s[ContentMaker.HEIGHT], 20);
        Arrays.fill(s[ContentMaker.COLOUR], 40);
        // Indexes are x × 48 + y, the same layout the height check in the first test reads. The
        // raised corners are (41, 40) at 60 and (40, 41) at 100.
        s[ContentMaker.HEIGHT][41 * 48 + 40] = 60;
        s[ContentMaker.HEIGHT][40 * 48 + 41] = 100;
        s[ContentMaker.HORIZONTAL_WALL][10 * 48 + 10] = 1;
        s[ContentMaker.VERTICAL_WALL][12 * 48 + 10] = 1;
        s[ContentMaker.DIAGONAL][14 * 48 + 10] = 1;
        s[ContentMaker.DIAGONAL][16 * 48 + 10] = 12001;
        for (int i : new int[] { 30 * 48 + 30, 30 * 48 + 31, 31 * 48 + 30, 31 * 48 + 31 }) s[ContentMaker.ROOF][i] = 1;
        s[ContentMaker.DECORATION][20 * 48 + 30] = 1;
        // These two tiles and the four below become the object placements that placeObjects turns
        // into models and collision. The four get directions 0, 2, 4 and 6.
        s[ContentMaker.DIAGONAL][25 * 48 + 25] = s[ContentMaker.DIAGONAL][26 * 48 + 25] = 48001;
        for (int d = 0; d < 4; d++) {
            s[ContentMaker.DIAGONAL][5 * 48 + 5 + 3 * d] = 48002;
            s[ContentMaker.DIRECTION][5 * 48 + 5 + 3 * d] = 2 * d;
        }
        return s;
    }

    /**
     * With no directory, the sector is served from in-memory archives, with the heights in one
     * archive and the .dat and .loc data in another. With a directory, it is written as one .jm
     * file under gamedata/maps, and TrigTables.baseUrl points there only for the duration of the
     * build.
     */
    MapBuilder build(Path flatDir) throws Exception {
        MapBuilder world = new MapBuilder(scene, surface);
        int[][] s = section();
        if (flatDir == null) {
            world.landscapeData = ContentMaker.archive(true, "m04949.hei", ContentMaker.hei(s));
            world.mapData = ContentMaker.archive(true, "m04949.dat", ContentMaker.dat(s), "m04949.loc", ContentMaker.loc(s));
            world.buildTileRegion(0, 2400, 32377, 2400);
            return world;
        }
        Files.createDirectories(flatDir.resolve("gamedata/maps"));
        Files.write(flatDir.resolve("gamedata/maps/m04949.jm"), ContentMaker.jm(s));
        TrigTables.baseUrl = flatDir.resolve("gamedata").toUri().toURL();
        try {
            world.buildTileRegion(0, 2400, 32377, 2400);
        } finally {
            TrigTables.baseUrl = null;
        }
        return world;
    }

    /**
     * Reduces each model to its counts and hashes of only the used parts of its vertex and face
     * arrays. Two builds can then be compared model by model.
     */
    static List<Integer> shapes(SceneRenderer scene) {
        List<Integer> shapes = new ArrayList<>();
        for (SignedByteMath m : scene.models) {
            int n = m.vertexCount;
            shapes.addAll(List.of(n, m.faceCount, Arrays.hashCode(Arrays.copyOf(m.vertexX, n)), Arrays.hashCode(Arrays.copyOf(m.vertexY, n)),
                    Arrays.hashCode(Arrays.copyOf(m.vertexZ, n)), Arrays.deepHashCode(Arrays.copyOf(m.faceVertices, m.faceCount)),
                    Arrays.hashCode(Arrays.copyOf(m.faceBack, m.faceCount)), Arrays.hashCode(Arrays.copyOf(m.faceTag, m.faceCount))));
        }
        return shapes;
    }

    @Test
    void buildsTheRegionFromArchivesAndFromTheFlatFileAlike(@TempDir Path dir) throws Exception {
        MapBuilder world = build(null);
        int[][] flags = new int[96][96];
        // A horizontal wall sets 1 on its tile and 4 on the tile before it in y. A vertical wall
        // sets 2 on its tile and 8 on the tile before it in x. The two diagonal values set 32 and
        // 16, and the water tile sets 64.
        flags[10][10] = 1;
        flags[10][9] = 4;
        flags[12][10] = 2;
        flags[11][10] = 8;
        flags[14][10] = 32;
        flags[16][10] = 16;
        flags[20][30] = 64;
        assertArrayEquals(flags, world.tileFlags);
        int[] heights = section()[ContentMaker.HEIGHT];
        for (int x = 0; x < 95; x++) {
            for (int y = 0; y < 95; y++) {
                // At tile corners the height is three times the stored value. Outside the one
                // present 48 × 48 sector it is 0. The first coordinate passed is y × 128 and the
                // second is x × 128.
                int height = x < 48 && y < 48 ? 3 * heights[x * 48 + y] : 0;
                assertEquals(height, world.getInterpolatedHeight(109, y * 128, x * 128));
            }
        }
        // Inside a tile, the height comes from one of the tile's two triangles. Here fx = 64/128
        // and fy = 32/128 sum to less than 1, so the height is 60 + 0.5 × (180 − 60) + 0.25 × (300
        // − 60) = 180. The corners are 60 at (40, 40), 180 at (41, 40) and 300 at (40, 41).
        assertEquals(180, world.getInterpolatedHeight(109, 40 * 128 + 32, 40 * 128 + 64));
        // Past the diagonal, the triangle at corner (41, 41), of height 60, is used: 60 + (28/128)
        // × 240 + (28/128) × 120 = 138.75, rounded down to 138.
        assertEquals(138, world.getInterpolatedHeight(109, 40 * 128 + 100, 40 * 128 + 100));
        // 64 chunks of terrain, then walls and roofs of planes 0, 1 and 2
        assertEquals(448, scene.models.size());
        SignedByteMath terrain = scene.models.get(0);
        // A chunk of 12 × 12 tiles has 13 × 13 = 169 corners and 144 faces.
        assertEquals(169, terrain.vertexCount);
        assertEquals(144, terrain.faceCount);
        // tiles (0, 47) and (0, 48) next to the blank sector take two triangles each
        assertEquals(200000 + 97, terrain.faceTag[12]);
        SignedByteMath walls = scene.models.get(64);
        assertEquals(List.of(1, 3), List.of(walls.faceCount, scene.models.get(65).faceCount));
        // The wall top sits at ground height -60 (y grows downward) minus the wall height of 192
        // from its config entry.
        assertEquals(-60 - 192, walls.vertexY[1]);
        // Chunk 2 + 2 × 8 holds tiles 30–31, offset by 128 into plane 0's roof models.
        SignedByteMath roof = scene.models.get(128 + 2 + 2 * 8);
        assertEquals(8, roof.faceCount);
        assertEquals(3, roof.faceBack[0]);
        // The roof rises 100 above the ground and its faces take 3 as back colour, both from the
        // entry item(6, 100, 3).
        assertEquals(-60 - 100, Arrays.stream(roof.vertexY).min().getAsInt());
        // Index 192 is the first model after plane 0's roofs, and it has no faces.
        assertEquals(0, scene.models.get(128 + 64).faceCount);
        // the water tile's overlay and those of its four neighbours; its corners drop to 0
        SignedByteMath water = chunk(20, 30);
        assertEquals(5, Arrays.stream(water.faceBack).filter(c -> c == BLUE).count());
        assertEquals(List.of(0, -60), List.of(water.vertexY[vertex(20, 30)], water.vertexY[vertex(19, 30)]));

        List<Integer> fromArchives = shapes(scene);
        int[] pixels = surface.pixels.clone();
        // A fresh scene and surface ensure the flat-file build shares nothing with the archive
        // build. It must give the same flags, model shapes and minimap pixels.
        scene = new SceneRenderer();
        surface = new Renderer(300, 300, 5000, new client());
        MapBuilder flat = build(dir);
        assertArrayEquals(flags, flat.tileFlags);
        assertEquals(fromArchives, shapes(scene));
        assertArrayEquals(pixels, surface.pixels);
    }

    @Test
    void drawsTheMinimapThreePixelsATile() throws Exception {
        build(null);
        int[] p = surface.pixels;
        int w = surface.width;
        for (int i = 0; i < 3; i++) {
            // Tile (x, y) covers columns 3x to 3x + 2 and rows 3y to 3y + 2. The wall at (12, 10)
            // falls in column 36, and the water at (20, 30) starts at row 90, column 60.
            assertEquals(0x606060, p[30 * w + 30 + i]);
            assertEquals(0x606060, p[(30 + i) * w + 36]);
            assertEquals(0x606060, p[(30 + i) * w + 42 + i]);
            assertEquals(0x606060, p[(30 + i) * w + 50 - i]);
            assertEquals(0x2c5c2c, p[(3 + i) * w + 3 + i]);
            assertEquals(0x00007c, p[(90 + i) * w + 60 + i]);
        }
        assertEquals(0x2c5c2c, p[31 * w + 31]);
        assertEquals(0, p[286 * w]);
        // The drawn map is also kept as sprite 749, 285 pixels wide, with the same pixel at row
        // 30, column 31.
        assertEquals(285, surface.spriteWidth[749]);
        assertEquals(0x606060, surface.spritePixels[749][30 * 285 + 31]);
    }

    @Test
    void placesEachObjectOnceWithItsCollision() throws Exception {
        MapBuilder world = build(null);
        int[][] before = Arrays.stream(world.tileFlags).map(int[]::clone).toArray(int[][]::new);
        SignedByteMath box = new SignedByteMath(1, 1, false, false, false, false, false);
        box.addFace(new int[] { box.addVertex(10, 0, 0, 0) }, 1, 5, 6, 0);
        // The array is indexed by config id, so the single box model serves object 0.
        SignedByteMath[] models = new SignedByteMath[PixelRenderer.entryCount];
        models[Config.configIds[0]] = box;
        world.placeObjects((byte) 66, models);

        assertEquals(448 + 5, scene.models.size());
        SignedByteMath table = scene.models.get(452);
        assertNotSame(box, table);
        // The 2 × 1 object on tiles (25, 25) and (26, 25) is centred on their shared edge at x =
        // 128 × 26, plus the box's own 10. Its z is the middle of row 25.
        assertEquals(List.of(128 * 26 + 10, -60, 128 * 25 + 64), List.of(table.vertexX[0], table.vertexY[0], table.vertexZ[0]));
        SignedByteMath fence = scene.models.get(449);
        // The second fence, with direction 2, turns the box's x offset of 10 into −10 on z.
        assertEquals(List.of(128 * 5 + 64, -60, 128 * 8 + 64 - 10), List.of(fence.vertexX[0], fence.vertexY[0], fence.vertexZ[0]));
        // The placed models are new, and the input box keeps its own coordinates.
        assertEquals(10, box.vertexX[0]);
        int[][] f = world.tileFlags;
        assertEquals(List.of(64, 64, 2, 8, 4, 1, 8, 2, 1, 4), List.of(f[25][25], f[26][25], f[5][5], f[4][5], f[5][8], f[5][9], f[5][11], f[6][11],
                f[5][14], f[5][13]));
        // Placing the object sets ambience 35 at terrain corner (26, 25). Removing its collision
        // sets it back to 0.
        assertEquals(35, ambience(26, 25));

        world.removeObjectCollision(25, true, 25, 0);
        for (int d = 0; d < 4; d++) world.removeObjectCollision(5, true, 5 + 3 * d, 1);
        assertArrayEquals(before, world.tileFlags);
        assertEquals(0, ambience(26, 25));
    }

    SignedByteMath chunk(int x, int y) {
        // Chunks are 12 tiles square with 8 to a row. Tile (20, 30), for example, falls in chunk 1
        // + 2 × 8 = 17.
        return scene.models.get(x / 12 + y / 12 * 8);
    }

    /** The first vertex at terrain corner (x, y) in its chunk. */
    int vertex(int x, int y) {
        for (int v = 0;; v++) {
            if (chunk(x, y).vertexX[v] == x * 128 && chunk(x, y).vertexZ[v] == y * 128) return v;
        }
    }

    int ambience(int x, int y) {
        return chunk(x, y).vertexAmbience[vertex(x, y)];
    }

    @Test
    void wallCollisionSetsAndClearsEachDirectionAndPathsGoAround() throws Exception {
        MapBuilder world = build(null);
        int[][] before = Arrays.stream(world.tileFlags).map(int[]::clone).toArray(int[][]::new);
        // Each row is one direction: the flag on the tile itself, then for directions 0 and 1 the
        // neighbour's offset and the flag set on the neighbour.
        int[][] bits = { { 1, 0, -1, 4 }, { 2, -1, 0, 8 }, { 16 }, { 32 } };
        for (int d = 0; d < 4; d++) {
            world.addWallCollision(0, 40, 20, d, -10);
            assertEquals(bits[d][0], world.tileFlags[40][20]);
            if (d < 2) assertEquals(bits[d][3], world.tileFlags[40 + bits[d][1]][20 + bits[d][2]]);
            // Direction 2 shades terrain corner (41, 20), and the other directions shade (40, 20).
            assertEquals(35, ambience(d == 2 ? 41 : 40, 20));
            world.removeWallCollision(d, 40, (byte) 0, 0, 20);
            assertArrayEquals(before, world.tileFlags);
            assertEquals(0, ambience(d == 2 ? 41 : 40, 20));
        }

        int[] pathX = new int[8000];
        int[] pathY = new int[8000];
        assertEquals(3, world.findPath(false, 0, 10, 9, pathX, 10, pathY, 10, 10, 10));
        // The path links (10, 10) and (9, 9) through (9, 10), going around the wall between (10,
        // 10) and (10, 9).
        assertEquals(List.of(10, 9, 9, 10, 10, 9), List.of(pathX[0], pathX[1], pathX[2], pathY[0], pathY[1], pathY[2]));
        world.addWallCollision(0, 60, 60, 0, -10);
        world.addWallCollision(0, 60, 60, 1, -10);
        world.addWallCollision(0, 60, 61, 0, -10);
        world.addWallCollision(0, 61, 60, 1, -10);
        // The four walls around (60, 60) give 1 | 2 | 4 | 8 = 15, and findPath reports -1 with
        // either flag.
        assertEquals(15, world.tileFlags[60][60]);
        assertEquals(-1, world.findPath(false, 0, 50, 50, pathX, 60, pathY, 60, 60, 60));
        assertEquals(-1, world.findPath(true, 0, 50, 50, pathX, 60, pathY, 60, 60, 60));
    }

    @Test
    void dispatchDrawSendsEachCodeRangeToItsDrawer() {
        client host = new client();
        Renderer renderer = host.renderer = new Renderer(8, 8, 5000, host);
        renderer.host = host;
        int[] codes = { 7, 5007, 20007, 40007, 50007 };
        for (int i = 0; i < 5; i++) {
            // Code i resolves to sprite 1000 × i + 7, a 1 × 1 sprite holding i + 1. The pixel
            // value shows which sprite each code reached.
            renderer.spritePixels[1000 * i + 7] = new int[] { i + 1 };
            renderer.spriteWidth[1000 * i + 7] = renderer.spriteHeight[1000 * i + 7] = 1;
        }
        for (int i = 0; i < 5; i++) {
            renderer.clear(0);
            renderer.dispatchDraw(1, 2, 4, 5, 0, 0, codes[i], -50);
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    // The single pixel must fill the box of columns 1–3 and rows 2–4, and nothing
                    // else.
                    assertEquals(x >= 1 && x < 4 && y >= 2 && y < 5 ? i + 1 : 0, renderer.pixels[y * 8 + x]);
                }
            }
        }
    }
}
