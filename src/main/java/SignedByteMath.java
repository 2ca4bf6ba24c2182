/**
 * A model: vertices, faces with front and back colours, a tag per face, and its light settings.
 */
final class SignedByteMath {
    int vertexCount;
    int[] vertexX;
    int[] vertexY;
    int[] vertexZ;
    int[] faceTag;

    SignedByteMath(int maxVertices, int maxFaces, boolean a, boolean b, boolean c, boolean d, boolean e) {
        vertexX = new int[maxVertices];
        vertexY = new int[maxVertices];
        vertexZ = new int[maxVertices];
        faceTag = new int[maxFaces];
    }

    static final int toUnsigned(byte value, byte k) {
        return value & 0xff;
    }

    final int addVertex(int x, int y, int z, int k) {
        return 0;
    }

    final int addFace(int[] vertices, int count, int front, int back, int k) {
        return 0;
    }

    final void setVertexAmbience(int vertex, int ambience, int k) {
    }

    final void clear(byte k) {
    }

    final void setLight(boolean smooth, int x, int ambience, int z, int y, int contrast, int k) {
    }

    final void setLightSource(int a, int b, int c, int k, int d, int e) {
    }

    final SignedByteMath[] split(int a, byte b, int c, int d, int e, int f, int g, int h, boolean i) {
        return new SignedByteMath[64];
    }

    final SignedByteMath copy(boolean a, boolean b, boolean c, boolean d, int k) {
        return this;
    }

    final void translate(int y, int x, int z, int k) {
    }

    final void rotate(int pitch, int roll, int yaw, byte k) {
    }
}
