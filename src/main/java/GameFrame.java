/*
 * A java.awt.Frame that hosts a Component2 and shifts sizes, drawing and mouse input to account
 * for its title area, plus static helpers that parse a packed config archive into many parallel
 * static tables. The constructor picks heightOffset, then shows and sizes the frame through the
 * resize override. getGraphics moves the drawing origin down 24 pixels and processEvent moves
 * mouse Y up by the same 24, so the two stay in step. loadConfig loads the string.dat and
 * integer.dat entries into HuffmanCodec scratch fields, resets both read positions, then reads one
 * count and a block of columns per section. nextUnsignedShort is its cursor over the integer entry
 * and must only run while that entry is loaded.
 */
import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * Most methods bump a static call counter on entry and rethrow any RuntimeException through
 * Errors.wrapError, with a label built from the method tag and its arguments.
 */
final class GameFrame extends Frame {

    /**
     * Call counters; each is incremented by the method it is named after.
     */
    static int readStringCount;
    static int processEventCount;
    static int paintCount;
    private Component2 component;
    /**
     * Requested client width and height, kept so the constructor can pass them to resize once the
     * frame is visible.
     */
    private int frameWidth;
    private int frameHeight;
    static int getGraphicsCount;
    static int frameCounter = 0;
    static int nextShortCount;
    /**
     * Extra height added by resize for the window border; set to 28 or 48 in the constructor.
     */
    private int heightOffset;
    static int isAllowedCharCount;
    /**
     * One value per config item, filled by loadConfig; while it is read, Sequences.maxSize is
     * raised to the largest entry plus one.
     */
    static int[] sizes;
    /**
     * While this is 0, getGraphics translates the origin down 24 pixels before any debug shift.
     */
    private int graphicsMode = 0;
    static int resizeCount;
    static int loadConfigCount;

	/**
	 * Adds heightOffset to the requested height, so the caller asks only for the client area. For
	 * example, resize(512, 334) with an offset of 28 calls Frame.resize(512, 362).
	 */
	public final void resize(int width, int height) {
        try {
            resizeCount++;
            super.resize(width, heightOffset + height);
        } catch(RuntimeException runtimeexception) {
            throw Errors.wrapError(runtimeexception, "ta.resize(" + width + ',' + height + ')');
        }
    }

	/**
	 * Rejects ISO control characters first, so a control character that also appears in a table
	 * still fails. Otherwise it accepts a character that FileLoader.isWordChar allows, any entry
	 * of CharSets.specialChars, or a PacketBuffer.delimiters entry at index start or later. A
	 * start at or past the delimiter array's length skips that last check. A negative start throws
	 * on the first access, and the exception is wrapped.
	 */
	static final boolean isAllowedChar(char c, int start) {
        try {
            isAllowedCharCount++;
            if(Character.isISOControl(c)) return false;
            if(FileLoader.isWordChar(c, (byte) -55)) return true;
            char specials[] = CharSets.specialChars;
            for(int i = 0; i < specials.length; i++) if(specials[i] == c) return true;

            char delimiters[] = PacketBuffer.delimiters;
            for(int i = start; i < delimiters.length; i++)
                if(delimiters[i] == c) return true;

            return false;
        } catch(RuntimeException runtimeexception) {
            throw Errors.wrapError(runtimeexception, "ta.C(" + c + ',' + start + ')');
        }
    }

	/**
	 * Parses the two archive entries in a fixed column-major order: for each section it reads a
	 * count, allocates every array for that section, then reads one field for all entries before
	 * moving on to the next field. Any change to the loop order shifts every later read onto the
	 * wrong bytes.
	 */
	static final void loadConfig(int key, byte[] data, boolean members) {
        // Captured before any reading, so the toggle at the end flips the debug state the caller
        // had, not one changed during loading.
        boolean wasDebug = client.debug;
        try {
            loadConfigCount++;
            // Each archive entry is loaded into a scratch field and its read position is reset to
            // 0, so a repeated load starts at the front of the new data.
            HuffmanCodec.scratchBytes = ArchiveLoader.readEntry("string.dat", (byte) 79, data, 0);
            Crc64Table.readPos = 0;
            HuffmanCodec.scratchBuffer = ArchiveLoader.readEntry("integer.dat", (byte) 79, data, 0);
            Errors.intReadPos = 0;
            // the offsets added to key only give the expected arguments when key is -20568
            ImageSource.itemCount = nextUnsignedShort(2);
            NullTermStringReader.tables = new int[ImageSource.itemCount];
            CharMap.texts = new String[ImageSource.itemCount];
            LookupTables.table = new int[ImageSource.itemCount];
            BufferPool.poolNames = new String[ImageSource.itemCount];
            CacheFile.itemMembers = new int[ImageSource.itemCount];
            sizes = new int[ImageSource.itemCount];
            ErrorReporter.scratchInts = new int[ImageSource.itemCount];
            Crc64Table.names = new String[ImageSource.itemCount];
            HuffmanCodec.scratchInts = new int[ImageSource.itemCount];
            Errors.table = new int[ImageSource.itemCount];
            PacketStream.sourceKeys = new int[ImageSource.itemCount];
            for(int i = 0; i < ImageSource.itemCount; i++) BufferPool.poolNames[i] = NullTermStringReader.readString(PacketStream.xor(key, 19334));

            for(int i = 0; i < ImageSource.itemCount; i++) Crc64Table.names[i] = NullTermStringReader.readString(key + 13446);

            for(int i = 0; i < ImageSource.itemCount; i++) CharMap.texts[i] = NullTermStringReader.readString(key + 13446);

            // maxSize is not reset here, so it only grows across loads. For sizes 10, 40 and 25
            // starting from 0, it ends at 41.
            for(int i = 0; i < ImageSource.itemCount; i++) {
                sizes[i] = nextUnsignedShort(2);
                if(Sequences.maxSize < 1 + sizes[i]) Sequences.maxSize = 1 + sizes[i];
            }

            for(int i = 0; i < ImageSource.itemCount; i++) Errors.table[i] = CharMap.nextInt(-1283778167);

            for(int i = 0; i < ImageSource.itemCount; i++) HuffmanCodec.scratchInts[i] = ValueReader.readValue(48000);

            for(int i = 0; i < ImageSource.itemCount; i++) LookupTables.table[i] = ValueReader.readValue(key + 68568);

            for(int i = 0; i < ImageSource.itemCount; i++) ErrorReporter.scratchInts[i] = nextUnsignedShort(2);

            for(int i = 0; i < ImageSource.itemCount; i++) PacketStream.sourceKeys[i] = CharMap.nextInt(-1283778167);

            for(int i = 0; i < ImageSource.itemCount; i++) NullTermStringReader.tables[i] = ValueReader.readValue(key + 68568);

            for(int i = 0; i < ImageSource.itemCount; i++) CacheFile.itemMembers[i] = ValueReader.readValue(48000);

            // Runs after every per-item loop so the placeholders overwrite what was read. It only
            // touches items whose itemMembers entry is 1 and only when members is false. sizes,
            // sourceKeys and HuffmanCodec.scratchInts keep their read values.
            for(int i = 0; i < ImageSource.itemCount; i++) {
                if(!members && CacheFile.itemMembers[i] == 1) {
                    BufferPool.poolNames[i] = "Members object";
                    Crc64Table.names[i] = "You need to be a member to use this object";
                    Errors.table[i] = 0;
                    CharMap.texts[i] = "";
                    LookupTables.table[i] = 0;
                    ErrorReporter.scratchInts[i] = 0;
                    NullTermStringReader.tables[i] = 1;
                }
            }

            // Second section: every array below is sized by Sequences.count, and TableSet.tables
            // gets a fixed row of 12 values per entry.
            Sequences.count = nextUnsignedShort(2);
            Offsets.offsets = new int[Sequences.count];
            Palette.palette = new int[Sequences.count];
            Component2.thumbs = new int[Sequences.count];
            PixelTables.paletteTable = new int[Sequences.count];
            StringDecoder.labels = new String[Sequences.count];
            Tracker.values = new int[Sequences.count];
            BufferPool.pool = new int[Sequences.count];
            PixelTables.pixelTable = new int[Sequences.count];
            ImageSource.keys = new String[Sequences.count];
            PixelTables.sampleTable = new int[Sequences.count];
            OffsetData.offsets = new int[Sequences.count];
            LookupTables.lookupTable = new int[Sequences.count];
            CacheFile.labels = new String[Sequences.count];
            StringDecoder.scratchBuffer = new int[Sequences.count];
            TableSet.tables = new int[Sequences.count][12];
            Sequences.levels = new int[Sequences.count];
            DataBuffers.scratchBuffer = new int[Sequences.count];
            WordTable.wordTable = new int[Sequences.count];
            for(int i = 0; i < Sequences.count; i++) CacheFile.labels[i] = NullTermStringReader.readString(key + 13446);

            for(int i = 0; i < Sequences.count; i++) ImageSource.keys[i] = NullTermStringReader.readString(-7122);

            for(int i = 0; i < Sequences.count; i++) WordTable.wordTable[i] = ValueReader.readValue(48000);

            for(int i = 0; i < Sequences.count; i++) Sequences.levels[i] = ValueReader.readValue(48000);

            for(int i = 0; i < Sequences.count; i++) PixelTables.paletteTable[i] = ValueReader.readValue(48000);

            for(int i = 0; i < Sequences.count; i++) Palette.palette[i] = ValueReader.readValue(48000);

            for(int i = 0; i < Sequences.count; i++) BufferPool.pool[i] = ValueReader.readValue(key + 68568);

            // Row-major: all 12 values for entry 0 are read before entry 1. A stored 255 becomes
            // -1, so a row read as 3, 255 is kept as 3, -1.
            for(int i = 0; i < Sequences.count; i++) {
                for(int j = 0; j < 12; j++) {
                    TableSet.tables[i][j] = ValueReader.readValue(48000);
                    if(TableSet.tables[i][j] == 255) TableSet.tables[i][j] = -1;
                }

            }

            for(int i = 0; i < Sequences.count; i++) DataBuffers.scratchBuffer[i] = CharMap.nextInt(-1283778167);

            for(int i = 0; i < Sequences.count; i++) OffsetData.offsets[i] = CharMap.nextInt(-1283778167);

            for(int i = 0; i < Sequences.count; i++) Component2.thumbs[i] = CharMap.nextInt(-1283778167);

            for(int i = 0; i < Sequences.count; i++) LookupTables.lookupTable[i] = CharMap.nextInt(-1283778167);

            for(int i = 0; i < Sequences.count; i++) StringDecoder.scratchBuffer[i] = nextUnsignedShort(2);

            for(int i = 0; i < Sequences.count; i++) PixelTables.sampleTable[i] = nextUnsignedShort(2);

            for(int i = 0; i < Sequences.count; i++) Offsets.offsets[i] = ValueReader.readValue(48000);

            for(int i = 0; i < Sequences.count; i++) PixelTables.pixelTable[i] = ValueReader.readValue(PacketStream.xor(key, -60376));

            for(int i = 0; i < Sequences.count; i++) Tracker.values[i] = ValueReader.readValue(48000);

            for(int i = 0; i < Sequences.count; i++) StringDecoder.labels[i] = NullTermStringReader.readString(key + 13446);

            // Third section, with two string columns per entry.
            CharSets.count = nextUnsignedShort(2);
            ImageSource.names = new String[CharSets.count];
            WordTable.labels = new String[CharSets.count];
            for(int i = 0; i < CharSets.count; i++) ImageSource.names[i] = NullTermStringReader.readString(PacketStream.xor(key, 19334));

            for(int i = 0; i < CharSets.count; i++) WordTable.labels[i] = NullTermStringReader.readString(-7122);

            // Fourth section; every one of its columns is numeric except the first.
            TableSet.count = nextUnsignedShort(2);
            DataBuffers.byteValues = new int[TableSet.count];
            ListData.values = new int[TableSet.count];
            PixelTables.intTable = new int[TableSet.count];
            CharSets.ids = new int[TableSet.count];
            HashLookup.table = new int[TableSet.count];
            DataBuffers.dataNames = new String[TableSet.count];
            for(int i = 0; i < TableSet.count; i++) DataBuffers.dataNames[i] = NullTermStringReader.readString(PacketStream.xor(key, 19334));

            for(int i = 0; i < TableSet.count; i++) PixelTables.intTable[i] = CharMap.nextInt(PacketStream.xor(key, 1283765793));

            for(int i = 0; i < TableSet.count; i++) CharSets.ids[i] = ValueReader.readValue(48000);

            for(int i = 0; i < TableSet.count; i++) ListData.values[i] = ValueReader.readValue(48000);

            for(int i = 0; i < TableSet.count; i++) HashLookup.table[i] = ValueReader.readValue(48000);

            for(int i = 0; i < TableSet.count; i++) DataBuffers.byteValues[i] = ValueReader.readValue(48000);

            // The step is key + 20570, which for key -20568 works out to 2, the same step the
            // other count reads use.
            BufferPool.objectCount = nextUnsignedShort(key + 20570);
            StringTable.stringTable = new String[BufferPool.objectCount];
            CacheFile.objectHeight = new int[BufferPool.objectCount];
            ErrorReporter.errorMessages = new String[BufferPool.objectCount];
            Config.configIds = new int[BufferPool.objectCount];
            DataBuffers.scratchIndices = new int[BufferPool.objectCount];
            HashLookup.labels = new String[BufferPool.objectCount];
            client.hints = new String[BufferPool.objectCount];
            PackUtil.objectType = new int[BufferPool.objectCount];
            TileInfo.objectWidth = new int[BufferPool.objectCount];
            for(int i = 0; i < BufferPool.objectCount; i++) StringTable.stringTable[i] = NullTermStringReader.readString(-7122);

            for(int i = 0; i < BufferPool.objectCount; i++) HashLookup.labels[i] = NullTermStringReader.readString(-7122);

            for(int i = 0; i < BufferPool.objectCount; i++) client.hints[i] = NullTermStringReader.readString(key + 13446);

            for(int i = 0; i < BufferPool.objectCount; i++) ErrorReporter.errorMessages[i] = NullTermStringReader.readString(-7122);

            // Each id comes from passing a string just read to BufferPool.internString, so this
            // column is stored as ints, not strings.
            for(int i = 0; i < BufferPool.objectCount; i++) Config.configIds[i] = BufferPool.internString(30000, NullTermStringReader.readString(-7122));

            for(int i = 0; i < BufferPool.objectCount; i++) CacheFile.objectHeight[i] = ValueReader.readValue(48000);

            for(int i = 0; i < BufferPool.objectCount; i++) TileInfo.objectWidth[i] = ValueReader.readValue(48000);

            for(int i = 0; i < BufferPool.objectCount; i++) PackUtil.objectType[i] = ValueReader.readValue(48000);

            for(int i = 0; i < BufferPool.objectCount; i++) DataBuffers.scratchIndices[i] = ValueReader.readValue(48000);

            // Wall section: nine parallel arrays, filled by one string loop for each of the four
            // string columns and one numeric loop for each of the other five.
            ArchiveLoader.wallCount = nextUnsignedShort(2);
            WallInfo.blocking = new int[ArchiveLoader.wallCount];
            PackUtil.wallHeight = new int[ArchiveLoader.wallCount];
            ColorTables.wallFrontTexture = new int[ArchiveLoader.wallCount];
            DataTables.wallBackTexture = new int[ArchiveLoader.wallCount];
            Tags.tags = new String[ArchiveLoader.wallCount];
            CipherState.wallMode = new int[ArchiveLoader.wallCount];
            NullTermStringReader.strings = new String[ArchiveLoader.wallCount];
            Component2.strings = new String[ArchiveLoader.wallCount];
            Crc64Table.nameTable = new String[ArchiveLoader.wallCount];
            for(int i = 0; i < ArchiveLoader.wallCount; i++) NullTermStringReader.strings[i] = NullTermStringReader.readString(key + 13446);

            for(int i = 0; i < ArchiveLoader.wallCount; i++) Crc64Table.nameTable[i] = NullTermStringReader.readString(-7122);

            for(int i = 0; i < ArchiveLoader.wallCount; i++) Tags.tags[i] = NullTermStringReader.readString(-7122);

            for(int i = 0; i < ArchiveLoader.wallCount; i++) Component2.strings[i] = NullTermStringReader.readString(-7122);

            // Same key-dependent step as the object count, 2 when key is -20568.
            for(int i = 0; i < ArchiveLoader.wallCount; i++) PackUtil.wallHeight[i] = nextUnsignedShort(key + 20570);

            for(int i = 0; i < ArchiveLoader.wallCount; i++) DataTables.wallBackTexture[i] = CharMap.nextInt(-1283778167);

            for(int i = 0; i < ArchiveLoader.wallCount; i++) ColorTables.wallFrontTexture[i] = CharMap.nextInt(PacketStream.xor(key, 1283765793));

            for(int i = 0; i < ArchiveLoader.wallCount; i++) WallInfo.blocking[i] = ValueReader.readValue(48000);

            for(int i = 0; i < ArchiveLoader.wallCount; i++) CipherState.wallMode[i] = ValueReader.readValue(key + 68568);

            // Roof section: two numeric columns per entry.
            Totals.count = nextUnsignedShort(2);
            Errors.roofHeight = new int[Totals.count];
            RoofData.roofColour = new int[Totals.count];
            for(int i = 0; i < Totals.count; i++) Errors.roofHeight[i] = ValueReader.readValue(48000);

            for(int i = 0; i < Totals.count; i++) RoofData.roofColour[i] = ValueReader.readValue(key + 68568);

            // Decoration section: three numeric columns per entry.
            ListData.count = nextUnsignedShort(2);
            NullTermStringReader.decorationColour = new int[ListData.count];
            BitUtils.decorationType = new int[ListData.count];
            DataTables.decorationBlocking = new int[ListData.count];
            // With key -20568 this argument is -20568 - 1283757599 = -1283778167, the same
            // constant the other nextInt calls pass.
            for(int i = 0; i < ListData.count; i++) NullTermStringReader.decorationColour[i] = CharMap.nextInt(key - 1283757599);

            for(int i = 0; i < ListData.count; i++) BitUtils.decorationType[i] = ValueReader.readValue(PacketStream.xor(key, -60376));

            for(int i = 0; i < ListData.count; i++) DataTables.decorationBlocking[i] = ValueReader.readValue(48000);

            // Counters.total is only stored here and sizes no array; the next value,
            // LookupTables.size, sizes the seven arrays that follow.
            Counters.total = nextUnsignedShort(2);
            LookupTables.size = nextUnsignedShort(key + 20570);
            Offsets.values = new int[LookupTables.size];
            PackUtil.values = new int[LookupTables.size];
            ValueReader.names = new String[LookupTables.size];
            DataBuffers.byteLists = new int[LookupTables.size][];
            PacketStream.descriptions = new String[LookupTables.size];
            Cache.values = new int[LookupTables.size];
            Palette.lists = new int[LookupTables.size][];
            for(int i = 0; i < LookupTables.size; i++) ValueReader.names[i] = NullTermStringReader.readString(-7122);

            for(int i = 0; i < LookupTables.size; i++) PacketStream.descriptions[i] = NullTermStringReader.readString(-7122);

            for(int i = 0; i < LookupTables.size; i++) Offsets.values[i] = ValueReader.readValue(48000);

            for(int i = 0; i < LookupTables.size; i++) PackUtil.values[i] = ValueReader.readValue(48000);

            for(int i = 0; i < LookupTables.size; i++) Cache.values[i] = ValueReader.readValue(PacketStream.xor(key, -60376));

            // Variable-length lists: each entry reads its own length, then that many unsigned
            // shorts. Length 3 gives a three-element array and three reads. Every Palette list is
            // read before any byteLists entry.
            for(int i = 0; i < LookupTables.size; i++) {
                int length = ValueReader.readValue(48000);
                Palette.lists[i] = new int[length];
                for(int j = 0; j < length; j++) Palette.lists[i][j] = nextUnsignedShort(2);
            }

            for(int i = 0; i < LookupTables.size; i++) {
                int length = ValueReader.readValue(48000);
                DataBuffers.byteLists[i] = new int[length];
                for(int j = 0; j < length; j++) DataBuffers.byteLists[i][j] = ValueReader.readValue(48000);
            }

            // Last section. Only its text column is read before the key check below.
            WordTable.count = nextUnsignedShort(2);
            TableSet.names = new String[WordTable.count];
            DataArrays.values = new int[WordTable.count];
            DataBuffers.texts = new String[WordTable.count];
            Offsets.byteValues = new int[WordTable.count];
            for(int i = 0; i < WordTable.count; i++) DataBuffers.texts[i] = NullTermStringReader.readString(-7122);

            // For any other key the method returns here. The last three arrays keep their default
            // contents, the scratch entries are not released, and the debug toggle after the try
            // is skipped.
            if(key != -20568) return;
            for(int i = 0; i < WordTable.count; i++) TableSet.names[i] = NullTermStringReader.readString(-7122);

            for(int i = 0; i < WordTable.count; i++) DataArrays.values[i] = ValueReader.readValue(PacketStream.xor(key, -60376));

            for(int i = 0; i < WordTable.count; i++) Offsets.byteValues[i] = ValueReader.readValue(48000);

            // Releases the archive entries once every column is read. After this,
            // nextUnsignedShort has no buffer to read from.
            HuffmanCodec.scratchBytes = null;
            HuffmanCodec.scratchBuffer = null;
        } catch(RuntimeException runtimeexception) {
            throw Errors.wrapError(runtimeexception, "ta.A(" + key + ',' + (data != null ? "{...}" : "null") + ',' + members + ')');
        }
        // wasDebug is the debug state captured on entry. The toggle happens only after a load that
        // returned neither early nor by exception.
        if(Component2.flagged) client.debug = !wasDebug;
    }

	/**
	 * Drawing is delegated to the hosted component. paintCount only goes up when that call returns
	 * normally.
	 */
	public final void paint(Graphics graphics) {
        try {
            component.paint(graphics);
            paintCount++;
        } catch(RuntimeException runtimeexception) {
            throw Errors.wrapError(runtimeexception, "ta.paint(" + (graphics != null ? "{...}" : "null") + ')');
        }
    }

	/**
	 * Builds a string from length bytes starting at offset, dropping zero bytes. A guard other
	 * than 8763 returns null, but only after the char array is allocated, so a negative length
	 * still throws.
	 */
	static final String readString(int offset, int guard, int length, byte[] data) {
        try {
            readStringCount++;
            char chars[] = new char[length];
            int count = 0;
            if(guard != 8763) return null;
            for(int i = 0; i < length; i++) {
                // Masking turns the signed byte into 0 to 255; for example, byte -1 becomes 255.
                int value = 255 & data[offset + i];
                if(value != 0) {
                    // bytes 128-159 are mapped through the character table
                    if(value >= 128 && value < 160) {
                        char c = CharMap.charTable[value - 128];
                        // An empty slot in the character table comes out as '?' rather than a NUL
                        // character.
                        if(c == 0) c = '?';
                        value = c;
                    }
                    // Bytes outside 128 to 159 are kept as the char with the same code. For
                    // example, bytes 72, 0, 105 give "Hi" with count 2.
                    chars[count++] = (char) value;
                }
            }
            return new String(chars, 0, count);
        } catch(RuntimeException runtimeexception) {
            throw Errors.wrapError(runtimeexception, "ta.B(" + offset + ',' + guard + ',' + length + ',' + (data != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Reads a value at Errors.intReadPos from the loaded integer entry, then advances the cursor
     * by step. The read itself does not move the cursor, so a caller passing anything but 2
     * misaligns all later reads.
     */
    private static final int nextUnsignedShort(int step) {
        try {
            nextShortCount++;
            int value = ImageSource.readUnsignedShort(HuffmanCodec.scratchBuffer, Errors.intReadPos, (byte) -48);
            Errors.intReadPos += step;
            return value;
        } catch(RuntimeException runtimeexception) {
            throw Errors.wrapError(runtimeexception, "ta.D(" + step + ')');
        }
    }

	/**
	 * Mouse events are rebuilt with Y lowered by 24 to match the origin shift in getGraphics. A
	 * click at frame Y 124 reaches the component as Y 100. Other events pass through unchanged.
	 */
	protected final void processEvent(AWTEvent event) {
        try {
            if(event instanceof MouseEvent) {
                MouseEvent mouseevent = (MouseEvent) event;
                event = new MouseEvent(mouseevent.getComponent(), mouseevent.getID(), mouseevent.getWhen(), mouseevent.getModifiers(), mouseevent.getX(), mouseevent.getY() - 24, mouseevent.getClickCount(), mouseevent.isPopupTrigger());
            }
            processEventCount++;
            super.processEvent(event);
        } catch(RuntimeException runtimeexception) {
            throw Errors.wrapError(runtimeexception, "ta.processEvent(" + (event != null ? "{...}" : "null") + ')');
        }
    }

	/**
	 * heightOffset is set to 28 before the try, so it already has a value if the constructor
	 * throws.
	 */
	GameFrame(Component2 component, int width, int height, String title, boolean resizable, boolean largeOffset) {
        heightOffset = 28;
        try {
            this.component = component;
            frameHeight = height;
            // This branch runs when largeOffset is false: the offset is 28, or 48 in debug mode. A
            // true largeOffset always gives 48.
            if((largeOffset ? 0 : 1) != 0) {
                heightOffset = 28;
                if(client.debug) heightOffset = 48;
            } else {
                heightOffset = 48;
            }
            frameWidth = width;
            // Title and resizability are set before show, and resize runs after show and toFront,
            // through the override that adds heightOffset.
            setTitle(title);
            setResizable(resizable);
            show();
            toFront();
            resize(frameWidth, frameHeight);
            // The call only runs the override once; the returned Graphics is released.
            getGraphics().dispose();
        } catch(RuntimeException runtimeexception) {
            throw Errors.wrapError(runtimeexception, "ta.<init>(" + (component != null ? "{...}" : "null") + ',' + width + ',' + height + ',' + (title != null ? "{...}" : "null") + ',' + resizable + ',' + largeOffset + ')');
        }
    }

	/**
	 * Every Graphics handed out is already translated, so callers draw in client coordinates. In
	 * mode 0 the origin moves down 24 pixels, and only in debug mode does it also move left 5. In
	 * any other mode only the left 5-pixel shift is applied.
	 */
	public final Graphics getGraphics() {
        try {
            getGraphicsCount++;
            // Frame.getGraphics returns null when the frame is not displayable. The translate then
            // throws, and the exception is wrapped.
            Graphics g = super.getGraphics();
            if(graphicsMode == 0) {
                // shift drawing below the title bar
                g.translate(0, 24);

                if(!client.debug)
                        return g;
            }
            g.translate(-5, 0);

            return g;
        } catch(RuntimeException runtimeexception) {
            throw Errors.wrapError(runtimeexception, "ta.getGraphics(" + ')');
        }
    }
}
