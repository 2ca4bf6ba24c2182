/**
 * A model: vertices, faces with front and back colours, a tag per face, and its light settings.
 * x and z lie on the ground, 128 per tile; y is height, negative upward. The model is kept in
 * world positions: translate moves it and its origin, rotate turns it about that origin.
 */
final class SignedByteMath {
    int vertexCount;
    int[] vertexX;
    int[] vertexY;
    int[] vertexZ;
    int[] vertexAmbience;
    int faceCount;
    int[] faceVertexCount;
    int[][] faceVertices;
    int[] faceFront;
    int[] faceBack;
    int[] faceTag;
    int originX;
    int originY;
    int originZ;
    boolean smoothLight;
    int ambience;
    int diffuse;
    int lightX;
    int lightY;
    int lightZ;

    /** The booleans are not read. */
    SignedByteMath(int maxVertices, int maxFaces, boolean a, boolean b, boolean c, boolean d, boolean e) {
        vertexX = new int[maxVertices];
        vertexY = new int[maxVertices];
        vertexZ = new int[maxVertices];
        vertexAmbience = new int[maxVertices];
        faceVertexCount = new int[maxFaces];
        faceVertices = new int[maxFaces][];
        faceFront = new int[maxFaces];
        faceBack = new int[maxFaces];
        faceTag = new int[maxFaces];
    }

    static final int toUnsigned(byte value, byte k) {
        return value & 0xff;
    }

    /** Returns the new vertex's index; the second argument is the ground z, the third the height. */
    final int addVertex(int x, int z, int y, int k) {
        vertexX[vertexCount] = x;
        vertexY[vertexCount] = y;
        vertexZ[vertexCount] = z;
        vertexAmbience[vertexCount] = 0;
        return vertexCount++;
    }

    /** Adds a face over the first count vertex indices; returns its index. Its tag starts at 0. */
    final int addFace(int[] vertices, int count, int front, int back, int k) {
        faceVertexCount[faceCount] = count;
        faceVertices[faceCount] = java.util.Arrays.copyOf(vertices, count);
        faceFront[faceCount] = front;
        faceBack[faceCount] = back;
        faceTag[faceCount] = 0;
        return faceCount++;
    }

    final void setVertexAmbience(int vertex, int ambience, int k) {
        vertexAmbience[vertex] = ambience;
    }

    final void clear(byte k) {
        vertexCount = 0;
        faceCount = 0;
    }

    /** The light: smooth or flat shading, the ambience, the diffuse strength and its direction. */
    final void setLight(boolean smooth, int x, int ambience, int k, int z, int diffuse, int y) {
        smoothLight = smooth;
        setLightSource(ambience, y, x, k, diffuse, z);
    }

    final void setLightSource(int ambience, int y, int x, int k, int diffuse, int z) {
        this.ambience = ambience;
        this.diffuse = diffuse;
        lightX = x;
        lightY = y;
        lightZ = z;
    }

    /**
     * Splits the faces into count models of a grid countX wide, each cell sizeX by sizeZ from
     * (originX, originZ), by the mean position of each face. Every cell gets a model, empty or not;
     * a vertex goes to each cell whose faces use it, in its original order. The last two arguments
     * are not read.
     */
    final SignedByteMath[] split(int sizeX, byte countX, int originX, int countZ, int count, int sizeZ, int originZ, int k, boolean b) {
        int[] cell = new int[faceCount];
        for (int f = 0; f < faceCount; f++) {
            int sumX = 0;
            int sumZ = 0;
            int n = faceVertexCount[f];
            for (int i = 0; i < n; i++) {
                sumX += vertexX[faceVertices[f][i]];
                sumZ += vertexZ[faceVertices[f][i]];
            }
            cell[f] = (sumX / n - originX) / sizeX + (sumZ / n - originZ) / sizeZ * countX;
        }
        SignedByteMath[] models = new SignedByteMath[count];
        int[] index = new int[vertexCount];
        for (int c = 0; c < count; c++) {
            java.util.Arrays.fill(index, -1);
            int faces = 0;
            int vertices = 0;
            for (int f = 0; f < faceCount; f++) {
                if (cell[f] != c) continue;
                faces++;
                for (int i = 0; i < faceVertexCount[f]; i++) {
                    if (index[faceVertices[f][i]] < 0) {
                        index[faceVertices[f][i]] = 0;
                        vertices++;
                    }
                }
            }
            SignedByteMath model = models[c] = new SignedByteMath(vertices, faces, false, false, false, false, false);
            for (int v = 0; v < vertexCount; v++) {
                if (index[v] < 0) continue;
                index[v] = model.addVertex(vertexX[v], vertexZ[v], vertexY[v], k);
                model.vertexAmbience[index[v]] = vertexAmbience[v];
            }
            for (int f = 0; f < faceCount; f++) {
                if (cell[f] != c) continue;
                int[] face = new int[faceVertexCount[f]];
                for (int i = 0; i < face.length; i++) face[i] = index[faceVertices[f][i]];
                model.faceTag[model.addFace(face, face.length, faceFront[f], faceBack[f], k)] = faceTag[f];
            }
            model.smoothLight = smoothLight;
            model.setLightSource(ambience, lightY, lightX, k, diffuse, lightZ);
        }
        return models;
    }

    /** A model of its own with the same vertices, faces, tags, origin and light; the booleans are not read. */
    final SignedByteMath copy(boolean a, boolean b, boolean c, boolean d, int k) {
        SignedByteMath model = new SignedByteMath(0, 0, a, b, c, d, false);
        model.vertexCount = vertexCount;
        model.vertexX = vertexX.clone();
        model.vertexY = vertexY.clone();
        model.vertexZ = vertexZ.clone();
        model.vertexAmbience = vertexAmbience.clone();
        model.faceCount = faceCount;
        model.faceVertexCount = faceVertexCount.clone();
        model.faceVertices = faceVertices.clone();
        model.faceFront = faceFront.clone();
        model.faceBack = faceBack.clone();
        model.faceTag = faceTag.clone();
        model.originX = originX;
        model.originY = originY;
        model.originZ = originZ;
        model.smoothLight = smoothLight;
        model.setLightSource(ambience, lightY, lightX, k, diffuse, lightZ);
        return model;
    }

    final void translate(int y, int x, int z, int k) {
        for (int v = 0; v < vertexCount; v++) {
            vertexX[v] += x;
            vertexY[v] += y;
            vertexZ[v] += z;
        }
        originX += x;
        originY += y;
        originZ += z;
    }

    /**
     * Turns every vertex about the origin by angles of 256 to a turn, through
     * TrigTables.sinCosTable512 (sine at the angle, cosine 256 further): roll about z, then pitch
     * about x, then yaw about the vertical y. Yaw 64 takes x 10 to z -10.
     */
    final void rotate(int pitch, int roll, int yaw, byte k) {
        int[] trig = TrigTables.sinCosTable512;
        for (int v = 0; v < vertexCount; v++) {
            int x = vertexX[v] - originX;
            int y = vertexY[v] - originY;
            int z = vertexZ[v] - originZ;
            if (roll != 0) {
                int sin = trig[roll & 0xff];
                int cos = trig[256 + (roll & 0xff)];
                int t = x * cos - y * sin >> 15;
                y = x * sin + y * cos >> 15;
                x = t;
            }
            if (pitch != 0) {
                int sin = trig[pitch & 0xff];
                int cos = trig[256 + (pitch & 0xff)];
                int t = y * cos - z * sin >> 15;
                z = y * sin + z * cos >> 15;
                y = t;
            }
            if (yaw != 0) {
                int sin = trig[yaw & 0xff];
                int cos = trig[256 + (yaw & 0xff)];
                int t = x * cos + z * sin >> 15;
                z = z * cos - x * sin >> 15;
                x = t;
            }
            vertexX[v] = x + originX;
            vertexY[v] = y + originY;
            vertexZ[v] = z + originZ;
        }
    }
}
