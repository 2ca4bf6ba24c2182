/*
 * Turns the four 48x48 map sectors around a position into scene models and a 96x96 collision grid.
 * buildTileRegion loads the sectors through loadMapData. buildMapRegion then draws the minimap,
 * builds terrain, walls and roofs into the shared tileModel, splits each into 64 chunks and hands
 * them to the scene. For plane 0 it also builds planes 1 and 2, then reloads plane 0 so later
 * lookups see the ground floor. heightMap carries raised wall and roof heights from one plane
 * build to the next, and tileFlags holds the edge and block bits that the collision methods edit
 * and findPath reads.
 */
import java.io.IOException;

/**
 * Builds the terrain, wall and roof models of the loaded map sections and keeps the
 * collision flags of every tile. While client.flowFlag is set, each loop runs its first
 * pass without testing its bound.
 */
final class MapBuilder {
	static String[] textTable;
	/**
	 * Counts calls of setTileFlag; the other static ...Calls fields count calls of their methods
	 * the same way and are only incremented here.
	 */
	static int setTileFlagCalls;
	/**
	 * Per sector 2304 packed values. 1..11999 is a diagonal wall id + 1, 12001..23999 the opposite
	 * diagonal id + 12001, and from 48001 up an object id + 48001. The .jm path stores a raw
	 * 16-bit value instead.
	 */
	private int[][] diagonalWalls;
	/**
	 * Tile x of each terrain face, indexed by the face number addFace returned; nodeY holds the
	 * tile y.
	 */
	int[] nodeX;
	static int isEnclosedCalls;
	/**
	 * The 64 terrain chunks of the last full build, indexed chunkX + chunkY*8 where a chunk spans
	 * 12 tiles; setAmbience edits their vertices.
	 */
	private SignedByteMath[] models;
	private BitmapFont renderer;
	static int removeObjectCollisionCalls;
	static int findPathCalls;
	static int adjustTerrainVertexCalls;
	/**
	 * Archive searched for .hei entries; when null, loadMapData reads a raw .jm file instead.
	 */
	byte[] landscapeData;
	static int removeWallCollisionCalls;
	static int updateCornerAmbienceCalls;
	static int getVerticalWallCalls;
	static int drawMinimapTileCalls;
	static int setTileDecorationCalls;
	static int addObjectCollisionCalls;
	static int getObjectDirectionCalls;
	/**
	 * Collision bits per tile: 1 wall on the low-y edge, 2 low-x, 4 high-y, 8 high-x, 16 and 32
	 * the two diagonals, 64 fully blocked, 128 set by type-2 decorations. A wall sets the matching
	 * bit on both tiles it separates.
	 */
	int[][] tileFlags;
	/**
	 * Starts at 750; buildMapRegion passes spriteOffset - 1 to renderer.copyToSprite.
	 */
	int spriteOffset;
	/**
	 * Second archive tried for a .dat entry when mapData lacks it.
	 */
	byte[] mapDataAlt;
	/**
	 * findPath's per-tile step code: 0 unvisited, 99 the start, otherwise bits telling the
	 * walk-back which way leads one step toward the start.
	 */
	private int[][] pathState;
	static int getOverlayColourCalls;
	static int addWallCollisionCalls;
	/**
	 * Roof chunks per plane, 64 for each plane index.
	 */
	SignedByteMath[][] roofModels;

	/**
	 * Clears bit from tile (x,y) by ANDing with 65535 - bit, which also drops any bits above 16;
	 * for bit 8 the mask is 65527. A nonzero resetRoofs also sets roofModels to null.
	 */
	private final void clearTileFlag(int y, int resetRoofs, int x, int bit) {
		try {
			tileFlags[x][y] = CacheFile.bitAnd(tileFlags[x][y], -bit + 65535);
			clearTileFlagCalls++;
			if (resetRoofs == 0) {
				return;
			}
			roofModels = null;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.V(" + y + ',' + resetRoofs + ',' + x + ',' + bit + ')');
		}
	}

	/**
	 * Classifies the decoration at (x,y): -1 for none, 1 when decorationType[offset + decoration]
	 * is 2, else 0. Callers pass offset -1, so the table is read at decoration - 1; off-map tiles
	 * read as decoration 0 and give -1.
	 */
	private final int getDecorationKind(int offset, int y, int x, int plane) {
		try {
			getDecorationKindCalls++;
			int decoration = getDecoration(22077, y, x, plane);
			if (decoration == 0) return -1;
			if (BitUtils.decorationType[offset + decoration] == 2) return 1;
			return 0;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.AA(" + offset + ',' + y + ',' + x + ',' + plane + ')');
		}
	}

	/**
	 * Adds collision for object id at (x, y). Type 1 blocks each footprint tile with 64. Type 2
	 * puts a wall on one edge of each footprint tile by direction: 0 low-x, 2 high-y, 4 high-x, 6
	 * low-y, each with the paired bit on the neighbour. Anchors outside 0..94 are ignored.
	 * Direction 0 or 4 spans objectHeight along x and objectWidth along y; other directions swap
	 * them, as removeObjectCollision and placeObjects also do. A check other than 4 sets redrawNeeded.
	 */
	final void addObjectCollision(int check, int x, int y, int id) {
		// flow is read once, so the whole call sees one value even if client.flowFlag changes
		// meanwhile.
		boolean flow = client.flowFlag;
		try {
			addObjectCollisionCalls++;
			// placeObjects passes 4, so bulk placement leaves redrawNeeded as it is.
			if (check != 4) redrawNeeded = true;
			if (x < 0 || y < 0 || x >= 95 || y >= 95) return;
			if (PackUtil.objectType[id] == 1 || PackUtil.objectType[id] == 2) {
				// The direction is read from the loaded objectDirection at the anchor, not taken
				// from the caller.
				int direction = getObjectDirection(false, y, x);
				int sizeX;
				int sizeY;
				if (direction != 0 && direction != 4) {
					sizeX = TileInfo.objectWidth[id];
					sizeY = CacheFile.objectHeight[id];
					if (flow) {
						sizeY = TileInfo.objectWidth[id];
						sizeX = CacheFile.objectHeight[id];
					}
				} else {
					sizeY = TileInfo.objectWidth[id];
					sizeX = CacheFile.objectHeight[id];
				}
				// Example with flow clear: width 2, height 1 and direction 0 give sizeX 1 and
				// sizeY 2, so tiles (x,y) and (x,y+1) get the bits.
				for (int tx = x; flow && tx == x || tx < sizeX + x; tx++) {
					for (int ty = y; flow && ty == y || ty < sizeY + y; ty++) {
						mark: {
							if (PackUtil.objectType[id] == 1) {
								tileFlags[tx][ty] = CipherState.bitOr(tileFlags[tx][ty], 64);
								if (!flow) break mark;
							}
							if (direction != 0) {
								if (direction == 2) {
									tileFlags[tx][ty] = CipherState.bitOr(tileFlags[tx][ty], 4);
									// Past the last row there is no neighbour, so only this tile's
									// bit is set.
									if (ty >= 95) break mark;
									setTileFlag((byte) -26, 1, tx, ty + 1);
									if (!flow) break mark;
								}
								if (direction == 4) {
									tileFlags[tx][ty] = CipherState.bitOr(tileFlags[tx][ty], 8);
									if (tx >= 95) break mark;
									setTileFlag((byte) -26, 2, 1 + tx, ty);
									if (!flow) break mark;
								}
								if (direction != 6) break mark;
								tileFlags[tx][ty] = CipherState.bitOr(tileFlags[tx][ty], 1);
								if (ty <= 0) break mark;
								setTileFlag((byte) -26, 4, tx, ty - 1);
								if (!flow) break mark;
							}
							tileFlags[tx][ty] = CipherState.bitOr(tileFlags[tx][ty], 2);
							if (tx > 0) setTileFlag((byte) -26, 8, tx - 1, ty);
						}
					}
				}
				// updateCornerAmbience walks its bounds inclusively, so the corners along the far
				// edges of the footprint are recomputed too.
				updateCornerAmbience(sizeX, y, x, 0, sizeY);
			}
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.A(" + check + ',' + x + ',' + y + ',' + id + ')');
		}
	}

	/**
	 * True when all four tiles that meet at corner (x,y) have a roof, that is, the corner lies
	 * inside a roofed area; buildMapRegion raises such corners by the roof height. Off-map tiles
	 * count as no roof.
	 */
	private final boolean isEnclosed(int check, int y, int x) {
		try {
			isEnclosedCalls++;
			if (getRoof((byte) 75, x, y) > 0 && getRoof((byte) 75, x - 1, y) > 0 && getRoof((byte) 75, x - 1, y - 1) > 0
					&& getRoof((byte) 75, x, y - 1) > 0) {
				return true;
			}
			// check must lie outside -125..-25, or this divides by zero and the
			// ArithmeticException is wrapped by the catch; callers pass 97, 116, -126 and -127.
			int guard = -45 % ((-75 - check) / 51);
			return false;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.I(" + check + ',' + y + ',' + x + ')');
		}
	}

	/**
	 * Adds one upright quad for wall wallId between tile corners (startX,startY) and (endX,endY):
	 * two ground vertices from heightMap and two raised by the wall's height. Heights are negated
	 * because the models put up at negative z, as the terrain vertices do. Both end corners first
	 * get terrain ambience 40. Callers pass check 128, which keeps verticalWalls.
	 */
	private final void buildWallFace(int endY, SignedByteMath model, int wallId, int check, int endX, int startX, int startY) {
		try {
			setAmbience(startX, startY, 40, false);
			buildWallFaceCalls++;
			setAmbience(endX, endY, 40, false);
			int height = PackUtil.wallHeight[wallId];
			int backTexture = DataTables.wallBackTexture[wallId];
			int frontTexture = ColorTables.wallFrontTexture[wallId];
			// Tile corners are 128 units apart, so corner (3,5) sits at (384,640).
			int sx = 128 * startX;
			if (check != 128) verticalWalls = null;
			int sy = 128 * startY;
			int ex = 128 * endX;
			int ey = 128 * endY;
			int p0 = model.addVertex(sx, sy, -heightMap[startX][startY], -23840);
			int p1 = model.addVertex(sx, sy, -height - heightMap[startX][startY], -23840);
			int p2 = model.addVertex(ex, ey, -height - heightMap[endX][endY], -23840);
			int p3 = model.addVertex(ex, ey, -heightMap[endX][endY], check - 23968);
			int faceIndex = model.addFace(new int[] { p0, p1, p2, p3 }, 4, frontTexture, backTexture, check - 1072);
			// Mode-5 walls tag their face wallId + 30000, so wall 7 tags 30007; every other wall
			// tags 0.
			if (CipherState.wallMode[wallId] == 5) {
				model.faceTag[faceIndex] = wallId + 30000;
				return;
			}
			model.faceTag[faceIndex] = 0;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.M(" + endY + ',' + (model != null ? "{...}" : "null") + ',' + wallId + ',' + check + ','
					+ endX + ',' + startX + ',' + startY + ')');
		}
	}

	/**
	 * Clears the same bits addObjectCollision set for that object, position and direction. With
	 * keepLandscape false it also drops landscapeDataAlt.
	 */
	final void removeObjectCollision(int x, boolean keepLandscape, int y, int id) {
		boolean flow = client.flowFlag;
		try {
			removeObjectCollisionCalls++;
			if (x < 0 || y < 0 || x >= 95 || y >= 95) return;
			if (PackUtil.objectType[id] == 1 || PackUtil.objectType[id] == 2) {
				int direction = getObjectDirection(false, y, x);
				int sizeX;
				int sizeY;
				if (direction != 0 && direction != 4) {
					sizeX = TileInfo.objectWidth[id];
					sizeY = CacheFile.objectHeight[id];
					if (flow) {
						sizeX = CacheFile.objectHeight[id];
						sizeY = TileInfo.objectWidth[id];
					}
				} else {
					sizeX = CacheFile.objectHeight[id];
					sizeY = TileInfo.objectWidth[id];
				}
				// Uses the same footprint as addObjectCollision. Each mask keeps every bit but
				// one: 65527 clears 8, 65534 clears 1, 65531 clears 4, 65533 clears 2, 65471
				// clears 64.
				for (int tx = x; flow && tx == x || tx < x + sizeX; tx++) {
					for (int ty = y; flow && ty == y || ty < sizeY + y; ty++) {
						clear: {
							if (PackUtil.objectType[id] != 1) {
								if (direction != 0) {
									if (direction != 2) {
										if (direction == 4) {
											tileFlags[tx][ty] = CacheFile.bitAnd(tileFlags[tx][ty], 65527);
											if (tx >= 95) break clear;
											clearTileFlag(ty, 0, tx + 1, 2);
											if (!flow) break clear;
										}
										if (direction != 6) break clear;
										tileFlags[tx][ty] = CacheFile.bitAnd(tileFlags[tx][ty], 65534);
										if (ty <= 0) break clear;
										clearTileFlag(ty - 1, 0, tx, 4);
										if (!flow) break clear;
									}
									tileFlags[tx][ty] = CacheFile.bitAnd(tileFlags[tx][ty], 65531);
									if (ty >= 95) break clear;
									clearTileFlag(ty + 1, 0, tx, 1);
									if (!flow) break clear;
								}
								tileFlags[tx][ty] = CacheFile.bitAnd(tileFlags[tx][ty], 65533);
								if (tx > 0) {
									clearTileFlag(ty, 0, tx - 1, 8);
									if (flow) tileFlags[tx][ty] = CacheFile.bitAnd(tileFlags[tx][ty], 65471);
								}
							} else {
								tileFlags[tx][ty] = CacheFile.bitAnd(tileFlags[tx][ty], 65471);
							}
						}
					}
				}
				updateCornerAmbience(sizeX, y, x, 0, sizeY);
			}
			// With keepLandscape false, later loadMapData calls find .hei entries only in
			// landscapeData.
			if (keepLandscape) return;
			landscapeDataAlt = null;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.KA(" + x + ',' + keepLandscape + ',' + y + ',' + id + ')');
		}
	}

	/**
	 * Rewrites decoration 250 across the loaded 96x96 area. It normally becomes 2, but on column
	 * 47 or row 47, where the next tile across the sector seam is neither 250 nor 2, it becomes 9.
	 * The neighbours at x+1 and y+1 are read before their own rewrite, because the loops reach
	 * them later.
	 */
	private final void fixSectorEdges(byte check) {
		boolean flow = client.flowFlag;
		try {
			// check must lie outside -62..12 to keep this divisor nonzero; callers pass 102 and
			// -107.
			int guard = 103 / ((check + 25) / 38);
			for (int x = 0; flow && x == 0 || x < 96; x++) {
				for (int y = 0; flow && y == 0 || y < 96; y++) {
					if (getDecoration(22077, y, x, 0) == 250) {
						edge: {
							if (x == 47 && getDecoration(22077, y, x + 1, 0) != 250 && getDecoration(22077, y, x + 1, 0) != 2) {
								setTileDecoration(x, 9, false, y);
								if (!flow) break edge;
							}
							if (y != 47 || getDecoration(22077, y + 1, x, 0) == 250 || getDecoration(22077, y + 1, x, 0) == 2) {
								setTileDecoration(x, 2, false, y);
								if (flow) setTileDecoration(x, 9, false, y);
							} else {
								setTileDecoration(x, 9, false, y);
							}
						}
					}
				}
			}
			fixSectorEdgesCalls++;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.IA(" + check + ')');
		}
	}

	/**
	 * Sets the ambience of the first vertex in terrain chunk (chunkX, chunkY) that lies on tile
	 * corner (x,y), matching vertexX to x*128 and vertexZ to y*128. Only check 2 does anything,
	 * and a chunk without such a vertex is left unchanged.
	 */
	private final void adjustTerrainVertex(int chunkY, byte check, int ambience, int y, int x, int chunkX) {
		boolean flow = client.flowFlag;
		try {
			adjustTerrainVertexCalls++;
			if (check != 2) return;
			SignedByteMath chunk = models[chunkX + chunkY * 8];
			for (int vertex = 0; flow && vertex == 0 || vertex < chunk.vertexCount; vertex++) {
				if (chunk.vertexX[vertex] == x * 128 && 128 * y == chunk.vertexZ[vertex]) {
					chunk.setVertexAmbience(vertex, ambience, -2);
					return;
				}
			}
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.R(" + chunkY + ',' + check + ',' + ambience + ',' + y + ',' + x + ',' + chunkX + ')');
		}
	}

	/**
	 * Rebuilds the area around world tile (x,y). It releases the old chunks and builds the asked
	 * plane in full. For plane 0 it then builds walls and roofs of planes 1 and 2 without terrain,
	 * and reloads plane 0 so tile lookups and collision calls see the ground floor again.
	 */
	final void buildTileRegion(int plane, int y, int check, int x) {
		try {
			// Callers pass 32377. Plane 2 is then built with check 54, and the first reload passes
			// 32377 + 12313301 = 12345678, the value loadMapData needs to keep nodeX.
			if (check != 32377) verticalWalls = null;
			releaseModels(2);
			buildTileRegionCalls++;
			// Sections are 48 tiles wide and adding 24 rounds to the nearest seam. For example, x
			// = 100 gives 124/48 = 2, so the sectors come from sections 1 and 2.
			int sectionX = (24 + x) / 48;
			buildMapRegion(9, x, y, plane, true);
			int sectionY = (y + 24) / 48;
			if (plane != 0) return;
			buildMapRegion(52, x, y, 1, false);
			buildMapRegion(check - 32323, x, y, 2, false);
			loadMapData(check + 12313301, 0, -1 + sectionY, sectionX - 1, plane);
			loadMapData(12345678, 1, sectionY - 1, sectionX, plane);
			loadMapData(12345678, 2, sectionY, sectionX - 1, plane);
			loadMapData(12345678, 3, sectionY, sectionX, plane);
			// Runs on the reloaded plane 0 data.
			fixSectorEdges((byte) -107);
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.Q(" + plane + ',' + y + ',' + check + ',' + x + ')');
		}
	}

	/**
	 * Builds one plane's models from the four sectors loaded around (x,y). With fullBuild it also
	 * clears tileFlags, redraws the minimap, builds terrain chunks into models and refreshes
	 * heightMap and the wall and decoration collision bits. Without it only walls and roofs are
	 * built, sitting on the heights the previous plane left in heightMap. A check of 4 or less
	 * stops before the roofs.
	 */
	private final void buildMapRegion(int check, int x, int y, int plane, boolean fullBuild) {
		boolean flow = client.flowFlag;
		try {
			buildMapRegionCalls++;
			int sectionX = (24 + x) / 48;
			int sectionY = (y + 24) / 48;
			loadMapData(12345678, 0, sectionY - 1, sectionX - 1, plane);
			loadMapData(12345678, 1, sectionY - 1, sectionX, plane);
			loadMapData(12345678, 2, sectionY, sectionX - 1, plane);
			loadMapData(12345678, 3, sectionY, sectionX, plane);
			fixSectorEdges((byte) 102);
			// One model is created lazily and reused for terrain, walls and roofs, and it is
			// cleared before each part.
			if (tileModel == null) tileModel = new SignedByteMath(18688, 18688, true, true, false, false, true);
			if (fullBuild) {
				renderer.clear(0);
				for (int tx = 0; flow && tx == 0 || tx < 96; tx++) {
					for (int ty = 0; flow && ty == 0 || ty < 96; ty++) {
						// Collision starts from zero, so bits from earlier addObjectCollision
						// calls are dropped as well.
						tileFlags[tx][ty] = 0;
					}
				}
				SignedByteMath model = this.tileModel;
				model.clear((byte) 115);
				// terrain vertices, flattened under water-like decorations
				for (int tx = 0; flow && tx == 0 || tx < 96; tx++) {
					for (int ty = 0; flow && ty == 0 || ty < 96; ty++) {
						// A vertex is flattened to 0 when any of the four tiles sharing it,
						// (tx,ty), (tx-1,ty), (tx,ty-1) and (tx-1,ty-1), has a type-4 decoration.
						int height = -getTerrainHeight(tx, ty, true);
						if (getDecoration(22077, ty, tx, plane) > 0 && BitUtils.decorationType[-1 + getDecoration(22077, ty, tx, plane)] == 4) {
							height = 0;
						}
						if (getDecoration(22077, ty, tx - 1, plane) > 0 && BitUtils.decorationType[getDecoration(22077, ty, tx - 1, plane) - 1] == 4) {
							height = 0;
						}
						if (getDecoration(22077, ty - 1, tx, plane) > 0 && BitUtils.decorationType[-1 + getDecoration(22077, ty - 1, tx, plane)] == 4) {
							height = 0;
						}
						if (getDecoration(22077, ty - 1, tx - 1, plane) > 0
								&& BitUtils.decorationType[-1 + getDecoration(22077, ty - 1, tx - 1, plane)] == 4) {
							height = 0;
						}
						// Ambience is randomised to -5..4 per vertex. Vertices are added tx-major,
						// so corner (tx,ty) has index tx*96 + ty, which the face loop relies on.
						model.setVertexAmbience(model.addVertex(tx * 128, ty * 128, height, -23840), (int) (10.0 * Math.random()) - 5, -2);
					}
				}
				// terrain faces
				for (int tx = 0; flow && tx == 0 || tx < 95; tx++) {
					for (int ty = 0; flow && ty == 0 || ty < 95; ty++) {
						int colourIndex = getTerrainColour(tx, ty, (byte) -97);
						// getTerrainColour returns 0..255, which indexes the shades table built in
						// the constructor.
						int colour1 = shades[colourIndex];
						int colour2 = colour1;
						int baseColour = colour1;
						// 12345678 marks a colour as absent: faces with it are not added, so
						// planes 1 and 2 get no plain ground faces.
						if (plane == 1 || plane == 2) {
							colour1 = 12345678;
							colour2 = 12345678;
							baseColour = 12345678;
						}
						int orientation = 0;
						if (getDecoration(22077, ty, tx, plane) > 0) {
							int decoration = getDecoration(22077, ty, tx, plane);
							int type = BitUtils.decorationType[decoration - 1];
							int kind = getDecorationKind(-1, ty, tx, plane);
							colour1 = colour2 = NullTermStringReader.decorationColour[-1 + decoration];
							// Type-4 tiles put colour 1, or 31 for decoration 12, on their
							// flattened ground face; the overlay pass below adds a quad in the
							// decoration colour at terrain height.
							if (type == 4) {
								colour1 = 1;
								colour2 = 1;
								if (decoration == 12) {
									colour2 = 31;
									colour1 = 31;
								}
							}
							// Tiles other than type 5 are shaped by their neighbours' kind.
							// Same-kind tiles on two opposite sides (x-1 and x+1, or y-1 and y+1)
							// keep the whole tile decorated. Otherwise the tile is halved, with
							// the decoration on the triangle toward its same-kind neighbours and
							// baseColour on the other. No match at x-1 or y-1 puts the decoration
							// on the (x+1,y+1) half. Type-2 tiles without a diagonal wall stay
							// whole.
							shape: {
								if (type != 5) {
									if (type == 2 && (getDiagonalWall(true, tx, ty) <= 0 || getDiagonalWall(true, tx, ty) >= 24000)) {
										break shape;
									}
									if (getDecorationKind(-1, ty, tx - 1, plane) == kind || getDecorationKind(-1, ty - 1, tx, plane) == kind) {
										if (kind != getDecorationKind(-1, ty, tx + 1, plane) && kind != getDecorationKind(-1, ty + 1, tx, plane)) {
											orientation = 0;
											colour2 = baseColour;
											if (!flow) break shape;
										}
										if (kind == getDecorationKind(-1, ty, tx + 1, plane) || getDecorationKind(-1, ty - 1, tx, plane) == kind) {
											if (getDecorationKind(-1, ty, tx - 1, plane) == kind || kind == getDecorationKind(-1, ty + 1, tx, plane)) {
												break shape;
											}
											colour1 = baseColour;
											orientation = 1;
											if (!flow) break shape;
										}
										colour2 = baseColour;
										orientation = 1;
										if (!flow) break shape;
									}
									colour1 = baseColour;
									orientation = 0;
									if (!flow) break shape;
								}
								// With flow clear only type-5 tiles get here. On a tile with a
								// diagonal wall, a half whose two side neighbours both have an
								// overlay colour takes that colour, and the orientation picks the
								// diagonal that separates the halves.
								if (getDiagonalWall(true, tx, ty) > 0 && getDiagonalWall(true, tx, ty) < 24000) {
									if (getOverlayColour(26, tx - 1, plane, baseColour, ty) != 12345678
											&& getOverlayColour(125, tx, plane, baseColour, ty - 1) != 12345678) {
										orientation = 0;
										colour1 = getOverlayColour(126, tx - 1, plane, baseColour, ty);
										if (!flow) break shape;
									}
									if (getOverlayColour(10, tx + 1, plane, baseColour, ty) != 12345678
											&& getOverlayColour(-67, tx, plane, baseColour, ty + 1) != 12345678) {
										orientation = 0;
										colour2 = getOverlayColour(-118, tx + 1, plane, baseColour, ty);
										if (!flow) break shape;
									}
									if (getOverlayColour(-43, tx + 1, plane, baseColour, ty) != 12345678
											&& getOverlayColour(126, tx, plane, baseColour, ty - 1) != 12345678) {
										colour2 = getOverlayColour(125, tx + 1, plane, baseColour, ty);
										orientation = 1;
										if (!flow) break shape;
									}
									if (getOverlayColour(-13, tx - 1, plane, baseColour, ty) != 12345678
											&& getOverlayColour(125, tx, plane, baseColour, ty + 1) != 12345678) {
										orientation = 1;
										colour1 = getOverlayColour(-44, tx - 1, plane, baseColour, ty);
									}
								}
							}
							// Blocking decorations set bit 64 and type-2 decorations bit 128, so
							// decorations add collision as well as colour.
							if (DataTables.decorationBlocking[decoration - 1] != 0) {
								tileFlags[tx][ty] = CipherState.bitOr(tileFlags[tx][ty], 64);
							}
							if (BitUtils.decorationType[-1 + decoration] == 2) {
								tileFlags[tx][ty] = CipherState.bitOr(tileFlags[tx][ty], 128);
							}
						}
						// The minimap cell is drawn with the same halves and colours as the ground
						// faces.
						drawMinimapTile(orientation, colour2, -16047, ty, colour1, tx);
						// The sum of the y rise along column tx+1 and along column tx. When it is
						// nonzero, or the two colours differ, the tile is built from two triangles
						// instead of one quad.
						int slope = getTerrainHeight(1 + tx, 1 + ty, true) - getTerrainHeight(tx + 1, ty, true)
								+ (getTerrainHeight(tx, 1 + ty, true) - getTerrainHeight(tx, ty, true));
						// Corner offsets from this index: +1 is (tx,ty+1), +96 is (tx+1,ty), +97
						// is (tx+1,ty+1). For tile (2,3) the corners are 195, 196, 291 and 292.
						int vertex = tx * 96 + ty;
						faces: {
							if (colour2 != colour1 || slope != 0) {
								int[] first = new int[3];
								int[] second = new int[3];
								// Orientation 1 splits the tile along the (tx,ty)-(tx+1,ty+1)
								// diagonal; orientation 0 splits it along (tx+1,ty)-(tx,ty+1).
								if (orientation != 0) {
									if (colour1 != 12345678) {
										first[1] = vertex + 97;
										first[0] = vertex + 1;
										first[2] = vertex;
										int face = model.addFace(first, 3, colour1, 12345678, -944);
										nodeX[face] = tx;
										nodeY[face] = ty;
										model.faceTag[face] = face + 200000;
									}
									if (colour2 == 12345678) break faces;
									second[2] = vertex + 97;
									second[0] = vertex + 96;
									second[1] = vertex;
									int face = model.addFace(second, 3, colour2, 12345678, -944);
									nodeX[face] = tx;
									nodeY[face] = ty;
									model.faceTag[face] = 200000 + face;
									if (!flow) break faces;
								}
								if (colour1 != 12345678) {
									first[1] = vertex;
									first[2] = vertex + 1;
									first[0] = vertex + 96;
									int face = model.addFace(first, 3, colour1, 12345678, -944);
									nodeX[face] = tx;
									nodeY[face] = ty;
									model.faceTag[face] = 200000 + face;
								}
								if (colour2 == 12345678) break faces;
								second[1] = vertex + 97;
								second[0] = vertex + 1;
								second[2] = vertex + 96;
								int face = model.addFace(second, 3, colour2, 12345678, -944);
								nodeX[face] = tx;
								nodeY[face] = ty;
								model.faceTag[face] = 200000 + face;
								if (!flow) break faces;
							}
							// Even, single-colour tiles get one quad, unless that colour is
							// absent.
							if (colour1 != 12345678) {
								int[] quad = new int[4];
								quad[1] = vertex;
								quad[0] = vertex + 96;
								quad[3] = vertex + 97;
								quad[2] = vertex + 1;
								int face = model.addFace(quad, 4, colour1, 12345678, -944);
								nodeX[face] = tx;
								nodeY[face] = ty;
								model.faceTag[face] = 200000 + face;
							}
						}
					}
				}
				// raised decoration overlays
				for (int tx = 1; flow && tx == 1 || tx < 95; tx++) {
					for (int ty = 1; flow && ty == 1 || ty < 95; ty++) {
						overlay: {
							if (getDecoration(22077, ty, tx, plane) > 0 && BitUtils.decorationType[-1 + getDecoration(22077, ty, tx, plane)] == 4) {
								int colour = NullTermStringReader.decorationColour[-1 + getDecoration(22077, ty, tx, plane)];
								int v0 = model.addVertex(128 * tx, 128 * ty, -getTerrainHeight(tx, ty, true), -23840);
								int v1 = model.addVertex(128 + tx * 128, 128 * ty, -getTerrainHeight(1 + tx, ty, true), -23840);
								int v2 = model.addVertex(128 * (1 + tx), 128 + 128 * ty, -getTerrainHeight(1 + tx, 1 + ty, true), -23840);
								int v3 = model.addVertex(128 * tx, 128 * ty + 128, -getTerrainHeight(tx, 1 + ty, true), -23840);
								int face = model.addFace(new int[] { v0, v1, v2, v3 }, 4, 12345678, colour, -944);
								nodeX[face] = tx;
								nodeY[face] = ty;
								model.faceTag[face] = face + 200000;
								drawMinimapTile(0, colour, -16047, ty, colour, tx);
								if (!flow) break overlay;
							}
							// Tiles that are not type 3 get one extra quad for each type-4 tile
							// beside them, at terrain height and in that neighbour's colour, so
							// the edge of a flattened area is covered from both sides.
							if (getDecoration(22077, ty, tx, plane) == 0 || BitUtils.decorationType[-1 + getDecoration(22077, ty, tx, plane)] != 3) {
								if (getDecoration(22077, ty + 1, tx, plane) > 0
										&& BitUtils.decorationType[-1 + getDecoration(22077, ty + 1, tx, plane)] == 4) {
									int colour = NullTermStringReader.decorationColour[-1 + getDecoration(22077, ty + 1, tx, plane)];
									int v0 = model.addVertex(128 * tx, 128 * ty, -getTerrainHeight(tx, ty, true), -23840);
									int v1 = model.addVertex(128 * (tx + 1), ty * 128, -getTerrainHeight(tx + 1, ty, true), -23840);
									int v2 = model.addVertex((1 + tx) * 128, (1 + ty) * 128, -getTerrainHeight(1 + tx, 1 + ty, true), -23840);
									int v3 = model.addVertex(tx * 128, 128 + ty * 128, -getTerrainHeight(tx, 1 + ty, true), -23840);
									int face = model.addFace(new int[] { v0, v1, v2, v3 }, 4, 12345678, colour, -944);
									nodeX[face] = tx;
									nodeY[face] = ty;
									model.faceTag[face] = 200000 + face;
									drawMinimapTile(0, colour, -16047, ty, colour, tx);
								}
								if (getDecoration(22077, ty - 1, tx, plane) > 0
										&& BitUtils.decorationType[getDecoration(22077, ty - 1, tx, plane) - 1] == 4) {
									int colour = NullTermStringReader.decorationColour[getDecoration(22077, ty - 1, tx, plane) - 1];
									int v0 = model.addVertex(128 * tx, ty * 128, -getTerrainHeight(tx, ty, true), -23840);
									int v1 = model.addVertex(128 * tx + 128, 128 * ty, -getTerrainHeight(tx + 1, ty, true), -23840);
									int v2 = model.addVertex(128 * (1 + tx), 128 + ty * 128, -getTerrainHeight(tx + 1, 1 + ty, true), -23840);
									int v3 = model.addVertex(tx * 128, (ty + 1) * 128, -getTerrainHeight(tx, ty + 1, true), -23840);
									int face = model.addFace(new int[] { v0, v1, v2, v3 }, 4, 12345678, colour, -944);
									nodeX[face] = tx;
									nodeY[face] = ty;
									model.faceTag[face] = face + 200000;
									drawMinimapTile(0, colour, -16047, ty, colour, tx);
								}
								if (getDecoration(22077, ty, tx + 1, plane) > 0
										&& BitUtils.decorationType[getDecoration(22077, ty, tx + 1, plane) - 1] == 4) {
									int colour = NullTermStringReader.decorationColour[getDecoration(22077, ty, tx + 1, plane) - 1];
									int v0 = model.addVertex(128 * tx, ty * 128, -getTerrainHeight(tx, ty, true), -23840);
									int v1 = model.addVertex((tx + 1) * 128, ty * 128, -getTerrainHeight(tx + 1, ty, true), -23840);
									int v2 = model.addVertex(tx * 128 + 128, 128 + 128 * ty, -getTerrainHeight(1 + tx, 1 + ty, true), -23840);
									int v3 = model.addVertex(tx * 128, ty * 128 + 128, -getTerrainHeight(tx, ty + 1, true), -23840);
									int face = model.addFace(new int[] { v0, v1, v2, v3 }, 4, 12345678, colour, -944);
									nodeX[face] = tx;
									nodeY[face] = ty;
									model.faceTag[face] = face + 200000;
									drawMinimapTile(0, colour, -16047, ty, colour, tx);
								}
								if (getDecoration(22077, ty, tx - 1, plane) > 0
										&& BitUtils.decorationType[-1 + getDecoration(22077, ty, tx - 1, plane)] == 4) {
									int colour = NullTermStringReader.decorationColour[-1 + getDecoration(22077, ty, tx - 1, plane)];
									int v0 = model.addVertex(tx * 128, ty * 128, -getTerrainHeight(tx, ty, true), -23840);
									int v1 = model.addVertex((tx + 1) * 128, ty * 128, -getTerrainHeight(1 + tx, ty, true), -23840);
									int v2 = model.addVertex((tx + 1) * 128, (ty + 1) * 128, -getTerrainHeight(1 + tx, ty + 1, true), -23840);
									int v3 = model.addVertex(128 * tx, 128 * (ty + 1), -getTerrainHeight(tx, 1 + ty, true), -23840);
									int face = model.addFace(new int[] { v0, v1, v2, v3 }, 4, 12345678, colour, -944);
									nodeX[face] = tx;
									nodeY[face] = ty;
									model.faceTag[face] = face + 200000;
									drawMinimapTile(0, colour, -16047, ty, colour, tx);
								}
							}
						}
					}
				}
				model.setLight(true, -50, 40, 64, -50, 48, -10);
				// The split result is treated as 64 chunks, each 1536 units (12 tiles) wide,
				// matching the x/12 arithmetic in setAmbience.
				models = this.tileModel.split(1536, (byte) 8, 0, 8, 64, 1536, 0, 233, false);
				for (int chunk = 0; flow && chunk == 0 || chunk < 64; chunk++) {
					scene.addModel(models[chunk], -22626);
				}
				for (int tx = 0; flow && tx == 0 || tx < 96; tx++) {
					for (int ty = 0; flow && ty == 0 || ty < 96; ty++) {
						// heightMap is reset to plain terrain heights here, before walls raise it.
						heightMap[tx][ty] = getTerrainHeight(tx, ty, true);
					}
				}
			}
			tileModel.clear((byte) 115);
			int wallColour = 6316128;
			// walls
			for (int tx = 0; flow && tx == 0 || tx < 95; tx++) {
				for (int ty = 0; flow && ty == 0 || ty < 95; ty++) {
					int wall = getHorizontalWall(tx, ty, 0);
					// Wall values are id + 1 with 0 for none. Only mode-0 walls are built unless
					// forceDraw is set.
					if (wall > 0 && (CipherState.wallMode[-1 + wall] == 0 || forceDraw)) {
						buildWallFace(ty, tileModel, wall - 1, 128, 1 + tx, tx, ty);
						// Blocking horizontal walls set bit 1 here and bit 4 on the tile at ty-1,
						// the same pair addWallCollision uses for direction 0.
						if (fullBuild && WallInfo.blocking[-1 + wall] != 0) {
							tileFlags[tx][ty] = CipherState.bitOr(tileFlags[tx][ty], 1);
							if (ty > 0) setTileFlag((byte) -26, 4, tx, -1 + ty);
						}
						// Each wall is also drawn on the minimap along its 3-pixel cell edge.
						if (fullBuild) renderer.drawHorizontalLine(ty * 3, (byte) -117, 3, tx * 3, wallColour);
					}
					int verticalWall = getVerticalWall(ty, tx, -123);
					if (verticalWall > 0 && (CipherState.wallMode[-1 + verticalWall] == 0 || forceDraw)) {
						// A vertical wall runs from (tx,ty) to (tx,ty+1) and sets bit 2 here and
						// bit 8 on the tile at tx-1.
						buildWallFace(1 + ty, tileModel, verticalWall - 1, 128, tx, tx, ty);
						if (fullBuild && WallInfo.blocking[-1 + verticalWall] != 0) {
							tileFlags[tx][ty] = CipherState.bitOr(tileFlags[tx][ty], 2);
							if (tx > 0) setTileFlag((byte) -26, 8, tx - 1, ty);
						}
						if (fullBuild) renderer.drawVerticalLine(wallColour, 0, ty * 3, 3 * tx, 3);
					}
					int diagonal = getDiagonalWall(true, tx, ty);
					// Values 1..11999 run from (tx,ty) to (tx+1,ty+1) and set bit 32; the minimap
					// gets three pixels along the cell's diagonal.
					if (diagonal > 0 && diagonal < 12000 && (CipherState.wallMode[-1 + diagonal] == 0 || forceDraw)) {
						buildWallFace(1 + ty, tileModel, diagonal - 1, 128, 1 + tx, tx, ty);
						if (fullBuild && WallInfo.blocking[-1 + diagonal] != 0) {
							tileFlags[tx][ty] = CipherState.bitOr(tileFlags[tx][ty], 32);
						}
						if (fullBuild) {
							renderer.setPixel(true, wallColour, 3 * ty, 3 * tx);
							renderer.setPixel(true, wallColour, 3 * ty + 1, 1 + 3 * tx);
							renderer.setPixel(true, wallColour, 2 + ty * 3, 3 * tx + 2);
						}
					}
					// Values 12001..23999 hold the opposite diagonal with id = value - 12001,
					// running from (tx+1,ty) to (tx,ty+1) and setting bit 16. 12000 and values
					// from 24000 up build no wall here.
					if (diagonal > 12000 && diagonal < 24000 && (CipherState.wallMode[-12001 + diagonal] == 0 || forceDraw)) {
						buildWallFace(ty + 1, tileModel, diagonal - 12001, 128, tx, tx + 1, ty);
						if (fullBuild && WallInfo.blocking[diagonal - 12001] != 0) {
							tileFlags[tx][ty] = CipherState.bitOr(tileFlags[tx][ty], 16);
						}
						if (fullBuild) {
							renderer.setPixel(true, wallColour, 3 * ty, tx * 3 + 2);
							renderer.setPixel(true, wallColour, 3 * ty + 1, 1 + 3 * tx);
							renderer.setPixel(true, wallColour, 2 + ty * 3, 3 * tx);
						}
					}
				}
			}
			if (fullBuild) renderer.copyToSprite(285, 0, false, 285, 0, -1 + spriteOffset);
			tileModel.setLight(false, -50, 60, 64, -50, 24, -10);
			wallModels[plane] = tileModel.split(1536, (byte) 8, 0, 8, 64, 1536, 0, 338, true);
			for (int chunk = 0; flow && chunk == 0 || chunk < 64; chunk++) {
				scene.addModel(wallModels[plane][chunk], -22626);
			}
			// raise the corners of wall tiles so roofs sit on top of them
			for (int tx = 0; flow && tx == 0 || tx < 95; tx++) {
				for (int ty = 0; flow && ty == 0 || ty < 95; ty++) {
					int wall = getHorizontalWall(tx, ty, 0);
					// Each wall's end corners are raised by its height and marked with +80000, so
					// a corner shared by several walls keeps the height of the first wall visited.
					if (wall > 0) addHeightOffset(tx + 1, -1 + wall, -115, ty, tx, ty);
					int verticalWall = getVerticalWall(ty, tx, -97);
					if (verticalWall > 0) addHeightOffset(tx, verticalWall - 1, -128, ty, tx, ty + 1);
					int diagonal = getDiagonalWall(true, tx, ty);
					if (diagonal > 0 && diagonal < 12000) addHeightOffset(1 + tx, -1 + diagonal, -120, ty, tx, ty + 1);
					if (diagonal > 12000 && diagonal < 24000) addHeightOffset(tx, diagonal - 12001, -122, ty, tx + 1, 1 + ty);
				}
			}
			int roofX = 1;
			// A check of 4 or less returns here, skipping roofs and the final marker removal.
			if (check <= 4) return;
			// level the corners of each roof tile to its highest corner
			while (roofX < 95) {
				for (int ty = 1; flow && ty == 1 || ty < 95; ty++) {
					if (getRoof((byte) 75, roofX, ty) > 0) {
						int x0 = roofX;
						int y0 = ty;
						int x1 = roofX + 1;
						int y1 = ty;
						int x2 = roofX + 1;
						int y2 = ty + 1;
						int x3 = roofX;
						int y3 = ty + 1;
						// Example: corners 300, 80450 (raised by a wall), 320 and 310 give
						// stripped values 300, 450, 320, 310 and maxHeight 450. The unmarked
						// corners become 450 and the marked one drops its marker to 450, so the
						// roof tile is level at wall-top height.
						int maxHeight = 0;
						int h0 = heightMap[x0][y0];
						int h1 = heightMap[x1][y1];
						int h2 = heightMap[x2][y2];
						int h3 = heightMap[x3][y3];
						// Values above 80000 carry the raise marker; only the copies are stripped
						// here, so the comparison uses real heights.
						if (h1 > 80000) h1 -= 80000;
						if (h2 > 80000) h2 -= 80000;
						if (h0 > 80000) h0 -= 80000;
						if (h3 > 80000) h3 -= 80000;
						if (maxHeight < h0) maxHeight = h0;
						if (maxHeight < h1) maxHeight = h1;
						if (maxHeight < h2) maxHeight = h2;
						if (maxHeight < h3) maxHeight = h3;
						if (maxHeight >= 80000) maxHeight -= 80000;
						if (h0 >= 80000) {
							heightMap[x0][y0] -= 80000;
							if (flow) heightMap[x0][y0] = maxHeight;
						} else {
							heightMap[x0][y0] = maxHeight;
						}
						if (h1 >= 80000) {
							heightMap[x1][y1] -= 80000;
							if (flow) heightMap[x1][y1] = maxHeight;
						} else {
							heightMap[x1][y1] = maxHeight;
						}
						if (h2 < 80000) {
							heightMap[x2][y2] = maxHeight;
							if (flow) heightMap[x2][y2] -= 80000;
						} else {
							heightMap[x2][y2] -= 80000;
						}
						if (h3 < 80000) {
							heightMap[x3][y3] = maxHeight;
							if (flow) heightMap[x3][y3] -= 80000;
						} else {
							heightMap[x3][y3] -= 80000;
						}
					}
				}
				roofX++;
			}
			tileModel.clear((byte) 115);
			// roofs
			for (int tx = 1; flow && tx == 1 || tx < 95; tx++) {
				for (int ty = 1; flow && ty == 1 || ty < 95; ty++) {
					int roof = getRoof((byte) 75, tx, ty);
					roofFaces: {
						if (roof > 0) {
							int x0 = tx;
							int y0 = ty;
							int x1 = 1 + tx;
							int y1 = ty;
							int x2 = 1 + tx;
							int y2 = 1 + ty;
							int x3 = tx;
							int y3 = ty + 1;
							int ax = 128 * tx;
							int ay = 128 * ty;
							int bx = ax + 128;
							int cy = 128 + ay;
							int dx = ax;
							int by = ay;
							int cx = bx;
							int dy = cy;
							int h0 = heightMap[x0][y0];
							int h1 = heightMap[x1][y1];
							int h2 = heightMap[x2][y2];
							int h3 = heightMap[x3][y3];
							// Indexed by roof - 1, since roof type 0 means no roof.
							int roofHeight = Errors.roofHeight[roof - 1];
							// A corner inside the roofed area rises by the roof height and gets
							// the 80000 marker, so a later tile sharing it does not raise it
							// again; the local copy drops the marker at once.
							if (isEnclosed(97, y0, x0) && h0 < 80000) {
								h0 += 80000 + roofHeight;
								heightMap[x0][y0] = h0;
							}
							if (isEnclosed(116, y1, x1) && h1 < 80000) {
								h1 += roofHeight + 80000;
								heightMap[x1][y1] = h1;
							}
							if (isEnclosed(-126, y2, x2) && h2 < 80000) {
								h2 += roofHeight + 80000;
								heightMap[x2][y2] = h2;
							}
							if (h0 >= 80000) h0 -= 80000;
							if (h2 >= 80000) h2 -= 80000;
							if (h1 >= 80000) h1 -= 80000;
							if (isEnclosed(-127, y3, x3) && h3 < 80000) {
								h3 += 80000 + roofHeight;
								heightMap[x3][y3] = h3;
							}
							if (h3 >= 80000) h3 -= 80000;
							// A corner moves 16 units outward along each axis where the next
							// corner has no roof around it. For a lone roof tile at (10,10),
							// corner (9,10) touches no roofed tile, so ax becomes 1280 - 16 = 1264
							// and the roof overhangs.
							int inset = 16;
							if (!hasRoof(x0 - 1, y0, (byte) 39)) ax -= inset;
							if (!hasRoof(x0 + 1, y0, (byte) 111)) ax += inset;
							if (!hasRoof(x0, y0 - 1, (byte) -108)) ay -= inset;
							if (!hasRoof(x0, y0 + 1, (byte) -114)) ay += inset;
							if (!hasRoof(x1 - 1, y1, (byte) 39)) bx -= inset;
							if (!hasRoof(x1 + 1, y1, (byte) -128)) bx += inset;
							if (!hasRoof(x1, y1 - 1, (byte) -84)) by -= inset;
							if (!hasRoof(x1, y1 + 1, (byte) -115)) by += inset;
							if (!hasRoof(x2 - 1, y2, (byte) 77)) cx -= inset;
							if (!hasRoof(x2 + 1, y2, (byte) -71)) cx += inset;
							if (!hasRoof(x2, y2 - 1, (byte) 63)) cy -= inset;
							if (!hasRoof(x2, y2 + 1, (byte) 27)) cy += inset;
							if (!hasRoof(x3 - 1, y3, (byte) 114)) dx -= inset;
							if (!hasRoof(x3 + 1, y3, (byte) 35)) dx += inset;
							if (!hasRoof(x3, y3 - 1, (byte) 37)) dy -= inset;
							if (!hasRoof(x3, y3 + 1, (byte) 61)) dy += inset;
							int z2 = -h2;
							int z3 = -h3;
							int colour = RoofData.roofColour[-1 + roof];
							int z1 = -h1;
							int z0 = -h0;
							// On tiles crossed by a diagonal wall, when the tile past that
							// diagonal has no roof, only the triangle on the roofed side is added.
							if (getDiagonalWall(true, tx, ty) > 12000 && getDiagonalWall(true, tx, ty) < 24000
									&& getRoof((byte) 75, tx - 1, ty - 1) == 0) {
								tileModel.addFace(new int[] { tileModel.addVertex(cx, cy, z2, -23840), tileModel.addVertex(dx, dy, z3, -23840),
										tileModel.addVertex(bx, by, z1, -23840) }, 3, 12345678, colour, -944);
								if (!flow) break roofFaces;
							}
							if (getDiagonalWall(true, tx, ty) <= 12000 || getDiagonalWall(true, tx, ty) >= 24000
									|| getRoof((byte) 75, tx + 1, ty + 1) != 0) {
								if (getDiagonalWall(true, tx, ty) > 0 && getDiagonalWall(true, tx, ty) < 12000
										&& getRoof((byte) 75, tx + 1, ty - 1) == 0) {
									tileModel.addFace(new int[] { tileModel.addVertex(dx, dy, z3, -23840), tileModel.addVertex(ax, ay, z0, -23840),
											tileModel.addVertex(cx, cy, z2, -23840) }, 3, 12345678, colour, -944);
									if (!flow) break roofFaces;
								}
								if (getDiagonalWall(true, tx, ty) <= 0 || getDiagonalWall(true, tx, ty) >= 12000
										|| getRoof((byte) 75, tx - 1, ty + 1) != 0) {
									// If the two edges along x are level, one quad covers the
									// tile.
									if (z1 == z0 && z2 == z3) {
										tileModel.addFace(new int[] { tileModel.addVertex(ax, ay, z0, -23840), tileModel.addVertex(bx, by, z1, -23840),
												tileModel.addVertex(cx, cy, z2, -23840), tileModel.addVertex(dx, dy, z3, -23840) }, 4, 12345678, colour,
												-944);
										if (!flow) break roofFaces;
									}
									// Sloped tiles are split into two triangles. With a roof on a
									// diagonal neighbour they share the a-c diagonal, otherwise
									// the b-d one.
									if (z3 != z0 || z1 != z2) {
										int split = 1;
										if (getRoof((byte) 75, tx - 1, ty - 1) > 0) split = 0;
										if (getRoof((byte) 75, tx + 1, ty + 1) > 0) split = 0;
										if (split == 0) {
											tileModel.addFace(new int[] { tileModel.addVertex(bx, by, z1, -23840), tileModel.addVertex(cx, cy, z2, -23840),
													tileModel.addVertex(ax, ay, z0, -23840) }, 3, 12345678, colour, -944);
											tileModel.addFace(new int[] { tileModel.addVertex(dx, dy, z3, -23840), tileModel.addVertex(ax, ay, z0, -23840),
													tileModel.addVertex(cx, cy, z2, -23840) }, 3, 12345678, colour, -944);
											if (!flow) break roofFaces;
										}
										tileModel.addFace(new int[] { tileModel.addVertex(ax, ay, z0, -23840), tileModel.addVertex(bx, by, z1, -23840),
												tileModel.addVertex(dx, dy, z3, -23840) }, 3, 12345678, colour, -944);
										tileModel.addFace(new int[] { tileModel.addVertex(cx, cy, z2, -23840), tileModel.addVertex(dx, dy, z3, -23840),
												tileModel.addVertex(bx, by, z1, -23840) }, 3, 12345678, colour, -944);
										if (!flow) break roofFaces;
									}
									tileModel.addFace(new int[] { tileModel.addVertex(dx, dy, z3, -23840), tileModel.addVertex(ax, ay, z0, -23840),
											tileModel.addVertex(bx, by, z1, -23840), tileModel.addVertex(cx, cy, z2, -23840) }, 4, 12345678, colour, -944);
									if (!flow) break roofFaces;
								}
								tileModel.addFace(new int[] { tileModel.addVertex(bx, by, z1, -23840), tileModel.addVertex(cx, cy, z2, -23840),
										tileModel.addVertex(ax, ay, z0, -23840) }, 3, 12345678, colour, -944);
								if (!flow) break roofFaces;
							}
							tileModel.addFace(new int[] { tileModel.addVertex(ax, ay, z0, -23840), tileModel.addVertex(bx, by, z1, -23840),
									tileModel.addVertex(dx, dy, z3, -23840) }, 3, 12345678, colour, -944);
						}
					}
				}
			}
			tileModel.setLight(true, -50, 50, 64, -50, 50, -10);
			roofModels[plane] = tileModel.split(1536, (byte) 8, 0, 8, 64, 1536, 0, 169, true);
			for (int chunk = 0; flow && chunk == 0 || chunk < 64; chunk++) {
				scene.addModel(roofModels[plane][chunk], -22626);
			}
			// The catch wraps this exception with the call's arguments, like any other.
			if (roofModels[plane][0] == null) throw new RuntimeException("null roof!");
			// Removing every marker leaves the wall and roof raises in heightMap, and the next
			// plane's walls start from those heights.
			for (int tx = 0; flow && tx == 0 || tx < 96; tx++) {
				for (int ty = 0; flow && ty == 0 || ty < 96; ty++) {
					if (heightMap[tx][ty] >= 80000) heightMap[tx][ty] -= 80000;
				}
			}
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.H(" + check + ',' + x + ',' + y + ',' + plane + ',' + fullBuild + ')');
		}
	}

	/**
	 * Returns the colour of the decoration at (x,y) from decorationColour[decoration - 1], or
	 * defaultColour when the tile has none or lies off the map.
	 */
	private final int getOverlayColour(int check, int x, int plane, int defaultColour, int y) {
		try {
			getOverlayColourCalls++;
			int decoration = getDecoration(22077, y, x, plane);
			// check must lie outside 44..124 to keep this divisor nonzero; buildMapRegion passes
			// values such as 26, 125 and -118.
			int guard = -42 / ((84 - check) / 41);
			if (decoration == 0) return defaultColour;
			return NullTermStringReader.decorationColour[decoration - 1];
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.JA(" + check + ',' + x + ',' + plane + ',' + defaultColour + ',' + y + ')');
		}
	}

	/**
	 * Drops every terrain, wall and roof chunk so the next build starts empty. When redrawNeeded
	 * is set, the scene is cleared first. System.gc() then asks the JVM to reclaim the freed
	 * models.
	 */
	private final void releaseModels(int check) {
		boolean flow = client.flowFlag;
		try {
			releaseModelsCalls++;
			if (redrawNeeded) scene.clear((byte) 67);
			if (check != 2) spriteOffset = -81;
			for (int chunk = 0; flow && chunk == 0 || chunk < 64; chunk++) {
				models[chunk] = null;
				for (int level = 0; flow && level == 0 || level < 4; level++) {
					wallModels[level][chunk] = null;
				}
				for (int level = 0; flow && level == 0 || level < 4; level++) {
					roofModels[level][chunk] = null;
				}
			}
			System.gc();
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.P(" + check + ')');
		}
	}

	/**
	 * Paints tile (x,y) as a 3x3 minimap cell at (3x,3y), split along a diagonal into colour1 and
	 * colour2 halves. Each colour goes through scene.resolveColour; the shift right by one with
	 * mask 0x7f7f7f halves each 8-bit channel, so 0xff8040 becomes 0x7f4020.
	 */
	private final void drawMinimapTile(int orientation, int colour2, int check, int y, int colour1, int x) {
		try {
			drawMinimapTileCalls++;
			int screenX = 3 * x;
			int screenY = y * 3;
			int shade1 = 0x7f7f7f & scene.resolveColour(colour1, (byte) -26) >> 1;
			int shade2 = 0x7f7f7f & scene.resolveColour(colour2, (byte) -26) >> 1;
			draw: {
				// Rows of 3, 2 and 1 pixels from the left edge take shade1, and rows of 1 and 2
				// from the right take shade2, filling the cell as two triangles.
				if (orientation == 0) {
					renderer.drawHorizontalLine(screenY, (byte) 37, 3, screenX, shade1);
					renderer.drawHorizontalLine(1 + screenY, (byte) -59, 2, screenX, shade1);
					renderer.drawHorizontalLine(2 + screenY, (byte) -73, 1, screenX, shade1);
					renderer.drawHorizontalLine(screenY + 1, (byte) -79, 1, screenX + 2, shade2);
					renderer.drawHorizontalLine(screenY + 2, (byte) -120, 2, screenX + 1, shade2);
					if (!client.flowFlag) break draw;
				}
				if (orientation == 1) {
					renderer.drawHorizontalLine(screenY, (byte) -87, 3, screenX, shade2);
					renderer.drawHorizontalLine(screenY + 1, (byte) -121, 2, screenX + 1, shade2);
					renderer.drawHorizontalLine(2 + screenY, (byte) -112, 1, screenX + 2, shade2);
					renderer.drawHorizontalLine(screenY + 1, (byte) 58, 1, screenX, shade1);
					renderer.drawHorizontalLine(2 + screenY, (byte) -93, 2, screenX, shade1);
				}
			}
			// Callers pass -16047 and return here.
			if (check == -16047) return;
			updateCornerAmbience(-29, -119, 55, -14, -4);
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.FA(" + orientation + ',' + colour2 + ',' + check + ',' + y + ',' + colour1 + ',' + x + ')');
		}
	}

	/**
	 * ORs bits into tile (x,y). Callers check that the neighbour lies on the map first. Check -26
	 * leaves redrawNeeded as it is.
	 */
	private final void setTileFlag(byte check, int bits, int x, int y) {
		try {
			setTileFlagCalls++;
			if (check != -26) redrawNeeded = true;
			tileFlags[x][y] = CipherState.bitOr(tileFlags[x][y], bits);
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.W(" + check + ',' + bits + ',' + x + ',' + y + ')');
		}
	}

	/**
	 * Places each object stored in diagonalWalls (values 48001..59999, id = value - 48001) whose
	 * anchor has x and y in 0..93. It adds the object's collision, copies its model, centres it on
	 * its footprint at the interpolated ground height, turns it by its direction and adds it to
	 * the scene. For footprints larger than one tile, other footprint entries with the same id are
	 * zeroed so the object is placed once.
	 */
	final void placeObjects(byte check, SignedByteMath[] objectModels) {
		boolean flow = client.flowFlag;
		try {
			placeObjectsCalls++;
			// A check below 66 calls adjustTerrainVertex with check -7, which returns at once.
			if (check < 66) adjustTerrainVertex(21, (byte) -7, 23, 83, -50, 2);
			for (int x = 0; flow && x == 0 || x < 94; x++) {
				for (int y = 0; flow && y == 0 || y < 94; y++) {
					if (getDiagonalWall(true, x, y) > 48000 && getDiagonalWall(true, x, y) < 60000) {
						int id = getDiagonalWall(true, x, y) - 48001;
						int direction = getObjectDirection(false, y, x);
						int sizeY;
						int sizeX;
						if (direction == 0 || direction == 4) {
							sizeY = TileInfo.objectWidth[id];
							sizeX = CacheFile.objectHeight[id];
							if (flow) {
								sizeY = CacheFile.objectHeight[id];
								sizeX = TileInfo.objectWidth[id];
							}
						} else {
							sizeY = CacheFile.objectHeight[id];
							sizeX = TileInfo.objectWidth[id];
						}
						addObjectCollision(4, x, y, id);
						// The source model is chosen through Config.configIds[id].
						SignedByteMath model = objectModels[Config.configIds[id]].copy(false, false, true, false, 5);
						// Example: a 2x1 footprint at (10,4) gives centreX = 128*(2+20)/2 = 1408
						// and centreY = 128*(1+8)/2 = 576, the middle of the covered tiles.
						int centreX = 128 * (sizeX + x + x) / 2;
						int centreY = (sizeY + y + y) * 128 / 2;
						model.translate(-getInterpolatedHeight(109, centreY, centreX), centreX, centreY, -45);
						model.rotate(0, 0, getObjectDirection(false, y, x) * 32, (byte) -113);
						scene.addModel(model, -22626);
						model.setLightSource(48, -10, -50, -16115, 48, -50);
						if (sizeX > 1 || sizeY > 1) {
							for (int tx = x; flow && tx == x || tx < x + sizeX; tx++) {
								for (int ty = y; flow && ty == y || ty < sizeY + y; ty++) {
									// The anchor itself is skipped, and only entries holding this
									// same id are cleared, so a different object overlapping the
									// footprint is kept.
									if ((x < tx || y < ty) && id == getDiagonalWall(true, tx, ty) - 48001) {
										int localX = tx;
										int localY = ty;
										int sector = 0;
										sectorSelect: {
											if (localX < 48 || localY >= 48) {
												if (localX >= 48 || localY < 48) {
													if (localX < 48 || localY < 48) break sectorSelect;
													localX -= 48;
													localY -= 48;
													sector = 3;
													if (!flow) break sectorSelect;
												}
												localY -= 48;
												sector = 2;
												if (flow) {
													localX -= 48;
													sector = 1;
												}
											} else {
												localX -= 48;
												sector = 1;
											}
										}
										// Cleared entries lie later in the x-major scan, so they
										// are not visited again as anchors.
										diagonalWalls[sector][48 * localX + localY] = 0;
									}
								}
							}
						}
					}
				}
			}
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.DA(" + check + ',' + (objectModels != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Returns the horizontal wall at (x,y) as 0..255 (0 none, else id + 1), or 0 off the map. For
	 * example, (50,10) maps to sector 1, index 48*2 + 10 = 106. The sector argument is used only
	 * for the x<48, y<48 quarter, and callers pass 0.
	 */
	private final int getHorizontalWall(int x, int y, int sector) {
		boolean flow = client.flowFlag;
		try {
			getHorizontalWallCalls++;
			if (x >= 0 && x < 96 && y >= 0 && y < 96) {
				int index = sector;
				if (x < 48 || y >= 48) {
					if (x >= 48 || y < 48) {
						if (x < 48 || y < 48) return horizontalWalls[index][x * 48 + y] & 0xff;
						x -= 48;
						y -= 48;
						index = 3;
						if (!flow) return horizontalWalls[index][x * 48 + y] & 0xff;
					}
					y -= 48;
					index = 2;
					if (flow) {
						index = 1;
						x -= 48;
					}
				} else {
					index = 1;
					x -= 48;
				}
				return horizontalWalls[index][x * 48 + y] & 0xff;
			}
			return 0;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.S(" + x + ',' + y + ',' + sector + ')');
		}
	}

	/**
	 * For each tile corner from (x,y) to (x+sizeX, y+sizeY) inclusive, sets ambience 0 when none
	 * of the four tiles meeting there has a wall edge or diagonal through that corner or the block
	 * bit, and 35 otherwise. The masks pick those bits: 0x63 on (tx,ty), 0x59 on (tx-1,ty), 0x56
	 * on (tx,ty-1), 0x6c on (tx-1,ty-1).
	 */
	private final void updateCornerAmbience(int sizeX, int y, int x, int check, int sizeY) {
		boolean flow = client.flowFlag;
		try {
			updateCornerAmbienceCalls++;
			if (check != 0) pathState = null;
			// The whole range must fit in 1..95 or nothing changes; check 0 keeps pathState.
			if (x >= 1 && y >= 1 && sizeX + x < 96 && sizeY + y < 96) {
				for (int tx = x; flow && tx == x || tx <= sizeX + x; tx++) {
					for (int ty = y; flow && ty == y || ty <= y + sizeY; ty++) {
						if ((0x63 & getTileFlag(tx, ty, 0)) == 0 && (getTileFlag(tx - 1, ty, 0) & 0x59) == 0
								&& (getTileFlag(tx, ty - 1, 0) & 0x56) == 0 && (0x6c & getTileFlag(tx - 1, ty - 1, check)) == 0) {
							setAmbience(tx, ty, 0, false);
							if (flow) setAmbience(tx, ty, 35, false);
						} else {
							setAmbience(tx, ty, 35, false);
						}
					}
				}
			}
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.CA(" + sizeX + ',' + y + ',' + x + ',' + check + ',' + sizeY + ')');
		}
	}

	/**
	 * Breadth-first search over tileFlags from (startX,startY) to any tile in [minX..maxX] x
	 * [minY..maxY]; with checkAdjacent it also stops beside the rectangle when the shared edge has
	 * no wall. pathX and pathY serve first as the circular queue, sized by pathX.length, then as
	 * output: the goal tile, then each tile where the direction changes on the way back. The start
	 * is not stored. Returns that count, or -1 if the queue empties first.
	 */
	final int findPath(boolean checkAdjacent, int check, int startX, int startY, int[] pathX, int maxY, int[] pathY, int minY,
			int minX, int maxX) {
		boolean flow = client.flowFlag;
		try {
			findPathCalls++;
			for (int tx = 0; flow && tx == 0 || tx < 96; tx++) {
				for (int ty = 0; flow && ty == 0 || ty < 96; ty++) {
					pathState[tx][ty] = 0;
				}
			}
			int head = 0;
			int tail = 0;
			int x = startX;
			// 99 only marks the start as visited; the walk-back stops on reaching the start before
			// using its value.
			pathState[startX][startY] = 99;
			int guard = -33 % ((-64 - check) / 48);
			int y = startY;
			pathX[head] = startX;
			pathY[head++] = startY;
			int length = pathX.length;
			int found = 0;
			// breadth-first search over a circular queue
			for (boolean first = flow; first || head != tail; first = false) {
				y = pathY[tail];
				x = pathX[tail];
				tail = (tail + 1) % length;
				// A dequeued tile inside the rectangle ends the search, and with flow clear the
				// last tile dequeued becomes the goal.
				if (x >= minX && maxX >= x && minY <= y && y <= maxY) {
					found = 1;
					if (!flow) break;
				}
				if (checkAdjacent) {
					if (x > 0 && minX <= x - 1 && x - 1 <= maxX && minY <= y && y <= maxY && (8 & tileFlags[x - 1][y]) == 0) {
						found = 1;
						if (!flow) break;
					}
					if (x < 95 && x + 1 >= minX && maxX >= x + 1 && y >= minY && y <= maxY && (2 & tileFlags[x + 1][y]) == 0) {
						found = 1;
						if (!flow) break;
					}
					if (y > 0 && minX <= x && maxX >= x && y - 1 >= minY && y - 1 <= maxY && (4 & tileFlags[x][y - 1]) == 0) {
						found = 1;
						if (!flow) break;
					}
					if (y < 95 && minX <= x && maxX >= x && minY <= y + 1 && maxY >= y + 1 && (1 & tileFlags[x][y + 1]) == 0) {
						found = 1;
						if (!flow) break;
					}
				}
				// Each tile is enqueued once and tagged with the step back to the tile it came
				// from: 1 means y+1, 4 y-1, 2 x+1, 8 x-1, and diagonals combine two, so 3 steps
				// back by +x and +y. Moving to x-1 needs the target free of 0x78: its high-x wall,
				// both diagonals and the block bit.
				if (x > 0 && pathState[x - 1][y] == 0 && (0x78 & tileFlags[x - 1][y]) == 0) {
					pathX[head] = x - 1;
					pathY[head] = y;
					pathState[x - 1][y] = 2;
					head = (1 + head) % length;
				}
				if (x < 95 && pathState[x + 1][y] == 0 && (tileFlags[x + 1][y] & 0x72) == 0) {
					pathX[head] = x + 1;
					pathY[head] = y;
					head = (1 + head) % length;
					pathState[x + 1][y] = 8;
				}
				if (y > 0 && pathState[x][y - 1] == 0 && (0x74 & tileFlags[x][y - 1]) == 0) {
					pathX[head] = x;
					pathY[head] = y - 1;
					pathState[x][y - 1] = 1;
					head = (1 + head) % length;
				}
				if (y < 95 && pathState[x][y + 1] == 0 && (tileFlags[x][y + 1] & 0x71) == 0) {
					pathX[head] = x;
					pathY[head] = y + 1;
					pathState[x][y + 1] = 4;
					head = (1 + head) % length;
				}
				// Diagonal moves also need both side tiles passable, so a step cannot cut past a
				// wall corner.
				if (x > 0 && y > 0 && (0x74 & tileFlags[x][y - 1]) == 0 && (0x78 & tileFlags[x - 1][y]) == 0
						&& (0x7c & tileFlags[x - 1][y - 1]) == 0 && pathState[x - 1][y - 1] == 0) {
					pathX[head] = x - 1;
					pathY[head] = y - 1;
					pathState[x - 1][y - 1] = 3;
					head = (head + 1) % length;
				}
				if (x < 95 && y > 0 && (tileFlags[x][y - 1] & 0x74) == 0 && (0x72 & tileFlags[x + 1][y]) == 0
						&& (0x76 & tileFlags[x + 1][y - 1]) == 0 && pathState[x + 1][y - 1] == 0) {
					pathX[head] = x + 1;
					pathY[head] = y - 1;
					head = (head + 1) % length;
					pathState[x + 1][y - 1] = 9;
				}
				if (x > 0 && y < 95 && (tileFlags[x][y + 1] & 0x71) == 0 && (0x78 & tileFlags[x - 1][y]) == 0
						&& (0x79 & tileFlags[x - 1][y + 1]) == 0 && pathState[x - 1][y + 1] == 0) {
					pathX[head] = x - 1;
					pathY[head] = y + 1;
					pathState[x - 1][y + 1] = 6;
					head = (1 + head) % length;
				}
				if (x < 95 && y < 95 && (tileFlags[x][y + 1] & 0x71) == 0 && (0x72 & tileFlags[x + 1][y]) == 0
						&& (tileFlags[x + 1][y + 1] & 0x73) == 0 && pathState[x + 1][y + 1] == 0) {
					pathX[head] = x + 1;
					pathY[head] = y + 1;
					head = (head + 1) % length;
					pathState[x + 1][y + 1] = 12;
				}
			}
			if (found == 0) return -1;
			int count = 0;
			pathX[count] = x;
			pathY[count++] = y;
			int previous;
			int direction = previous = pathState[x][y];
			// walk back to the start, storing each turn
			for (boolean first = flow; first || x != startX || y != startY; first = false) {
				if (direction != previous) {
					pathX[count] = x;
					previous = direction;
					pathY[count++] = y;
				}
				step: {
					if ((1 & direction) != 0) {
						y++;
						if (!flow) break step;
					}
					if ((4 & direction) != 0) y--;
				}
				if ((2 & direction) == 0) {
					if ((8 & direction) != 0) {
						x--;
						if (flow) x++;
					}
				} else {
					x++;
				}
				direction = pathState[x][y];
			}
			return count;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.O(" + checkAdjacent + ',' + check + ',' + startX + ',' + startY + ','
					+ (pathX != null ? "{...}" : "null") + ',' + maxY + ',' + (pathY != null ? "{...}" : "null") + ',' + minY + ','
					+ minX + ',' + maxX + ')');
		}
	}

	/**
	 * Sets the ambience of tile corner (x,y) in every terrain chunk that holds it. Chunks are 12
	 * tiles wide, so a corner on a seam is also stored in the chunk before. At (24,5), chunkX is 2
	 * and 23/12 = 1, so chunks (2,0) and (1,0) change. At x = 0, -1/12 truncates to 0 and only one
	 * chunk is touched.
	 */
	private final void setAmbience(int x, int y, int ambience, boolean check) {
		try {
			setAmbienceCalls++;
			int chunkX = x / 12;
			int chunkY = y / 12;
			// Callers pass false; with true, the fixed call only sets redrawNeeded, since its x is
			// negative.
			if (check) addObjectCollision(-83, -72, -102, 51);
			int previousChunkX = (-1 + x) / 12;
			adjustTerrainVertex(chunkY, (byte) 2, ambience, y, x, chunkX);
			int previousChunkY = (y - 1) / 12;
			if (chunkX != previousChunkX) adjustTerrainVertex(chunkY, (byte) 2, ambience, y, x, previousChunkX);
			if (chunkY != previousChunkY) adjustTerrainVertex(previousChunkY, (byte) 2, ambience, y, x, chunkX);
			// The diagonal chunk is needed only when the corner lies on both seams.
			if (chunkX == previousChunkX || previousChunkY == chunkY) return;
			adjustTerrainVertex(previousChunkY, (byte) 2, ambience, y, x, previousChunkX);
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.G(" + x + ',' + y + ',' + ambience + ',' + check + ')');
		}
	}

	/**
	 * Returns the terrain colour index 0..255 at (x,y), or 0 off the map. check must be -93 or
	 * lower (callers pass -97); a higher value returns -48 instead.
	 */
	private final int getTerrainColour(int x, int y, byte check) {
		boolean flow = client.flowFlag;
		try {
			getTerrainColourCalls++;
			if (x >= 0 && x < 96 && y >= 0 && y < 96) {
				int sector = 0;
				select: {
					if (x < 48 || y >= 48) {
						if (x >= 48 || y < 48) {
							if (x < 48 || y < 48) break select;
							y -= 48;
							sector = 3;
							x -= 48;
							if (!flow) break select;
						}
						y -= 48;
						sector = 2;
						if (flow) {
							sector = 1;
							x -= 48;
						}
					} else {
						sector = 1;
						x -= 48;
					}
				}
				if (check > -93) return -48;
				return terrainColour[sector][y + x * 48] & 0xff;
			}
			return 0;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.F(" + x + ',' + y + ',' + check + ')');
		}
	}

	/**
	 * Returns the vertical wall value 0..255 (id + 1, 0 for none) at (x,y) through the sector
	 * mapping; the argument order is (y, x).
	 */
	private final int getVerticalWall(int y, int x, int check) {
		boolean flow = client.flowFlag;
		try {
			getVerticalWallCalls++;
			if (x >= 0 && x < 96 && y >= 0 && y < 96) {
				int sector = 0;
				if (x < 48 || y >= 48) {
					if (x < 48 && y >= 48) {
						sector = 2;
						y -= 48;
						if (!flow) {
							// check must lie outside -90..-12 to keep this divisor nonzero;
							// callers pass -123 and -97.
							int guard = 50 / ((check + 51) / 40);
							return verticalWalls[sector][48 * x + y] & 0xff;
						}
					}
					if (x >= 48 && y >= 48) {
						x -= 48;
						sector = 3;
						y -= 48;
						if (flow) {
							x -= 48;
							sector = 1;
						}
					}
				} else {
					x -= 48;
					sector = 1;
				}
				int guard = 50 / ((check + 51) / 40);
				return verticalWalls[sector][48 * x + y] & 0xff;
			}
			return 0;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.E(" + y + ',' + x + ',' + check + ')');
		}
	}

	/**
	 * Returns tileFlags at (x,y), or 0 when x is below min or the point is off the map; min 0
	 * gives the plain bounds test.
	 */
	private final int getTileFlag(int x, int y, int min) {
		try {
			getTileFlagCalls++;
			if (x >= min && y >= 0 && x < 96 && y < 96) return tileFlags[x][y];
			return 0;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.N(" + x + ',' + y + ',' + min + ')');
		}
	}

	/**
	 * Loads one 48x48 sector of map data into slot sector from section (sectionX, sectionY) of
	 * plane. The entry name is m + plane + two digits each of sectionX and sectionY, so plane 0
	 * and section (50,49) give m05049. With landscapeData null it reads a raw .jm file, otherwise
	 * archive entries. A missing .dat, or an IOException, resets the sector.
	 */
	private final void loadMapData(int check, int sector, int sectionY, int sectionX, int plane) {
		boolean flow = client.flowFlag;
		try {
			loadMapDataCalls++;
			String mapName = "m" + plane + sectionX / 10 + sectionX % 10 + sectionY / 10 + sectionY % 10;
			// Any check other than 12345678 sets nodeX to null.
			if (check != 12345678) nodeX = null;
			try {
				if (landscapeData == null) {
					// 20736 bytes = 9 x 2304: one byte per tile each for height, colour, vertical
					// and horizontal walls, roof, decoration and direction, and two for the
					// diagonal value.
					byte[] data = new byte[20736];
					WidgetPanel.readResource("../gamedata/maps/" + mapName + ".jm", 20736, data, false);
					int height = 0;
					int offset = 0;
					for (int i = 0; flow && i == 0 || i < 2304; i++) {
						// Heights and colours are delta-coded: each byte is added to the running
						// value mod 256, so bytes 10, 5, 250 give 10, 15, 9.
						height = 0xff & data[offset++] + height;
						terrainHeight[sector][i] = (byte) height;
					}
					int colour = 0;
					for (int i = 0; flow && i == 0 || i < 2304; i++) {
						colour = data[offset++] + colour & 0xff;
						terrainColour[sector][i] = (byte) colour;
					}
					for (int i = 0; flow && i == 0 || i < 2304; i++) {
						verticalWalls[sector][i] = data[offset++];
					}
					for (int i = 0; flow && i == 0 || i < 2304; i++) {
						horizontalWalls[sector][i] = data[offset++];
					}
					for (int i = 0; flow && i == 0 || i < 2304; i++) {
						// Diagonal entries are 16-bit with the high byte first.
						diagonalWalls[sector][i] = CacheFile.bitAnd(data[1 + offset], 255) + CacheFile.bitAnd(data[offset], 255) * 256;
						offset += 2;
					}
					for (int i = 0; flow && i == 0 || i < 2304; i++) {
						roofTypes[sector][i] = data[offset++];
					}
					for (int i = 0; flow && i == 0 || i < 2304; i++) {
						tileDecoration[sector][i] = data[offset++];
					}
					for (int i = 0; flow && i == 0 || i < 2304; i++) {
						objectDirection[sector][i] = data[offset++];
					}
					return;
				}
				// The .hei entry comes from landscapeData, falling back to landscapeDataAlt.
				byte[] heights = ArchiveLoader.readEntry(mapName + ".hei", (byte) 79, landscapeData, 0);
				if (heights == null && landscapeDataAlt != null) {
					heights = ArchiveLoader.readEntry(mapName + ".hei", (byte) 79, landscapeDataAlt, 0);
				}
				decoded: {
					if (heights != null && heights.length > 0) {
						int position = 0;
						int lastHeight = 0;
						int heightIndex = 0;
						// run-length encoded heights
						for (boolean first = flow; first || heightIndex < 2304; first = false) {
							int value = 0xff & heights[position++];
							if (value < 128) {
								lastHeight = value;
								terrainHeight[sector][heightIndex++] = (byte) value;
							}
							if (value >= 128) {
								for (int run = 0; flow && run == 0 || run < value - 128; run++) {
									terrainHeight[sector][heightIndex++] = (byte) lastHeight;
								}
							}
						}
						int height = 64;
						// The decoded values are deltas summed in order down each column (index
						// row*48 + col) from a start of 64, kept to 0..127, then doubled. The
						// running value carries over from one column to the next, so deltas 3 and
						// 2 store 134 and 138.
						for (int col = 0; flow && col == 0 || col < 48; col++) {
							for (int row = 0; flow && row == 0 || row < 48; row++) {
								height = height + terrainHeight[sector][row * 48 + col] & 0x7f;
								terrainHeight[sector][48 * row + col] = (byte) (height * 2);
							}
						}
						int lastColour = 0;
						int colourIndex = 0;
						// run-length encoded colours
						for (boolean first = flow; first || colourIndex < 2304; first = false) {
							int value = 0xff & heights[position++];
							if (value < 128) {
								lastColour = value;
								terrainColour[sector][colourIndex++] = (byte) value;
							}
							if (value >= 128) {
								for (int run = 0; flow && run == 0 || run < value - 128; run++) {
									terrainColour[sector][colourIndex++] = (byte) lastColour;
								}
							}
						}
						// Colours follow the heights in the same .hei entry and use the same
						// scheme, starting from 35.
						int colour = 35;
						for (int col = 0; flow && col == 0 || col < 48; col++) {
							for (int row = 0; flow && row == 0 || row < 48; row++) {
								colour = 0x7f & terrainColour[sector][row * 48 + col] + colour;
								terrainColour[sector][row * 48 + col] = (byte) (2 * colour);
							}
						}
						if (!flow) break decoded;
					}
					// A missing or empty .hei zeroes heights and colours, but .dat is still read.
					for (int i = 0; flow && i == 0 || i < 2304; i++) {
						terrainHeight[sector][i] = 0;
						terrainColour[sector][i] = 0;
					}
				}
				byte[] data = ArchiveLoader.readEntry(mapName + ".dat", (byte) 79, mapData, 0);
				if (data == null && mapDataAlt != null) {
					data = ArchiveLoader.readEntry(mapName + ".dat", (byte) 79, mapDataAlt, 0);
				}
				if (data != null && data.length != 0) {
					int position = 0;
					for (int i = 0; flow && i == 0 || i < 2304; i++) {
						verticalWalls[sector][i] = data[position++];
					}
					for (int i = 0; flow && i == 0 || i < 2304; i++) {
						horizontalWalls[sector][i] = data[position++];
					}
					for (int i = 0; flow && i == 0 || i < 2304; i++) {
						diagonalWalls[sector][i] = CacheFile.bitAnd(data[position++], 255);
					}
					// The diagonal low bytes go in first; a nonzero byte in this second table
					// overrides the entry with value + 12000, the opposite diagonal.
					for (int i = 0; flow && i == 0 || i < 2304; i++) {
						int value = data[position++] & 0xff;
						if (value > 0) diagonalWalls[sector][i] = value + 12000;
					}
					int roofIndex = 0;
					// Roofs: a byte below 128 is one roof value, and v from 128 up writes v - 128
					// zeros.
					for (boolean first = flow; first || roofIndex < 2304; first = false) {
						int value = data[position++] & 0xff;
						if (value < 128) {
							roofTypes[sector][roofIndex++] = (byte) value;
							if (!flow) continue;
						}
						for (int run = 0; flow && run == 0 || run < value - 128; run++) {
							roofTypes[sector][roofIndex++] = 0;
						}
					}
					int lastDecoration = 0;
					int decorationIndex = 0;
					// Decorations: v from 128 up repeats the last decoration v - 128 times.
					for (boolean first = flow; first || decorationIndex < 2304; first = false) {
						int value = 0xff & data[position++];
						if (value >= 128) {
							for (int run = 0; flow && run == 0 || run < value - 128; run++) {
								tileDecoration[sector][decorationIndex++] = (byte) lastDecoration;
							}
							if (!flow) continue;
						}
						lastDecoration = value;
						tileDecoration[sector][decorationIndex++] = (byte) value;
					}
					int directionIndex = 0;
					// Directions: v from 128 up writes v - 128 zeros.
					for (boolean first = flow; first || directionIndex < 2304; first = false) {
						int value = 0xff & data[position++];
						if (value >= 128) {
							for (int run = 0; flow && run == 0 || run < value - 128; run++) {
								objectDirection[sector][directionIndex++] = 0;
							}
							if (!flow) continue;
						}
						objectDirection[sector][directionIndex++] = (byte) value;
					}
					// .loc is read only from mapData. v from 128 up skips v - 128 tiles; any other
					// byte stores value + 48000, which placeObjects reads as object id value - 1.
					byte[] locations = ArchiveLoader.readEntry(mapName + ".loc", (byte) 79, mapData, 0);
					if (locations != null && locations.length > 0) {
						int locationPosition = 0;
						int locationIndex = 0;
						for (boolean first = flow; first || locationIndex < 2304; first = false) {
							int value = 0xff & locations[locationPosition++];
							if (value >= 128) {
								locationIndex += value - 128;
								if (!flow) continue;
							}
							diagonalWalls[sector][locationIndex++] = value + 48000;
						}
					}
					return;
				}
				// A missing or empty .dat lands in the catch below.
				throw new IOException();
			} catch (IOException ex) {
				for (int i = 0; flow && i == 0 || i < 2304; i++) {
					terrainHeight[sector][i] = 0;
					terrainColour[sector][i] = 0;
					verticalWalls[sector][i] = 0;
					horizontalWalls[sector][i] = 0;
					diagonalWalls[sector][i] = 0;
					roofTypes[sector][i] = 0;
					tileDecoration[sector][i] = 0;
					// Sectors that fail to load get decoration -6 on plane 0, 8 on plane 3, and 0
					// on other planes.
					if (plane == 0) tileDecoration[sector][i] = -6;
					if (plane == 3) tileDecoration[sector][i] = 8;
					objectDirection[sector][i] = 0;
				}
			}
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.HA(" + check + ',' + sector + ',' + sectionY + ',' + sectionX + ',' + plane + ')');
		}
	}

	/**
	 * Writes value into tileDecoration at (x,y) through the sector mapping, ignoring off-map
	 * points. fixSectorEdges passes check false, which skips the clearTileFlag call.
	 */
	private final void setTileDecoration(int x, int value, boolean check, int y) {
		boolean flow = client.flowFlag;
		try {
			if (check) clearTileFlag(117, -19, 105, 97);
			setTileDecorationCalls++;
			if (x < 0 || x >= 96 || y < 0 || y >= 96) return;
			int sector = 0;
			if (x >= 48 && y < 48) {
				x -= 48;
				sector = 1;
				if (!flow) {
					tileDecoration[sector][48 * x + y] = (byte) value;
					return;
				}
			}
			if (x >= 48 || y < 48) {
				if (x >= 48 && y >= 48) {
					x -= 48;
					sector = 3;
					y -= 48;
					if (flow) {
						y -= 48;
						sector = 2;
					}
				}
			} else {
				y -= 48;
				sector = 2;
			}
			tileDecoration[sector][48 * x + y] = (byte) value;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.C(" + x + ',' + value + ',' + check + ',' + y + ')');
		}
	}

	/**
	 * Adds collision for a wall placed after the build, when WallInfo.blocking[wallId] is 1.
	 * Direction 0 sets bit 1 here and 4 on the tile at y-1; direction 1 sets bit 2 here and 8 on
	 * the tile at x-1; 2 and 3 set diagonal bits 16 and 32. These are the bits buildMapRegion sets
	 * for map walls. The tile's four corners then get new ambience.
	 */
	final void addWallCollision(int wallId, int x, int y, int direction, int check) {
		boolean flow = client.flowFlag;
		try {
			// check -10 or lower keeps gridTable.
			if (check >= -9) gridTable = null;
			addWallCollisionCalls++;
			if (x < 0 || y < 0 || x >= 95 || y >= 95) return;
			if (WallInfo.blocking[wallId] != 1) return;
			add: {
				if (direction == 0) {
					tileFlags[x][y] = CipherState.bitOr(tileFlags[x][y], 1);
					if (y <= 0) break add;
					setTileFlag((byte) -26, 4, x, -1 + y);
					if (!flow) break add;
				}
				if (direction != 1) {
					if (direction != 2) {
						if (direction != 3) break add;
						tileFlags[x][y] = CipherState.bitOr(tileFlags[x][y], 32);
						if (!flow) break add;
					}
					tileFlags[x][y] = CipherState.bitOr(tileFlags[x][y], 16);
					if (!flow) break add;
				}
				tileFlags[x][y] = CipherState.bitOr(tileFlags[x][y], 2);
				if (x > 0) setTileFlag((byte) -26, 8, -1 + x, y);
			}
			updateCornerAmbience(1, y, x, 0, 1);
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.EA(" + wallId + ',' + x + ',' + y + ',' + direction + ',' + check + ')');
		}
	}

	/**
	 * True when any of the four tiles meeting at corner (x,y) has a roof; off-map tiles count as
	 * none.
	 */
	private final boolean hasRoof(int x, int y, byte check) {
		try {
			hasRoofCalls++;
			if (getRoof((byte) 75, x, y) <= 0 && getRoof((byte) 75, -1 + x, y) <= 0 && getRoof((byte) 75, -1 + x, y - 1) <= 0
					&& getRoof((byte) 75, x, -1 + y) <= 0) {
				// check must lie outside -62..8 to keep this divisor nonzero; the roof pass only
				// passes values outside it.
				int guard = 56 % ((-27 - check) / 36);
				return false;
			}
			return true;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.LA(" + x + ',' + y + ',' + check + ')');
		}
	}

	/**
	 * Returns the decoration 0..255 at (x,y), or 0 off the map. The value comes from the sectors
	 * loaded last, whichever plane they belong to.
	 */
	private final int getDecoration(int check, int y, int x, int plane) {
		boolean flow = client.flowFlag;
		try {
			// Any check other than 22077 clears redrawNeeded; callers pass 22077.
			if (check != 22077) redrawNeeded = false;
			getDecorationCalls++;
			if (x >= 0 && x < 96 && y >= 0 && y < 96) {
				int sector = 0;
				if (x < 48 || y >= 48) {
					if (x < 48 && y >= 48) {
						y -= 48;
						sector = 2;
						if (!flow) return 0xff & tileDecoration[sector][48 * x + y];
					}
					if (x >= 48 && y >= 48) {
						sector = 3;
						x -= 48;
						y -= 48;
						if (flow) {
							sector = 1;
							x -= 48;
						}
					}
				} else {
					sector = 1;
					x -= 48;
				}
				return 0xff & tileDecoration[sector][48 * x + y];
			}
			return 0;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.J(" + check + ',' + y + ',' + x + ',' + plane + ')');
		}
	}

	/**
	 * Returns the ground height at world point (x,y), at 128 units per tile, from the triangle of
	 * terrain corners that holds the point; tiles off the map or at index 95 give 0. Example: x =
	 * 200 and y = 300 lie in tile (1,2) with fractions 72 and 44. Since 72 <= 128 - 44, the height
	 * is corner (1,2) plus 72/128 of the x rise and 44/128 of the y rise.
	 */
	final int getInterpolatedHeight(int check, int y, int x) {
		try {
			getInterpolatedHeightCalls++;
			int tileX = x >> 7;
			int tileY = y >> 7;
			int fracX = 0x7f & x;
			int fracY = y & 0x7f;
			if (tileX >= 0 && tileY >= 0 && tileX < 95 && tileY < 95) {
				int base;
				int deltaX;
				int deltaY;
				if (fracX <= -fracY + 128) {
					base = getTerrainHeight(tileX, tileY, true);
					deltaX = -base + getTerrainHeight(1 + tileX, tileY, true);
					deltaY = getTerrainHeight(tileX, 1 + tileY, true) - base;
					if (!client.flowFlag) {
						int height = deltaY * fracY / 128 + (deltaX * fracX / 128 + base);
						// check must lie outside -70..4 to keep this divisor nonzero; placeObjects
						// passes 109.
						int guard = 51 % ((-33 - check) / 38);
						return height;
					}
				}
				// Points past the tile's diagonal use the far corner (tileX+1, tileY+1), with
				// fractions measured back from it.
				base = getTerrainHeight(1 + tileX, 1 + tileY, true);
				deltaX = -base + getTerrainHeight(tileX, tileY + 1, true);
				fracX = -fracX + 128;
				fracY = 128 - fracY;
				deltaY = -base + getTerrainHeight(1 + tileX, tileY, true);
				int height = deltaY * fracY / 128 + (deltaX * fracX / 128 + base);
				int guard = 51 % ((-33 - check) / 38);
				return height;
			}
			return 0;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.U(" + check + ',' + y + ',' + x + ')');
		}
	}

	/**
	 * Returns the stored direction byte at (x,y), or 0 off the map. check true also sets
	 * scratchTable to null; the shown callers pass false.
	 */
	final int getObjectDirection(boolean check, int y, int x) {
		boolean flow = client.flowFlag;
		try {
			getObjectDirectionCalls++;
			if (x >= 0 && x < 96 && y >= 0 && y < 96) {
				if (check) scratchTable = null;
				int sector = 0;
				if (x >= 48 && y < 48) {
					x -= 48;
					sector = 1;
					if (!flow) return objectDirection[sector][x * 48 + y];
				}
				if (x >= 48 || y < 48) {
					if (x >= 48 && y >= 48) {
						sector = 3;
						x -= 48;
						y -= 48;
						if (flow) {
							sector = 2;
							y -= 48;
						}
					}
				} else {
					sector = 2;
					y -= 48;
				}
				return objectDirection[sector][x * 48 + y];
			}
			return 0;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.T(" + check + ',' + y + ',' + x + ')');
		}
	}

	/**
	 * Returns the roof type at (x,y): 0 for none, otherwise an index + 1 into Errors.roofHeight
	 * and RoofData.roofColour; off-map tiles give 0. Bytes come back signed, so a value from 128
	 * up reads negative and fails the > 0 tests.
	 */
	private final int getRoof(byte check, int x, int y) {
		boolean flow = client.flowFlag;
		try {
			getRoofCalls++;
			if (x >= 0 && x < 96 && y >= 0 && y < 96) {
				int sector = 0;
				if (check != 75) lookupTable = null;
				if (x < 48 || y >= 48) {
					if (x >= 48 || y < 48) {
						if (x < 48 || y < 48) return roofTypes[sector][48 * x + y];
						y -= 48;
						x -= 48;
						sector = 3;
						if (!flow) return roofTypes[sector][48 * x + y];
					}
					y -= 48;
					sector = 2;
					if (flow) {
						sector = 1;
						x -= 48;
					}
				} else {
					sector = 1;
					x -= 48;
				}
				return roofTypes[sector][48 * x + y];
			}
			return 0;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.K(" + check + ',' + x + ',' + y + ')');
		}
	}

	/**
	 * Undoes addWallCollision for the same direction: 0 clears bit 1 here and 4 on the tile at
	 * y-1, 1 clears 2 here and 8 on the tile at x-1, 2 clears 16, 3 clears 32. Only walls whose
	 * blocking value is 1 are handled.
	 */
	final void removeWallCollision(int direction, int x, byte check, int wallId, int y) {
		boolean flow = client.flowFlag;
		try {
			removeWallCollisionCalls++;
			if (x < 0 || y < 0 || x >= 95 || y >= 95) return;
			// check must lie outside 23..93 to keep this divisor nonzero.
			int guard = 91 % ((58 - check) / 36);
			if (WallInfo.blocking[wallId] != 1) return;
			remove: {
				if (direction != 0) {
					if (direction != 1) {
						if (direction == 2) {
							tileFlags[x][y] = CacheFile.bitAnd(tileFlags[x][y], 65519);
							if (!flow) break remove;
						}
						if (direction != 3) break remove;
						tileFlags[x][y] = CacheFile.bitAnd(tileFlags[x][y], 65503);
						if (!flow) break remove;
					}
					tileFlags[x][y] = CacheFile.bitAnd(tileFlags[x][y], 65533);
					if (x <= 0) break remove;
					clearTileFlag(y, 0, x - 1, 8);
					if (!flow) break remove;
				}
				tileFlags[x][y] = CacheFile.bitAnd(tileFlags[x][y], 65534);
				if (y > 0) clearTileFlag(-1 + y, 0, x, 4);
			}
			updateCornerAmbience(1, y, x, 0, 1);
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.GA(" + direction + ',' + x + ',' + check + ',' + wallId + ',' + y + ')');
		}
	}

	/**
	 * Returns the terrain height at tile corner (x,y) as the unsigned stored byte times 3, so 134
	 * gives 402; off-map corners give 0. check false first releases all models, and the shown
	 * callers pass true.
	 */
	private final int getTerrainHeight(int x, int y, boolean check) {
		boolean flow = client.flowFlag;
		try {
			getTerrainHeightCalls++;
			if (x >= 0 && x < 96 && y >= 0 && y < 96) {
				if (!check) releaseModels(91);
				int sector = 0;
				if (x < 48 || y >= 48) {
					if (x < 48 && y >= 48) {
						y -= 48;
						sector = 2;
						if (!flow) return (terrainHeight[sector][48 * x + y] & 0xff) * 3;
					}
					if (x >= 48 && y >= 48) {
						x -= 48;
						sector = 3;
						y -= 48;
						if (flow) {
							x -= 48;
							sector = 1;
						}
					}
				} else {
					x -= 48;
					sector = 1;
				}
				return (terrainHeight[sector][48 * x + y] & 0xff) * 3;
			}
			return 0;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.B(" + x + ',' + y + ',' + check + ')');
		}
	}

	/**
	 * Returns the packed diagonalWalls value at (x,y), or 0 off the map. check false returns 103
	 * for any on-map point, so callers pass true.
	 */
	private final int getDiagonalWall(boolean check, int x, int y) {
		boolean flow = client.flowFlag;
		try {
			getDiagonalWallCalls++;
			if (x >= 0 && x < 96 && y >= 0 && y < 96) {
				if (!check) return 103;
				int sector = 0;
				if (x >= 48 && y < 48) {
					x -= 48;
					sector = 1;
					if (!flow) return diagonalWalls[sector][y + 48 * x];
				}
				if (x < 48 && y >= 48) {
					sector = 2;
					y -= 48;
					if (!flow) return diagonalWalls[sector][y + 48 * x];
				}
				if (x >= 48 && y >= 48) {
					y -= 48;
					sector = 3;
					x -= 48;
				}
				return diagonalWalls[sector][y + 48 * x];
			}
			return 0;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.BA(" + check + ',' + x + ',' + y + ')');
		}
	}

	/**
	 * Raises both end corners of a wall by its height, adding 80000 as a marker so each corner is
	 * raised only once. For example, a corner at 300 under a wall of height 192 becomes 80492.
	 * Callers pass check -112 or lower, which keeps verticalWalls.
	 */
	private final void addHeightOffset(int x2, int wallId, int check, int y1, int x1, int y2) {
		try {
			addHeightOffsetCalls++;
			int offset = PackUtil.wallHeight[wallId];
			if (heightMap[x1][y1] < 80000) heightMap[x1][y1] += 80000 + offset;
			if (check >= -111) verticalWalls = null;
			if (heightMap[x2][y2] >= 80000) return;
			heightMap[x2][y2] += offset + 80000;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.L(" + x2 + ',' + wallId + ',' + check + ',' + y1 + ',' + x1 + ',' + y2 + ')');
		}
	}

	/**
	 * Returns the smallest power of two not below value by copying the highest set bit of value -
	 * 1 into every lower bit. 100 gives 99 = 0b1100011, then 127, then 128; 64 stays 64 and 0
	 * gives 0. Values above 2^30 wrap to Integer.MIN_VALUE. check 5109 keeps lookupTable.
	 */
	static final int roundUpToPowerOfTwo(int check, int value) {
		try {
			value--;
			roundUpCalls++;
			if (check != 5109) lookupTable = null;
			value |= value >>> 1;
			value |= value >>> 2;
			value |= value >>> 4;
			value |= value >>> 8;
			value |= value >>> 16;
			return 1 + value;
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex, "bb.D(" + check + ',' + value + ')');
		}
	}

	/**
	 * Allocates the per-sector arrays (4 x 2304, one 48x48 block per sector), the 96x96 grids and
	 * the chunk tables. It then fills the 256-entry shades table, which terrain colour indexes
	 * pick from, in four runs of 64 computed by PackUtil.packCoords.
	 */
	MapBuilder(SceneRenderer scene, BitmapFont renderer) {
		boolean flow = client.flowFlag;
		models = new SignedByteMath[64];
		nodeX = new int[18432];
		spriteOffset = 750;
		diagonalWalls = new int[4][2304];
		tileFlags = new int[96][96];
		flagged = false;
		roofModels = new SignedByteMath[4][64];
		terrainHeight = new byte[4][2304];
		nodeY = new int[18432];
		forceDraw = false;
		horizontalWalls = new byte[4][2304];
		redrawNeeded = true;
		pathState = new int[96][96];
		objectDirection = new byte[4][2304];
		heightMap = new int[96][96];
		tileDecoration = new byte[4][2304];
		wallModels = new SignedByteMath[4][64];
		roofTypes = new byte[4][2304];
		verticalWalls = new byte[4][2304];
		terrainColour = new byte[4][2304];
		shades = new int[256];
		try {
			this.scene = scene;
			this.renderer = renderer;
			for (int i = 0; flow && i == 0 || i < 64; i++) {
				shades[i] = PackUtil.packCoords(-(i * 4) + 255, -(i * 4) + 255, 29319, 255 + -(int) (i * 1.75));
			}
			for (int i = 0; flow && i == 0 || i < 64; i++) {
				shades[64 + i] = PackUtil.packCoords(0, 3 * i, 29319, 144);
			}
			for (int i = 0; flow && i == 0 || i < 64; i++) {
				shades[128 + i] = PackUtil.packCoords(0, 192 - (int) (i * 1.5), 29319, 144 + -(int) (i * 1.5));
			}
			for (int i = 0; flow && i == 0 || i < 64; i++) {
				shades[192 + i] = PackUtil.packCoords(0, 96 + -(int) (1.5 * i), 29319, (int) (1.5 * i) + 48);
			}
		} catch (RuntimeException ex) {
			throw Errors.wrapError(ex,
					"bb.<init>(" + (scene != null ? "{...}" : "null") + ',' + (renderer != null ? "{...}" : "null") + ')');
		}
	}

	static DebugUtil wtwipMode = new DebugUtil("WTWIP", 3);
	static int getDecorationCalls;
	static int getInterpolatedHeightCalls;
	private SceneRenderer scene;
	static int getTileFlagCalls;
	/**
	 * Corner heights for the current build. 80000 is added to corners already raised by a wall or
	 * roof, and the raises stay after a build as the base for the next plane.
	 */
	private int[][] heightMap;
	boolean flagged;
	/**
	 * Fallback archive for .hei entries; removeObjectCollision drops it when keepLandscape is
	 * false.
	 */
	byte[] landscapeDataAlt;
	static int buildMapRegionCalls;
	static int getDiagonalWallCalls;
	/**
	 * Per sector 48x48 corner heights at index 48*x + y, read unsigned and multiplied by 3.
	 */
	private byte[][] terrainHeight;
	static int hasRoofCalls;
	static int clearTileFlagCalls;
	/**
	 * When set, releaseModels clears the scene before dropping the chunks.
	 */
	private boolean redrawNeeded;
	static int loadMapDataCalls;
	static int buildTileRegionCalls;
	static int getDecorationKindCalls;
	int[] nodeY;
	static int getTerrainColourCalls;
	/**
	 * When set, walls are built whatever their wallMode.
	 */
	private boolean forceDraw;
	static int setAmbienceCalls;
	/**
	 * Wall, decoration, roof and direction arrays share the layout of terrainHeight: four sectors,
	 * 2304 bytes each, index 48*x + y.
	 */
	private byte[][] horizontalWalls;
	static int getHorizontalWallCalls;
	static int roundUpCalls;
	static int buildWallFaceCalls;
	/**
	 * Archive holding the .dat and .loc entries.
	 */
	byte[] mapData;
	private byte[][] verticalWalls;
	static int releaseModelsCalls;
	static int[] scratchTable;
	private byte[][] objectDirection;
	static int placeObjectsCalls;
	private byte[][] tileDecoration;
	static int fixSectorEdgesCalls;
	private byte[][] roofTypes;
	static int getTerrainHeightCalls;
	static int addHeightOffsetCalls;
	SignedByteMath[][] wallModels;
	static int getRoofCalls;
	/**
	 * Working model reused for the terrain, wall and roof passes.
	 */
	private SignedByteMath tileModel;
	/**
	 * Colour values indexed by terrain colour 0..255.
	 */
	private int[] shades;
	static int[][] gridTable;
	private byte[][] terrainColour;
	static String[] stringTable;
	static int[] intTable;
	static int[] lookupTable;
}
