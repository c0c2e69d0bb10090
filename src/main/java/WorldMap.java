import java.io.IOException;

public class WorldMap {

    boolean cacheEnabled = false;
    boolean initialized = false;
    BaseCanvas surface = null;
    Renderer renderer = null;
    int cacheSize = 0;
    final int NO_LIMIT = 12345678;
    final int UNITS_PER_TILE = 128;
    int undergroundTexture[] = null;
    byte landscapePack[] = null;
    byte mapKey[] = null;
    byte memberLandscapePack[] = null;
    byte memberMapPack[] = null;
    byte terrainData[][] = null;
    byte roofData[][] = null;
    byte overlayData[][] = null;
    byte wallData[][] = null;
    byte roofTiles[][] = null;
    byte shadowData[][] = null;
    byte directionData[][] = null;
    int objectData[][] = null;
    final int SIZE_X = 96;
    final int SIZE_Y = 96;
    int[] faceTileX = null;
    int[] faceTileY = null;
    int pathDirs[][] = null;
    int collisionFlags[][] = null;
    int weights[][] = null;
    boolean loaded = false;
    Mesh tileModels[] = null;
    Mesh wallModels[][] = null;
    Mesh roofModels[][] = null;
    Mesh scratchModel = null;

    private static String[] strings;

    static {
	String strings[] = new String[6];
	char[] key1 = "".toCharArray();
	for (int i = 0; i < key1.length; i++)
	{
	  switch (i % 5)
	  {
		case 0 :
		  key1[i] = (char)(key1[i] ^ 'C');
		  break;
		case 1 :
		  key1[i] = (char)(key1[i] ^ '3');
		  break;
		case 2 :
		  key1[i] = (char)(key1[i] ^ '\034');
		  break;
		case 3 :
		  key1[i] = (char)(key1[i] ^ 'k');
		  break;
		default :
		  key1[i] = (char)(key1[i] ^ 'T');
	  }
	}
	strings[0] = new String(key1).intern();
	char[] key2 = ((String) "").toCharArray();
	for(int i = 0; i < key2.length; i++)
	{
	  switch (i % 5)
	  {
		case 0 :
		  key2[i] = (char)(key2[i] ^ 'C');
		  break;
		case 1 :
		  key2[i] = (char)(key2[i] ^ '3');
		  break;
		case 2 :
		  key2[i] = (char)(key2[i] ^ '\034');
		  break;
		case 3 :
		  key2[i] = (char)(key2[i] ^ 'k');
		  break;
		default :
		  key2[i] = (char)(key2[i] ^ 'T');
	  }
	}	
	strings[1] = new String(key2).intern();
	char[] key3 = ((String) "").toCharArray();
	for (int i = 0; i < key3.length; i++)
	{
	  switch (i % 5)
	  {
		case 0 :
		  key3[i] = (char)(key3[i] ^ 'C');
		  break;
		case 1 :
		  key3[i] = (char)(key3[i] ^ '3');
		  break;
		case 2 :
		  key3[i] = (char)(key3[i] ^ '\034');
		  break;
		case 3 :
		  key3[i] = (char)(key3[i] ^ 'k');
		  break;
		default :
		  key3[i] = (char)(key3[i] ^ 'T');
	  }
	}
	strings[2] = new String(key3).intern();
	char key4[] = ((String) "").toCharArray();
	for (int i = 0; i < key4.length; i++) {
	    switch (i % 5) {
	    case 0:
		key4[i] = (char) (key4[i] ^ 'C');
		break;
	    case 1:
		key4[i] = (char) (key4[i] ^ '3');
		break;
	    case 2:
		key4[i] = (char) (key4[i] ^ '\034');
		break;
	    case 3:
		key4[i] = (char) (key4[i] ^ 'k');
		break;
	    default:
		key4[i] = (char) (key4[i] ^ 'T');
	    }
	}
	strings[3] = new String(key4).intern();
	char key5[] = ((String) "").toCharArray();
	for (int i = 0; i < key5.length; i++) {
	    switch (i % 5) {
	    case 0:
		key5[i] = (char) (key5[i] ^ 'C');
		break;
	    case 1:
		key5[i] = (char) (key5[i] ^ '3');
		break;
	    case 2:
		key5[i] = (char) (key5[i] ^ '\034');
		break;
	    case 3:
		key5[i] = (char) (key5[i] ^ 'k');
		break;
	    default:
		key5[i] = (char) (key5[i] ^ 'T');
	    }
	}
	strings[4] = new String(key5).intern();
	char key6[] = ((String) "").toCharArray();
	for (int i = 0; i < key6.length; i++) {
	    switch (i % 5) {
	    case 0:
		key6[i] = (char) (key6[i] ^ 'C');
		break;
	    case 1:
		key6[i] = (char) (key6[i] ^ '3');
		break;
	    case 2:
		key6[i] = (char) (key6[i] ^ '\034');
		break;
	    case 3:
		key6[i] = (char) (key6[i] ^ 'k');
		break;
	    default:
		key6[i] = (char) (key6[i] ^ 'T');
	    }
	}
	strings[5] = new String(key6).intern();
	WorldMap.strings = strings;
    }
    
    public boolean isBlocked(int x, int y) {
        return getWallFlag(x, y) > 0 || getWallFlag(x - 1, y) > 0 || getWallFlag(x - 1, y - 1) > 0 || getWallFlag(x, y - 1) > 0;
    }

    public void addFlags(int x, int y, int mask) {
        collisionFlags[x][y] |= mask;
    }

    public void updateArea(int x, int y, int width, int height) {
        if (x < 1 || y < 1 || x + width >= 96 || y + height >= 96) {
            return;
        }
        for (int x2 = x; x2 <= x + width; x2++) {
            for (int y2 = y; y2 <= y + height; y2++) {
                if ((getFlags(x2, y2) & 0x63) == 0 && (getFlags(x2 - 1, y2) & 0x59) == 0 && (getFlags(x2, y2 - 1) & 0x56) == 0
                        && (getFlags(x2 - 1, y2 - 1) & 0x6c) == 0) {
                    setTerrainAmbience(x2, y2, 0);
                } else {
                    setTerrainAmbience(x2, y2, 35);
                }
            }
        }
    }

    // Breadth-first search; returns the number of waypoints written to pathX/pathY, or -1 if the area is unreachable.
    public int findPath(int startX, int startY, int areaX1, int areaY1, int areaX2, int areaY2, int[] pathX, int[] pathY, boolean objectTarget) {
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                pathDirs[x][y] = 0;
            }
        }
        int writePos = 0;
        int readPos = 0;
        int x = startX;
        int y = startY;
        pathDirs[startX][startY] = 99;
        pathX[writePos] = startX;
        pathY[writePos++] = startY;
        int size = pathX.length;
        boolean found = false;
        while (readPos != writePos) {
            x = pathX[readPos];
            y = pathY[readPos];
            readPos = (readPos + 1) % size;
            if (x >= areaX1 && x <= areaX2 && y >= areaY1 && y <= areaY2) {
                found = true;
                break;
            }
            if (objectTarget) {
                if (x > 0 && x - 1 >= areaX1 && x - 1 <= areaX2 && y >= areaY1 && y <= areaY2 && (collisionFlags[x - 1][y] & 8) == 0) {
                    found = true;
                    break;
                }
                if (x < 95 && x + 1 >= areaX1 && x + 1 <= areaX2 && y >= areaY1 && y <= areaY2 && (collisionFlags[x + 1][y] & 2) == 0) {
                    found = true;
                    break;
                }
                if (y > 0 && x >= areaX1 && x <= areaX2 && y - 1 >= areaY1 && y - 1 <= areaY2 && (collisionFlags[x][y - 1] & 4) == 0) {
                    found = true;
                    break;
                }
                if (y < 95 && x >= areaX1 && x <= areaX2 && y + 1 >= areaY1 && y + 1 <= areaY2 && (collisionFlags[x][y + 1] & 1) == 0) {
                    found = true;
                    break;
                }
            }
            if (x > 0 && pathDirs[x - 1][y] == 0 && (collisionFlags[x - 1][y] & 0x78) == 0) {
                pathX[writePos] = x - 1;
                pathY[writePos] = y;
                writePos = (writePos + 1) % size;
                pathDirs[x - 1][y] = 2;
            }
            if (x < 95 && pathDirs[x + 1][y] == 0 && (collisionFlags[x + 1][y] & 0x72) == 0) {
                pathX[writePos] = x + 1;
                pathY[writePos] = y;
                writePos = (writePos + 1) % size;
                pathDirs[x + 1][y] = 8;
            }
            if (y > 0 && pathDirs[x][y - 1] == 0 && (collisionFlags[x][y - 1] & 0x74) == 0) {
                pathX[writePos] = x;
                pathY[writePos] = y - 1;
                writePos = (writePos + 1) % size;
                pathDirs[x][y - 1] = 1;
            }
            if (y < 95 && pathDirs[x][y + 1] == 0 && (collisionFlags[x][y + 1] & 0x71) == 0) {
                pathX[writePos] = x;
                pathY[writePos] = y + 1;
                writePos = (writePos + 1) % size;
                pathDirs[x][y + 1] = 4;
            }
            if (x > 0 && y > 0 && (collisionFlags[x][y - 1] & 0x74) == 0 && (collisionFlags[x - 1][y] & 0x78) == 0
                    && (collisionFlags[x - 1][y - 1] & 0x7c) == 0 && pathDirs[x - 1][y - 1] == 0) {
                pathX[writePos] = x - 1;
                pathY[writePos] = y - 1;
                writePos = (writePos + 1) % size;
                pathDirs[x - 1][y - 1] = 3;
            }
            if (x < 95 && y > 0 && (collisionFlags[x][y - 1] & 0x74) == 0 && (collisionFlags[x + 1][y] & 0x72) == 0
                    && (collisionFlags[x + 1][y - 1] & 0x76) == 0 && pathDirs[x + 1][y - 1] == 0) {
                pathX[writePos] = x + 1;
                pathY[writePos] = y - 1;
                writePos = (writePos + 1) % size;
                pathDirs[x + 1][y - 1] = 9;
            }
            if (x > 0 && y < 95 && (collisionFlags[x][y + 1] & 0x71) == 0 && (collisionFlags[x - 1][y] & 0x78) == 0
                    && (collisionFlags[x - 1][y + 1] & 0x79) == 0 && pathDirs[x - 1][y + 1] == 0) {
                pathX[writePos] = x - 1;
                pathY[writePos] = y + 1;
                writePos = (writePos + 1) % size;
                pathDirs[x - 1][y + 1] = 6;
            }
            if (x < 95 && y < 95 && (collisionFlags[x][y + 1] & 0x71) == 0 && (collisionFlags[x + 1][y] & 0x72) == 0
                    && (collisionFlags[x + 1][y + 1] & 0x73) == 0 && pathDirs[x + 1][y + 1] == 0) {
                pathX[writePos] = x + 1;
                pathY[writePos] = y + 1;
                writePos = (writePos + 1) % size;
                pathDirs[x + 1][y + 1] = 12;
            }
        }
        if (!found) {
            return -1;
        }
        int length = 0;
        pathX[length] = x;
        pathY[length++] = y;
        int lastDir;
        int dir = lastDir = pathDirs[x][y];
        // walk back to the start, recording a waypoint at every change of direction
        while (x != startX || y != startY) {
            if (dir != lastDir) {
                lastDir = dir;
                pathX[length] = x;
                pathY[length++] = y;
            }
            if ((dir & 2) != 0) {
                x++;
            } else if ((dir & 8) != 0) {
                x--;
            }
            if ((dir & 1) != 0) {
                y++;
            } else if ((dir & 4) != 0) {
                y--;
            }
            dir = pathDirs[x][y];
        }
        return length;
    }

    public WorldMap(Renderer renderer1, BaseCanvas surface1) {
	faceTileX = new int[18432];
	roofTiles = new byte[4][2304];
	faceTileY = new int[18432];
	wallModels = new Mesh[4][64];
	roofModels = new Mesh[4][64];
	shadowData = new byte[4][2304];
	pathDirs = new int[96][96];
	collisionFlags = new int[96][96];
	weights = new int[96][96];
	directionData = new byte[4][2304];
	objectData = new int[4][2304];
	terrainData = new byte[4][2304];
	roofData = new byte[4][2304];
	overlayData = new byte[4][2304];
	wallData = new byte[4][2304];
	tileModels = new Mesh[64];
	loaded = false;
	initialized = true;
	renderer = renderer1;
	surface = surface1;
	cacheSize = 750;
	undergroundTexture = new int[256];
	for(int j = 0; j < 64; j++) {
		int j1 = 255 - j * 4;
		int i1 = 255 - (int)((double) j * 1.75D);
		int k = 255 - j * 4;
		undergroundTexture[j] = Renderer.rgb(j1, i1, k);
	}

	for(int k1 = 0; k1 < 64; k1++) {
		int j2 = k1 * 3;
		int j3 = 144;
		int l3 = 0;
		undergroundTexture[k1 + 64] = Renderer.rgb(j2, j3, l3);
	}

	for(int l1 = 0; l1 < 64; l1++) {
		int k2 = 192 - (int)((double) l1 * 1.5D);
		int k3 = 144 - (int)((double) l1 * 1.5D);
		int i4 = 0;
		undergroundTexture[l1 + 128] = Renderer.rgb(k2, k3, i4);
	}

	for(int i2 = 0; i2 < 64; i2++) {
		int l2 = 96 - (int)((double) i2 * 1.5D);
		int l3 = 48 + (int)((double) i2 * 1.5D);
		int j4 = 0;
		undergroundTexture[i2 + 192] = Renderer.rgb(l2, l3, j4);
	}

    }

    public void clearCache() {
	if (initialized)
	    renderer.clearModels();
	for (int i = 0; i < 64; i++) {
	    tileModels[i] = null;
	    for (int j = 0; j < 4; j++)
		wallModels[j][i] = null;
	    for (int j = 0; j < 4; j++)
		roofModels[j][i] = null;
	}
	System.gc();
    }

    public int getSmoothHeight(int x, int y) {
	int l2 = x >> 7;
	int i3 = y >> 7;
	int j3 = x & 0x7F;
	int k3 = y & 0x7f;
	if (l2 < 0 || i3 < 0 || l2 >= 95 || i3 >= 95) {
	    return 0;
	}
	int k;
	int i1;
	int j1;
	if (j3 <= 128 - k3) {
	    k = getElevation(l2, i3);
	    i1 = getElevation(l2 + 1, i3) - k;
	    j1 = getElevation(l2, i3 + 1) - k;
	} else {
	    k = getElevation(l2 + 1, i3 + 1);
	    i1 = getElevation(l2, i3 + 1) - k;
	    j1 = getElevation(l2 + 1, i3) - k;
	    j3 = 128 - j3;
	    k3 = 128 - k3;
	}
	return k + (i1 * j3) / 128 + (j1 * k3) / 128;
    }

    public void setShadow(int x, int y, int value) {
	if (x < 0 || x >= 96 || y < 0 || y >= 96)
	    return;
	int type = 0;
	if (x >= 48 && y < 48) {
	    type = 1;
	    x -= 48;
	} else if (x < 48 && y >= 48) {
	    type = 2;
	    y -= 48;
	} else if (x >= 48 && y >= 48) {
	    type = 3;
	    x -= 48;
	    y -= 48;
	}
	shadowData[type][x * 48 + y] = (byte) value;
    }

    public int getOverlayColor(int x, int y, int xb, int yb) {
        int shade = getShade(x, y, xb);
        if (shade == 0) {
            return yb;
        } else {
            return Settings2.tileColors[shade - 1];
        }
    }

    public void placeObjects(Mesh mesh[]) {
	for (int x = 0; x < 94; x++) {
	    for (int y = 0; y < 94; y++) {
		if (getObjectId(x, y) > 48000 && getObjectId(x, y) < 60000) {
		    int id = (getObjectId(x, y) - 48001);
		    int rotation = getOverlayType(x, y);
		    int width, height;
		    if (rotation == 0 || rotation == 4) {
			width = Settings2.objectWidths[id];
			height = Settings2.objectHeights[id];
		    } else {
			height = Settings2.objectWidths[id];
			width = Settings2.objectHeights[id];
		    }
		    applyObjectFlags(x, y, id);
		    Mesh objectModel = mesh[Settings2.objectModelIds[id]]
			    .copy(false, true, false, false);
		    int midX = (x + x + width) * 128 / 2;
		    int midY = (y + y + height) * 128 / 2;
		    objectModel.translate(midX, -getSmoothHeight(midX, midY), midY);
		    objectModel.rotate(0, getOverlayType(x, y) * 32, 0);
		    renderer.addModel(objectModel);
		    objectModel.setLight(48, 48, -50, -10, -50);
		    if (width > 1 || height > 1) {
			for (int x2 = x; x2 < x + width; x2++) {
			    for (int y2 = y; y2 < y + height; y2++) {
				if (x2 > x || y2 > y)
				    if (getObjectId(x2, y2) - 48001 == id) {
					int j3 = x2;
					int k3 = y2;
					int l3 = 0;
					if (j3 >= 48 && k3 < 48) {
					    l3 = 1;
					    j3 -= 48;
					} else if (j3 < 48 && k3 >= 48) {
					    l3 = 2;
					    k3 -= 48;
					} else if (j3 >= 48 && k3 >= 48) {
					    l3 = 3;
					    j3 -= 48;
					    k3 -= 48;
					}
					objectData[l3][j3 * 48
						+ k3] = 0;
				    }
			    }

			}

		    }
		}
	    }

	}

    }

    public int getObjectId(int x, int y) {
        if (x < 0 || x >= 96 || y < 0 || y >= 96) {
            return 0;
        }
        int type = 0;
        if (x >= 48 && y < 48) {
            type = 1;
            x -= 48;
        } else if (x < 48 && y >= 48) {
            type = 2;
            y -= 48;
        } else if (x >= 48 && y >= 48) {
            type = 3;
            x -= 48;
            y -= 48;
        }
        return objectData[type][x * 48 + y];
    }

    public int getWallFlag(int x, int y) {
        if (x < 0 || x >= 96 || y < 0 || y >= 96) {
            return 0;
        }
        int type = 0;
        if (x >= 48 && y < 48) {
            type = 1;
            x -= 48;
        } else if (x < 48 && y >= 48) {
            type = 2;
            y -= 48;
        } else if (x >= 48 && y >= 48) {
            type = 3;
            x -= 48;
            y -= 48;
        }
        return roofTiles[type][x * 48 + y];
    }

    public void clearFlag(int x, int y, int flag1, int flag2) {
        if (x < 0 || y < 0 || x >= 95 || y >= 95) {
            return;
        }
        if (Settings2.wallBlocking[flag2] == 1) {
            if (flag1 == 0) {
                collisionFlags[x][y] &= 0xfffe;
                if (y > 0) {
                    removeFlags(x, y - 1, 4);
                }
            } else if (flag1 == 1) {
                collisionFlags[x][y] &= 0xfffd;
                if (x > 0) {
                    removeFlags(x - 1, y, 8);
                }
            } else if (flag1 == 2) {
                collisionFlags[x][y] &= 0xffef;
            } else if (flag1 == 3) {
                collisionFlags[x][y] &= 0xffdf;
            }
            updateArea(x, y, 1, 1);
        }
    }

    public void markBorders() {
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                if (getShade(x, y, 0) == 250) {
                    if (x == 47 && getShade(x + 1, y, 0) != 250 && getShade(x + 1, y, 0) != 2) {
                        setShadow(x, y, 9);
                    } else if (y == 47 && getShade(x, y + 1, 0) != 250 && getShade(x, y + 1, 0) != 2) {
                        setShadow(x, y, 9);
                    } else {
                        setShadow(x, y, 2);
                    }
                }
            }

        }

    }

    public void setFlag(int x, int y, int flag1, int flag2) {
        if (x < 0 || y < 0 || x >= 95 || y >= 95) {
            return;
        }
        if (Settings2.wallBlocking[flag2] == 1) {
            if (flag1 == 0) {
                collisionFlags[x][y] |= 1;
                if (y > 0) {
                    addFlags(x, y - 1, 4);
                }
            } else if (flag1 == 1) {
                collisionFlags[x][y] |= 2;
                if (x > 0) {
                    addFlags(x - 1, y, 8);
                }
            } else if (flag1 == 2) {
                collisionFlags[x][y] |= 0x10;
            } else if (flag1 == 3) {
                collisionFlags[x][y] |= 0x20;
            }
            updateArea(x, y, 1, 1);
        }
    }

    public int getTileType(int x, int y, int light) {
        int shade = getShade(x, y, light);
        if (shade == 0) {
            return -1;
        } else if (Settings2.tileTypes[shade - 1] != 2) {
            return 0;
        } else {
            return 1;
        }
    }

    public boolean isSolid(int x, int y) {
        return getWallFlag(x, y) > 0 && getWallFlag(x - 1, y) > 0 && getWallFlag(x - 1, y - 1) > 0 && getWallFlag(x, y - 1) > 0;
    }

    public void refreshTile(int x, int y, int light) {
	clearCache();
	int lastX = (x + 24) / 48;
	int lastY = (y + 24) / 48;
	buildRegion(x, y, light, true);
	if (light == 0) {
	    buildRegion(x, y, 1, false);
	    buildRegion(x, y, 2, false);
	    loadSection(lastX - 1, lastY - 1, light, 0);
	    loadSection(lastX, lastY - 1, light, 1);
	    loadSection(lastX - 1, lastY, light, 2);
	    loadSection(lastX, lastY, light, 3);
	    markBorders();
	    return;
	} else {
	    return;
	}
    }

    public int getOverlayType(int x, int y) {
        if (x < 0 || x >= 96 || y < 0 || y >= 96) {
            return 0;
        } else {
            int type = 0;
            if (x >= 48 && y < 48) {
                type = 1;
                x -= 48;
            } else if (x < 48 && y >= 48) {
                type = 2;
                y -= 48;
            } else if (x >= 48 && y >= 48) {
                type = 3;
                x -= 48;
                y -= 48;
            }
            return directionData[type][x * 48 + y];
        }
    }

    public void addWeight(int id, int x1, int y1, int x2, int y2) {
        int weight = Settings2.wallHeights[id];
        if (weights[x1][y1] < 80000) {
            weights[x1][y1] += 80000 + weight;
        }
        if (weights[x2][y2] < 80000) {
            weights[x2][y2] += 80000 + weight;
        }
    }

    public int getFlags(int x, int y) {
        if (x < 0 || y < 0 || x >= 96 || y >= 96) {
            return 0;
        }
        return collisionFlags[x][y];
    }

    public void applyClearMod(int x, int y, int type) {
        if (x < 0 || y < 0 || x >= 95 || y >= 95) {
            return;
        }
        if (Settings2.objectTypes[type] != 1 && Settings2.objectTypes[type] != 2) {
            return;
        }
        int rotation = getOverlayType(x, y);
        int width, height;
        if (rotation == 0 || rotation == 4) {
            width = Settings2.objectWidths[type];
            height = Settings2.objectHeights[type];
        } else {
            height = Settings2.objectWidths[type];
            width = Settings2.objectHeights[type];
        }
        for (int x2 = x; x2 < x + width; x2++) {
            for (int y2 = y; y2 < y + height; y2++) {
                if (Settings2.objectTypes[type] == 1) {
                    collisionFlags[x2][y2] &= 0xffbf;
                } else if (rotation == 0) {
                    collisionFlags[x2][y2] &= 0xfffd;
                    if (x2 > 0) {
                        removeFlags(x2 - 1, y2, 8);
                    }
                } else if (rotation == 2) {
                    collisionFlags[x2][y2] &= 0xfffb;
                    if (y2 < 95) {
                        removeFlags(x2, y2 + 1, 1);
                    }
                } else if (rotation == 4) {
                    collisionFlags[x2][y2] &= 0xfff7;
                    if (x2 < 95) {
                        removeFlags(x2 + 1, y2, 2);
                    }
                } else if (rotation == 6) {
                    collisionFlags[x2][y2] &= 0xfffe;
                    if (y2 > 0) {
                        removeFlags(x2, y2 - 1, 4);
                    }
                }
            }
        }

        updateArea(x, y, width, height);
    }

    public void setSectionAmbience(int sectionX, int sectionY, int x, int y, int value) {
        Mesh section = tileModels[sectionX + sectionY * 8];
        for (int vertex = 0; vertex < section.vertexCount; vertex++) {
            if (section.vertexX[vertex] == x * 128 && section.vertexZ[vertex] == y * 128) {
                section.setVertexAmbience(vertex, value);
                return;
            }
        }
    }

    public void applyObjectFlags(int x, int y, int type) {
        if (x < 0 || y < 0 || x >= 95 || y >= 95) {
            return;
        }
        if (Settings2.objectTypes[type] != 1 && Settings2.objectTypes[type] != 2) {
            return;
        }
        int rotation = getOverlayType(x, y);
        int width, height;
        if (rotation == 0 || rotation == 4) {
            width = Settings2.objectWidths[type];
            height = Settings2.objectHeights[type];
        } else {
            height = Settings2.objectWidths[type];
            width = Settings2.objectHeights[type];
        }
        for (int x2 = x; x2 < x + width; x2++) {
            for (int y2 = y; y2 < y + height; y2++) {
                if (Settings2.objectTypes[type] == 1) {
                    collisionFlags[x2][y2] |= 0x40;
                } else if (rotation == 0) {
                    collisionFlags[x2][y2] |= 2;
                    if (x2 > 0) {
                        addFlags(x2 - 1, y2, 8);
                    }
                } else if (rotation == 2) {
                    collisionFlags[x2][y2] |= 4;
                    if (y2 < 95) {
                        addFlags(x2, y2 + 1, 1);
                    }
                } else if (rotation == 4) {
                    collisionFlags[x2][y2] |= 8;
                    if (x2 < 95) {
                        addFlags(x2 + 1, y2, 2);
                    }
                } else if (rotation == 6) {
                    collisionFlags[x2][y2] |= 1;
                    if (y2 > 0) {
                        addFlags(x2, y2 - 1, 4);
                    }
                }
            }
        }

        updateArea(x, y, width, height);
    }

    public void drawMinimapTile(int x, int y, int diagonal, int color1, int color2) {
        int px = x * 3;
        int py = y * 3;
        int c1 = renderer.getColor(color1);
        int c2 = renderer.getColor(color2);
        // halve the brightness of both colours
        int dark1 = c1 >> 1 & 0x7f7f7f;
        int dark2 = c2 >> 1 & 0x7f7f7f;
        if (diagonal == 0) {
            surface.drawHorizontalLine(px, py, 3, dark1);
            surface.drawHorizontalLine(px, py + 1, 2, dark1);
            surface.drawHorizontalLine(px, py + 2, 1, dark1);
            surface.drawHorizontalLine(px + 2, py + 1, 1, dark2);
            surface.drawHorizontalLine(px + 1, py + 2, 2, dark2);
            return;
        }
        if (diagonal == 1) {
            surface.drawHorizontalLine(px, py, 3, dark2);
            surface.drawHorizontalLine(px + 1, py + 1, 2, dark2);
            surface.drawHorizontalLine(px + 2, py + 2, 1, dark2);
            surface.drawHorizontalLine(px, py + 1, 1, dark1);
            surface.drawHorizontalLine(px, py + 2, 2, dark1);
        }
    }

    public void addWall(Mesh mesh, int id, int x1, int y1, int x2, int y2) {
	setTerrainAmbience(x1, y1, 40);
	setTerrainAmbience(x2, y2, 40);
	int height = Settings2.wallHeights[id];
	int frontTexture = Settings2.wallFrontTextures[id];
	int backTexture = Settings2.wallBackTextures[id];
	int x1Top = (x1 * 128);
	int y1Top = (y1 * 128);
	int x2Top = (x2 * 128);
	int y2Top = (y2 * 128);
	int dbTopLeft = mesh.getVertex(x1Top, -weights[x1][y1], y1Top);
	int dbBottomLeft = mesh
		.getVertex(x1Top, -weights[x1][y1] - height, y1Top);
	int dbTopRight = mesh.getVertex(x2Top, -weights[x2][y2]
		- height, y2Top);
	int dbBottomRight = mesh.getVertex(x2Top, -weights[x2][y2], y2Top);
	int face = mesh.addFace(4, new int[] { dbTopLeft, dbBottomLeft,
		dbTopRight, dbBottomRight }, frontTexture,
		backTexture);
	if (Settings2.wallTypes[id] == 5) {
	    mesh.faceTags[face] = 30000 + id;
	} else {
	    mesh.faceTags[face] = 0;
	}
    }

    public int getElevation(int x, int y) {
        if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y) {
            return 0;
        }

        int type = 0;

        if (x >= 48 && y < 48) {
            type = 1;
            x -= 48;
        } else if (x < 48 && y >= 48) {
            type = 2;
            y -= 48;
        } else if (x >= 48 && y >= 48) {
            type = 3;
            x -= 48;
            y -= 48;
        }

        int index = x * 48 + y;
        int height = terrainData[type][index] & 0xff;

        return height * 3;
    }

    public void setTerrainAmbience(int x, int y, int mask) {
	int pathfinderSideLength = 12;
	int lastX = x / pathfinderSideLength;
	int lastY = y / pathfinderSideLength;
	int firstX = (x - 1) / pathfinderSideLength;
	int firstY = (y - 1) / pathfinderSideLength;
	setSectionAmbience(lastX, lastY, x, y, mask);
	if (lastX != firstX) {
	    setSectionAmbience(firstX, lastY, x, y, mask);
	}
	if (lastY != firstY) {
	    setSectionAmbience(lastX, firstY, x, y, mask);
	}
	if (lastX != firstX && lastY != firstY) {
	    setSectionAmbience(firstX, firstY, x, y, mask);
	}
    }

    public void removeFlags(int x, int y, int mask) {
	collisionFlags[x][y] &= 65535 - mask;
    }

    public void loadSection(int sectionX, int sectionY, int plane, int quadrant) {
        String name = "" + plane + sectionX / 10 + sectionX % 10 + sectionY / 10 + sectionY % 10;
        try {
            if (landscapePack != null) {
                byte[] landscape = FileStore.readEntry(name + strings[5], 0, landscapePack);
                if (landscape == null && memberLandscapePack != null) {
                    landscape = FileStore.readEntry(name + strings[5], 0, memberLandscapePack);
                }
                if (landscape != null && landscape.length > 0) {
                    int offset = 0;
                    int last = 0;
                    int tile = 0;
                    do {
                        int value = landscape[offset++] & 0xff;
                        if (value < 128) {
                            terrainData[quadrant][tile++] = (byte) value;
                            last = value;
                        }
                        if (value >= 128) {
                            for (int i = 0; i < value - 128; i++) {
                                terrainData[quadrant][tile++] = (byte) last;
                            }
                        }
                    } while (tile < 2304);
                    // heights are stored as deltas down each column
                    int height = 64;
                    for (int tileX = 0; tileX < 48; tileX++) {
                        for (int tileY = 0; tileY < 48; tileY++) {
                            height = terrainData[quadrant][tileY * 48 + tileX] + height & 0x7f;
                            terrainData[quadrant][tileY * 48 + tileX] = (byte) (height * 2);
                        }
                    }
                    last = 0;
                    tile = 0;
                    do {
                        int value = landscape[offset++] & 0xff;
                        if (value < 128) {
                            roofData[quadrant][tile++] = (byte) value;
                            last = value;
                        }
                        if (value >= 128) {
                            for (int i = 0; i < value - 128; i++) {
                                roofData[quadrant][tile++] = (byte) last;
                            }
                        }
                    } while (tile < 2304);
                    int color = 35;
                    for (int tileX = 0; tileX < 48; tileX++) {
                        for (int tileY = 0; tileY < 48; tileY++) {
                            color = roofData[quadrant][tileY * 48 + tileX] + color & 0x7f;
                            roofData[quadrant][tileY * 48 + tileX] = (byte) (color * 2);
                        }
                    }
                } else {
                    for (int tile = 0; tile < 2304; tile++) {
                        terrainData[quadrant][tile] = 0;
                        roofData[quadrant][tile] = 0;
                    }
                }
                byte[] map = FileStore.readEntry(name + strings[2], 0, mapKey);
                if (map == null && memberMapPack != null) {
                    map = FileStore.readEntry(name + strings[2], 0, memberMapPack);
                }
                if (map == null || map.length == 0) {
                    throw new IOException();
                }
                int offset = 0;
                for (int tile = 0; tile < 2304; tile++) {
                    overlayData[quadrant][tile] = map[offset++];
                }
                for (int tile = 0; tile < 2304; tile++) {
                    wallData[quadrant][tile] = map[offset++];
                }
                for (int tile = 0; tile < 2304; tile++) {
                    objectData[quadrant][tile] = map[offset++] & 0xff;
                }
                for (int tile = 0; tile < 2304; tile++) {
                    int value = map[offset++] & 0xff;
                    if (value > 0) {
                        objectData[quadrant][tile] = value + 12000;
                    }
                }
                int tile = 0;
                do {
                    int value = map[offset++] & 0xff;
                    if (value >= 128) {
                        for (int i = 0; i < value - 128; i++) {
                            roofTiles[quadrant][tile++] = 0;
                        }
                    } else {
                        roofTiles[quadrant][tile++] = (byte) value;
                    }
                } while (tile < 2304);
                int last = 0;
                tile = 0;
                do {
                    int value = map[offset++] & 0xff;
                    if (value >= 128) {
                        for (int i = 0; i < value - 128; i++) {
                            shadowData[quadrant][tile++] = (byte) last;
                        }
                    } else {
                        shadowData[quadrant][tile++] = (byte) value;
                        last = value;
                    }
                } while (tile < 2304);
                tile = 0;
                do {
                    int value = map[offset++] & 0xff;
                    if (value >= 128) {
                        for (int i = 0; i < value - 128; i++) {
                            directionData[quadrant][tile++] = 0;
                        }
                    } else {
                        directionData[quadrant][tile++] = (byte) value;
                    }
                } while (tile < 2304);
                byte[] objects = FileStore.readEntry(name + strings[1], 0, mapKey);
                if (objects != null && objects.length > 0) {
                    int objectOffset = 0;
                    int objectTile = 0;
                    do {
                        int value = objects[objectOffset++] & 0xff;
                        if (value < 128) {
                            objectData[quadrant][objectTile++] = value + 48000;
                        } else {
                            objectTile += value - 128;
                        }
                    } while (objectTile < 2304);
                    return;
                }
            } else {
                byte[] data = new byte[20736];
                FileStore.readFully(strings[4] + name + strings[3], data, 20736);
                int height = 0;
                int offset = 0;
                for (int tile = 0; tile < 2304; tile++) {
                    height = height + data[offset++] & 0xff;
                    terrainData[quadrant][tile] = (byte) height;
                }
                int color = 0;
                for (int tile = 0; tile < 2304; tile++) {
                    color = color + data[offset++] & 0xff;
                    roofData[quadrant][tile] = (byte) color;
                }
                for (int tile = 0; tile < 2304; tile++) {
                    overlayData[quadrant][tile] = data[offset++];
                }
                for (int tile = 0; tile < 2304; tile++) {
                    wallData[quadrant][tile] = data[offset++];
                }
                for (int tile = 0; tile < 2304; tile++) {
                    objectData[quadrant][tile] = (data[offset] & 0xff) * 256 + (data[offset + 1] & 0xff);
                    offset += 2;
                }
                for (int tile = 0; tile < 2304; tile++) {
                    roofTiles[quadrant][tile] = data[offset++];
                }
                for (int tile = 0; tile < 2304; tile++) {
                    shadowData[quadrant][tile] = data[offset++];
                }
                for (int tile = 0; tile < 2304; tile++) {
                    directionData[quadrant][tile] = data[offset++];
                }
            }
            return;
        } catch (IOException e) {
            for (int tile = 0; tile < 2304; tile++) {
                terrainData[quadrant][tile] = 0;
                roofData[quadrant][tile] = 0;
                overlayData[quadrant][tile] = 0;
                wallData[quadrant][tile] = 0;
                objectData[quadrant][tile] = 0;
                roofTiles[quadrant][tile] = 0;
                shadowData[quadrant][tile] = 0;
                if (plane == 0) {
                    shadowData[quadrant][tile] = -6;
                }
                if (plane == 3) {
                    shadowData[quadrant][tile] = 8;
                }
                directionData[quadrant][tile] = 0;
            }
            return;
        }
    }

    public int getUnderlay(int x, int y) {
        if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y) {
            return 0;
        }

        int type = 0;

        if (x >= 48 && y < 48) {
            type = 1;
            x -= 48;
        } else if (x < 48 && y >= 48) {
            type = 2;
            y -= 48;
        } else if (x >= 48 && y >= 48) {
            type = 3;
            x -= 48;
            y -= 48;
        }

        int index = x * 48 + y;
        int tileType = roofData[type][index] & 0xff;

        return tileType;
    }

    public int getOverlay(int x, int y) {
        if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y) {
            return 0;
        }

        int type = 0;

        if (x >= 48 && y < 48) {
            type = 1;
            x -= 48;
        } else if (x < 48 && y >= 48) {
            type = 2;
            y -= 48;
        } else if (x >= 48 && y >= 48) {
            type = 3;
            x -= 48;
            y -= 48;
        }

        int index = x * 48 + y;
        int overlay = overlayData[type][index] & 0xff;

        return overlay;
    }

    public int getTileKind(int x, int y) {
        if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y) {
            return 0;
        }

        int type = 0;

        if (x >= 48 && y < 48) {
            type = 1;
            x -= 48;
        } else if (x < 48 && y >= 48) {
            type = 2;
            y -= 48;
        } else if (x >= 48 && y >= 48) {
            type = 3;
            x -= 48;
            y -= 48;
        }

        int index = x * 48 + y;
        int tileKind = wallData[type][index] & 0xff;

        return tileKind;
    }

    public int getShade(int x, int y, int slopeDirection) {
        if (x < 0 || x >= SIZE_X || y < 0 || y >= SIZE_Y) {
            return 0;
        }

        int type = 0;

        if (x >= 48 && y < 48) {
            type = 1;
            x -= 48;
        } else if (x < 48 && y >= 48) {
            type = 2;
            y -= 48;
        } else if (x >= 48 && y >= 48) {
            type = 3;
            x -= 48;
            y -= 48;
        }

        int index = x * 48 + y;
        int shade = shadowData[type][index] & 0xff;

        return shade;
    }

    public void buildRegion(int xBase, int yBase, int xb, boolean isMembers) {
	int lastXIndex = (xBase + 24) / 48;
	int lastYIndex = (yBase + 24) / 48;
	loadSection(lastXIndex - 1, lastYIndex - 1, xb, 0);
	loadSection(lastXIndex, lastYIndex - 1, xb, 1);
	loadSection(lastXIndex - 1, lastYIndex, xb, 2);
	loadSection(lastXIndex, lastYIndex, xb, 3);
	markBorders();
	if (scratchModel == null) {
	    scratchModel = new Mesh(18688, 18688, true, true, false, false, true);
	}
	if (isMembers) {
	    surface.clearScreen();
	    for (int x = 0; x < 96; x++) {
		for (int y = 0; y < 96; y++)
		    collisionFlags[x][y] = 0;
	    }

	    Mesh li = scratchModel;
	    li.clear();
	    // terrain vertices; corners touching a type 4 tile are kept flat
	    for (int x = 0; x < 96; x++) {
		for (int y = 0; y < 96; y++) {
		    int height = -getElevation(x, y);
		    if (getShade(x, y, xb) > 0 && Settings2.tileTypes[getShade(x, y, xb) - 1] == 4)
			height = 0;
		    if (getShade(x - 1, y, xb) > 0 && Settings2.tileTypes[getShade(x - 1, y, xb) - 1] == 4)
			height = 0;
		    if (getShade(x, y - 1, xb) > 0 && Settings2.tileTypes[getShade(x, y - 1, xb) - 1] == 4)
			height = 0;
		    if (getShade(x - 1, y - 1, xb) > 0 && Settings2.tileTypes[getShade(x - 1, y - 1, xb) - 1] == 4)
			height = 0;
		    int vertex = li.getVertex(x * 128, height, y * 128);
		    li.setVertexAmbience(vertex, (int) (Math.random() * 10D) - 5);
		}
	    }

	    for (int x = 0; x < 95; x++) {
		for (int y = 0; y < 95; y++) {
		    int baseColor = undergroundTexture[getUnderlay(x, y)];
		    int color1 = baseColor;
		    int color2 = baseColor;
		    int diagonal = 0;
		    if (xb == 1 || xb == 2) {
			color1 = 12345678;
			color2 = 12345678;
			baseColor = 12345678;
		    }
		    if (getShade(x, y, xb) > 0) {
			int decoration = getShade(x, y, xb);
			int type = Settings2.tileTypes[decoration - 1];
			int tileType = getTileType(x, y, xb);
			color1 = color2 = Settings2.tileColors[decoration - 1];
			if (type == 4) {
			    color1 = 1;
			    color2 = 1;
			    if (decoration == 12) {
				color1 = 31;
				color2 = 31;
			    }
			}
			if (type == 5) {
			    if (getObjectId(x, y) > 0 && getObjectId(x, y) < 24000) {
				if (getOverlayColor(x - 1, y, xb, baseColor) != 12345678
					&& getOverlayColor(x, y - 1, xb, baseColor) != 12345678) {
				    color1 = getOverlayColor(x - 1, y, xb, baseColor);
				    diagonal = 0;
				} else if (getOverlayColor(x + 1, y, xb, baseColor) != 12345678
					&& getOverlayColor(x, y + 1, xb, baseColor) != 12345678) {
				    color2 = getOverlayColor(x + 1, y, xb, baseColor);
				    diagonal = 0;
				} else if (getOverlayColor(x + 1, y, xb, baseColor) != 12345678
					&& getOverlayColor(x, y - 1, xb, baseColor) != 12345678) {
				    color2 = getOverlayColor(x + 1, y, xb, baseColor);
				    diagonal = 1;
				} else if (getOverlayColor(x - 1, y, xb, baseColor) != 12345678
					&& getOverlayColor(x, y + 1, xb, baseColor) != 12345678) {
				    color1 = getOverlayColor(x - 1, y, xb, baseColor);
				    diagonal = 1;
				}
			    }
			} else if (type != 2 || getObjectId(x, y) > 0 && getObjectId(x, y) < 24000) {
			    if (getTileType(x - 1, y, xb) != tileType && getTileType(x, y - 1, xb) != tileType) {
				color1 = baseColor;
				diagonal = 0;
			    } else if (getTileType(x + 1, y, xb) != tileType && getTileType(x, y + 1, xb) != tileType) {
				color2 = baseColor;
				diagonal = 0;
			    } else if (getTileType(x + 1, y, xb) != tileType && getTileType(x, y - 1, xb) != tileType) {
				color2 = baseColor;
				diagonal = 1;
			    } else if (getTileType(x - 1, y, xb) != tileType && getTileType(x, y + 1, xb) != tileType) {
				color1 = baseColor;
				diagonal = 1;
			    }
			}
			if (Settings2.tileBlocking[decoration - 1] != 0)
			    collisionFlags[x][y] |= 0x40;
			if (Settings2.tileTypes[decoration - 1] == 2)
			    collisionFlags[x][y] |= 0x80;
		    }
		    drawMinimapTile(x, y, diagonal, color1, color2);
		    int slope = getElevation(x + 1, y + 1) - getElevation(x + 1, y) + getElevation(x, y + 1) - getElevation(x, y);
		    if (color1 != color2 || slope != 0) {
			int[] vertices = new int[3];
			int[] vertices2 = new int[3];
			if (diagonal == 0) {
			    if (color1 != 12345678) {
				vertices[0] = y + x * 96 + 96;
				vertices[1] = y + x * 96;
				vertices[2] = y + x * 96 + 1;
				int face = li.addFace(3, vertices, 12345678, color1);
				faceTileX[face] = x;
				faceTileY[face] = y;
				li.faceTags[face] = 200000 + face;
			    }
			    if (color2 != 12345678) {
				vertices2[0] = y + x * 96 + 1;
				vertices2[1] = y + x * 96 + 96 + 1;
				vertices2[2] = y + x * 96 + 96;
				int face = li.addFace(3, vertices2, 12345678, color2);
				faceTileX[face] = x;
				faceTileY[face] = y;
				li.faceTags[face] = 200000 + face;
			    }
			} else {
			    if (color1 != 12345678) {
				vertices[0] = y + x * 96 + 1;
				vertices[1] = y + x * 96 + 96 + 1;
				vertices[2] = y + x * 96;
				int face = li.addFace(3, vertices, 12345678, color1);
				faceTileX[face] = x;
				faceTileY[face] = y;
				li.faceTags[face] = 200000 + face;
			    }
			    if (color2 != 12345678) {
				vertices2[0] = y + x * 96 + 96;
				vertices2[1] = y + x * 96;
				vertices2[2] = y + x * 96 + 96 + 1;
				int face = li.addFace(3, vertices2, 12345678, color2);
				faceTileX[face] = x;
				faceTileY[face] = y;
				li.faceTags[face] = 200000 + face;
			    }
			}
		    } else if (color1 != 12345678) {
			int[] vertices = new int[4];
			vertices[0] = y + x * 96 + 96;
			vertices[1] = y + x * 96;
			vertices[2] = y + x * 96 + 1;
			vertices[3] = y + x * 96 + 96 + 1;
			int face = li.addFace(4, vertices, 12345678, color1);
			faceTileX[face] = x;
			faceTileY[face] = y;
			li.faceTags[face] = 200000 + face;
		    }
		}
	    }

	    // tiles of type 4 and their neighbours get a flat face at terrain height
	    for (int x = 1; x < 95; x++) {
		for (int y = 1; y < 95; y++) {
		    if (getShade(x, y, xb) > 0 && Settings2.tileTypes[getShade(x, y, xb) - 1] == 4) {
			int color = Settings2.tileColors[getShade(x, y, xb) - 1];
			int v1 = li.getVertex(x * 128, -getElevation(x, y), y * 128);
			int v2 = li.getVertex((x + 1) * 128, -getElevation(x + 1, y), y * 128);
			int v3 = li.getVertex((x + 1) * 128, -getElevation(x + 1, y + 1), (y + 1) * 128);
			int v4 = li.getVertex(x * 128, -getElevation(x, y + 1), (y + 1) * 128);
			int face = li.addFace(4, new int[] { v1, v2, v3, v4 }, color, 12345678);
			faceTileX[face] = x;
			faceTileY[face] = y;
			li.faceTags[face] = 200000 + face;
			drawMinimapTile(x, y, 0, color, color);
		    } else if (getShade(x, y, xb) == 0 || Settings2.tileTypes[getShade(x, y, xb) - 1] != 3) {
			if (getShade(x, y + 1, xb) > 0 && Settings2.tileTypes[getShade(x, y + 1, xb) - 1] == 4) {
			    int color = Settings2.tileColors[getShade(x, y + 1, xb) - 1];
			    int v1 = li.getVertex(x * 128, -getElevation(x, y), y * 128);
			    int v2 = li.getVertex((x + 1) * 128, -getElevation(x + 1, y), y * 128);
			    int v3 = li.getVertex((x + 1) * 128, -getElevation(x + 1, y + 1), (y + 1) * 128);
			    int v4 = li.getVertex(x * 128, -getElevation(x, y + 1), (y + 1) * 128);
			    int face = li.addFace(4, new int[] { v1, v2, v3, v4 }, color, 12345678);
			    faceTileX[face] = x;
			    faceTileY[face] = y;
			    li.faceTags[face] = 200000 + face;
			    drawMinimapTile(x, y, 0, color, color);
			}
			if (getShade(x, y - 1, xb) > 0 && Settings2.tileTypes[getShade(x, y - 1, xb) - 1] == 4) {
			    int color = Settings2.tileColors[getShade(x, y - 1, xb) - 1];
			    int v1 = li.getVertex(x * 128, -getElevation(x, y), y * 128);
			    int v2 = li.getVertex((x + 1) * 128, -getElevation(x + 1, y), y * 128);
			    int v3 = li.getVertex((x + 1) * 128, -getElevation(x + 1, y + 1), (y + 1) * 128);
			    int v4 = li.getVertex(x * 128, -getElevation(x, y + 1), (y + 1) * 128);
			    int face = li.addFace(4, new int[] { v1, v2, v3, v4 }, color, 12345678);
			    faceTileX[face] = x;
			    faceTileY[face] = y;
			    li.faceTags[face] = 200000 + face;
			    drawMinimapTile(x, y, 0, color, color);
			}
			if (getShade(x + 1, y, xb) > 0 && Settings2.tileTypes[getShade(x + 1, y, xb) - 1] == 4) {
			    int color = Settings2.tileColors[getShade(x + 1, y, xb) - 1];
			    int v1 = li.getVertex(x * 128, -getElevation(x, y), y * 128);
			    int v2 = li.getVertex((x + 1) * 128, -getElevation(x + 1, y), y * 128);
			    int v3 = li.getVertex((x + 1) * 128, -getElevation(x + 1, y + 1), (y + 1) * 128);
			    int v4 = li.getVertex(x * 128, -getElevation(x, y + 1), (y + 1) * 128);
			    int face = li.addFace(4, new int[] { v1, v2, v3, v4 }, color, 12345678);
			    faceTileX[face] = x;
			    faceTileY[face] = y;
			    li.faceTags[face] = 200000 + face;
			    drawMinimapTile(x, y, 0, color, color);
			}
			if (getShade(x - 1, y, xb) > 0 && Settings2.tileTypes[getShade(x - 1, y, xb) - 1] == 4) {
			    int color = Settings2.tileColors[getShade(x - 1, y, xb) - 1];
			    int v1 = li.getVertex(x * 128, -getElevation(x, y), y * 128);
			    int v2 = li.getVertex((x + 1) * 128, -getElevation(x + 1, y), y * 128);
			    int v3 = li.getVertex((x + 1) * 128, -getElevation(x + 1, y + 1), (y + 1) * 128);
			    int v4 = li.getVertex(x * 128, -getElevation(x, y + 1), (y + 1) * 128);
			    int face = li.addFace(4, new int[] { v1, v2, v3, v4 }, color, 12345678);
			    faceTileX[face] = x;
			    faceTileY[face] = y;
			    li.faceTags[face] = 200000 + face;
			    drawMinimapTile(x, y, 0, color, color);
			}
		    }
		}
	    }

	    li.applyLighting(true, 40, 48, -50, -10, -50);
	    tileModels = scratchModel.split(0, 0, 1536, 1536, 8, 64, 233, false);
	    for (int i = 0; i < 64; i++)
		renderer.addModel(tileModels[i]);

	    for (int x = 0; x < 96; x++) {
		for (int y = 0; y < 96; y++)
		    weights[x][y] = getElevation(x, y);
	    }

	}
	scratchModel.clear();
	int color = 6316128;
	for (int x = 0; x < 95; x++) {
	    for (int y = 0; y < 95; y++) {
		int wall = getTileKind(x, y);
		if (wall > 0 && (Settings2.wallTypes[wall - 1] == 0 || cacheEnabled)) {
		    addWall(scratchModel, wall - 1, x, y, x + 1, y);
		    if (isMembers && Settings2.wallBlocking[wall - 1] != 0) {
			collisionFlags[x][y] |= 1;
			if (y > 0)
			    addFlags(x, y - 1, 4);
		    }
		    if (isMembers)
			surface.drawHorizontalLine(x * 3, y * 3, 3, color);
		}
		wall = getOverlay(x, y);
		if (wall > 0 && (Settings2.wallTypes[wall - 1] == 0 || cacheEnabled)) {
		    addWall(scratchModel, wall - 1, x, y, x, y + 1);
		    if (isMembers && Settings2.wallBlocking[wall - 1] != 0) {
			collisionFlags[x][y] |= 2;
			if (x > 0)
			    addFlags(x - 1, y, 8);
		    }
		    if (isMembers)
			surface.drawVerticalLine(x * 3, y * 3, 3, color);
		}
		wall = getObjectId(x, y);
		if (wall > 0 && wall < 12000 && (Settings2.wallTypes[wall - 1] == 0 || cacheEnabled)) {
		    addWall(scratchModel, wall - 1, x, y, x + 1, y + 1);
		    if (isMembers && Settings2.wallBlocking[wall - 1] != 0)
			collisionFlags[x][y] |= 0x20;
		    if (isMembers) {
			surface.setPixel(x * 3, y * 3, color);
			surface.setPixel(x * 3 + 1, y * 3 + 1, color);
			surface.setPixel(x * 3 + 2, y * 3 + 2, color);
		    }
		}
		if (wall > 12000 && wall < 24000 && (Settings2.wallTypes[wall - 12001] == 0 || cacheEnabled)) {
		    addWall(scratchModel, wall - 12001, x + 1, y, x, y + 1);
		    if (isMembers && Settings2.wallBlocking[wall - 12001] != 0)
			collisionFlags[x][y] |= 0x10;
		    if (isMembers) {
			surface.setPixel(x * 3 + 2, y * 3, color);
			surface.setPixel(x * 3 + 1, y * 3 + 1, color);
			surface.setPixel(x * 3, y * 3 + 2, color);
		    }
		}
	    }

	}

	if (isMembers)
	    surface.captureSprite(cacheSize - 1, 0, 0, 285, 285);
	scratchModel.applyLighting(false, 60, 24, -50, -10, -50);
	wallModels[xb] = scratchModel.split(0, 0, 1536, 1536, 8, 64, 338, true);
	for (int i = 0; i < 64; i++)
	    renderer.addModel(wallModels[xb][i]);

	// raise the corners under walls; 80000 marks a corner that has already been raised
	for (int x = 0; x < 95; x++) {
	    for (int y = 0; y < 95; y++) {
		int wall = getTileKind(x, y);
		if (wall > 0)
		    addWeight(wall - 1, x, y, x + 1, y);
		wall = getOverlay(x, y);
		if (wall > 0)
		    addWeight(wall - 1, x, y, x, y + 1);
		wall = getObjectId(x, y);
		if (wall > 0 && wall < 12000)
		    addWeight(wall - 1, x, y, x + 1, y + 1);
		if (wall > 12000 && wall < 24000)
		    addWeight(wall - 12001, x + 1, y, x, y + 1);
	    }

	}

	for (int x = 1; x < 95; x++) {
	    for (int y = 1; y < 95; y++) {
		if (getWallFlag(x, y) > 0) {
		    int h1 = weights[x][y];
		    int h2 = weights[x + 1][y];
		    int h3 = weights[x + 1][y + 1];
		    int h4 = weights[x][y + 1];
		    int maxHeight = 0;
		    if (h1 > 80000)
			h1 -= 80000;
		    if (h2 > 80000)
			h2 -= 80000;
		    if (h3 > 80000)
			h3 -= 80000;
		    if (h4 > 80000)
			h4 -= 80000;
		    if (h1 > maxHeight)
			maxHeight = h1;
		    if (h2 > maxHeight)
			maxHeight = h2;
		    if (h3 > maxHeight)
			maxHeight = h3;
		    if (h4 > maxHeight)
			maxHeight = h4;
		    if (maxHeight >= 80000)
			maxHeight -= 80000;
		    if (h1 < 80000)
			weights[x][y] = maxHeight;
		    else
			weights[x][y] -= 80000;
		    if (h2 < 80000)
			weights[x + 1][y] = maxHeight;
		    else
			weights[x + 1][y] -= 80000;
		    if (h3 < 80000)
			weights[x + 1][y + 1] = maxHeight;
		    else
			weights[x + 1][y + 1] -= 80000;
		    if (h4 < 80000)
			weights[x][y + 1] = maxHeight;
		    else
			weights[x][y + 1] -= 80000;
		}
	    }

	}

	scratchModel.clear();
	for (int x = 1; x < 95; x++) {
	    for (int y = 1; y < 95; y++) {
		int roof = getWallFlag(x, y);
		if (roof > 0) {
		    int x1 = x * 128;
		    int z1 = y * 128;
		    int x2 = x1 + 128;
		    int z3 = z1 + 128;
		    int x4 = x1;
		    int z2 = z1;
		    int x3 = x2;
		    int z4 = z3;
		    int h1 = weights[x][y];
		    int h2 = weights[x + 1][y];
		    int h3 = weights[x + 1][y + 1];
		    int h4 = weights[x][y + 1];
		    int roofHeight = Settings2.roofHeights[roof - 1];
		    if (isSolid(x, y) && h1 < 80000) {
			h1 += roofHeight + 80000;
			weights[x][y] = h1;
		    }
		    if (isSolid(x + 1, y) && h2 < 80000) {
			h2 += roofHeight + 80000;
			weights[x + 1][y] = h2;
		    }
		    if (isSolid(x + 1, y + 1) && h3 < 80000) {
			h3 += roofHeight + 80000;
			weights[x + 1][y + 1] = h3;
		    }
		    if (isSolid(x, y + 1) && h4 < 80000) {
			h4 += roofHeight + 80000;
			weights[x][y + 1] = h4;
		    }
		    if (h1 >= 80000)
			h1 -= 80000;
		    if (h2 >= 80000)
			h2 -= 80000;
		    if (h3 >= 80000)
			h3 -= 80000;
		    if (h4 >= 80000)
			h4 -= 80000;
		    // pull each corner inwards along edges that have no neighbouring roof
		    int offset = 16;
		    if (!isBlocked(x - 1, y))
			x1 -= offset;
		    if (!isBlocked(x + 1, y))
			x1 += offset;
		    if (!isBlocked(x, y - 1))
			z1 -= offset;
		    if (!isBlocked(x, y + 1))
			z1 += offset;
		    if (!isBlocked(x + 1 - 1, y))
			x2 -= offset;
		    if (!isBlocked(x + 1 + 1, y))
			x2 += offset;
		    if (!isBlocked(x + 1, y - 1))
			z2 -= offset;
		    if (!isBlocked(x + 1, y + 1))
			z2 += offset;
		    if (!isBlocked(x + 1 - 1, y + 1))
			x3 -= offset;
		    if (!isBlocked(x + 1 + 1, y + 1))
			x3 += offset;
		    if (!isBlocked(x + 1, y + 1 - 1))
			z3 -= offset;
		    if (!isBlocked(x + 1, y + 1 + 1))
			z3 += offset;
		    if (!isBlocked(x - 1, y + 1))
			x4 -= offset;
		    if (!isBlocked(x + 1, y + 1))
			x4 += offset;
		    if (!isBlocked(x, y + 1 - 1))
			z4 -= offset;
		    if (!isBlocked(x, y + 1 + 1))
			z4 += offset;
		    int texture = Settings2.roofTextures[roof - 1];
		    h1 = -h1;
		    h2 = -h2;
		    h3 = -h3;
		    h4 = -h4;
		    if (getObjectId(x, y) > 12000 && getObjectId(x, y) < 24000 && getWallFlag(x - 1, y - 1) == 0) {
			int[] vertices = new int[3];
			vertices[0] = scratchModel.getVertex(x3, h3, z3);
			vertices[1] = scratchModel.getVertex(x4, h4, z4);
			vertices[2] = scratchModel.getVertex(x2, h2, z2);
			scratchModel.addFace(3, vertices, texture, 12345678);
		    } else if (getObjectId(x, y) > 12000 && getObjectId(x, y) < 24000 && getWallFlag(x + 1, y + 1) == 0) {
			int[] vertices = new int[3];
			vertices[0] = scratchModel.getVertex(x1, h1, z1);
			vertices[1] = scratchModel.getVertex(x2, h2, z2);
			vertices[2] = scratchModel.getVertex(x4, h4, z4);
			scratchModel.addFace(3, vertices, texture, 12345678);
		    } else if (getObjectId(x, y) > 0 && getObjectId(x, y) < 12000 && getWallFlag(x + 1, y - 1) == 0) {
			int[] vertices = new int[3];
			vertices[0] = scratchModel.getVertex(x4, h4, z4);
			vertices[1] = scratchModel.getVertex(x1, h1, z1);
			vertices[2] = scratchModel.getVertex(x3, h3, z3);
			scratchModel.addFace(3, vertices, texture, 12345678);
		    } else if (getObjectId(x, y) > 0 && getObjectId(x, y) < 12000 && getWallFlag(x - 1, y + 1) == 0) {
			int[] vertices = new int[3];
			vertices[0] = scratchModel.getVertex(x2, h2, z2);
			vertices[1] = scratchModel.getVertex(x3, h3, z3);
			vertices[2] = scratchModel.getVertex(x1, h1, z1);
			scratchModel.addFace(3, vertices, texture, 12345678);
		    } else if (h1 == h2 && h3 == h4) {
			int[] vertices = new int[4];
			vertices[0] = scratchModel.getVertex(x1, h1, z1);
			vertices[1] = scratchModel.getVertex(x2, h2, z2);
			vertices[2] = scratchModel.getVertex(x3, h3, z3);
			vertices[3] = scratchModel.getVertex(x4, h4, z4);
			scratchModel.addFace(4, vertices, texture, 12345678);
		    } else if (h1 == h4 && h2 == h3) {
			int[] vertices = new int[4];
			vertices[0] = scratchModel.getVertex(x4, h4, z4);
			vertices[1] = scratchModel.getVertex(x1, h1, z1);
			vertices[2] = scratchModel.getVertex(x2, h2, z2);
			vertices[3] = scratchModel.getVertex(x3, h3, z3);
			scratchModel.addFace(4, vertices, texture, 12345678);
		    } else {
			boolean splitForward = true;
			if (getWallFlag(x - 1, y - 1) > 0)
			    splitForward = false;
			if (getWallFlag(x + 1, y + 1) > 0)
			    splitForward = false;
			if (!splitForward) {
			    int[] vertices = new int[3];
			    vertices[0] = scratchModel.getVertex(x2, h2, z2);
			    vertices[1] = scratchModel.getVertex(x3, h3, z3);
			    vertices[2] = scratchModel.getVertex(x1, h1, z1);
			    scratchModel.addFace(3, vertices, texture, 12345678);
			    int[] vertices2 = new int[3];
			    vertices2[0] = scratchModel.getVertex(x4, h4, z4);
			    vertices2[1] = scratchModel.getVertex(x1, h1, z1);
			    vertices2[2] = scratchModel.getVertex(x3, h3, z3);
			    scratchModel.addFace(3, vertices2, texture, 12345678);
			} else {
			    int[] vertices = new int[3];
			    vertices[0] = scratchModel.getVertex(x1, h1, z1);
			    vertices[1] = scratchModel.getVertex(x2, h2, z2);
			    vertices[2] = scratchModel.getVertex(x4, h4, z4);
			    scratchModel.addFace(3, vertices, texture, 12345678);
			    int[] vertices2 = new int[3];
			    vertices2[0] = scratchModel.getVertex(x3, h3, z3);
			    vertices2[1] = scratchModel.getVertex(x4, h4, z4);
			    vertices2[2] = scratchModel.getVertex(x2, h2, z2);
			    scratchModel.addFace(3, vertices2, texture, 12345678);
			}
		    }
		}
	    }

	}

	scratchModel.applyLighting(true, 50, 50, -50, -10, -50);
	roofModels[xb] = scratchModel.split(0, 0, 1536, 1536, 8, 64, 169, true);
	for (int i = 0; i < 64; i++)
	    renderer.addModel(roofModels[xb][i]);

	if (roofModels[xb][0] == null)
	    throw new RuntimeException(strings[0]);
	for (int x = 0; x < 96; x++) {
	    for (int y = 0; y < 96; y++)
		if (weights[x][y] >= 80000)
		    weights[x][y] -= 80000;

	}

    }
}
