/**
 * Stand-in for the engine's 3D model: it keeps the geometry (vertices, faces, their colours and
 * tags) and the light and orientation it is given, and computes no shading and draws nothing.
 */
public class Mesh {

    int vertexCount = 0;
    int vertexX[] = null;
    int vertexY[] = null;
    int vertexZ[] = null;
    int vertexAmbience[] = null;
    int faceCount = 0;
    int faceVertexCount[] = null;
    int faceVertices[][] = null;
    int faceFront[] = null;
    int faceBack[] = null;
    int faceTags[] = null;
    boolean smoothLighting = false;
    int ambient = 0;
    int diffuse = 0;
    int lightX = 0;
    int lightY = 0;
    int lightZ = 0;
    int rotationX = 0;
    int rotationY = 0;
    int rotationZ = 0;

    public Mesh(int maxVertices, int maxFaces, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        vertexX = new int[maxVertices];
        vertexY = new int[maxVertices];
        vertexZ = new int[maxVertices];
        vertexAmbience = new int[maxVertices];
        faceVertexCount = new int[maxFaces];
        faceVertices = new int[maxFaces][];
        faceFront = new int[maxFaces];
        faceBack = new int[maxFaces];
        faceTags = new int[maxFaces];
    }

    // The vertex at exactly this point, or a new one at the end
    public int getVertex(int x, int y, int z) {
        for (int i = 0; i < vertexCount; i++) {
            if (vertexX[i] == x && vertexY[i] == y && vertexZ[i] == z) {
                return i;
            }
        }
        vertexX[vertexCount] = x;
        vertexY[vertexCount] = y;
        vertexZ[vertexCount] = z;
        return vertexCount++;
    }

    public int addFace(int count, int vertices[], int front, int back) {
        faceVertexCount[faceCount] = count;
        faceVertices[faceCount] = vertices;
        faceFront[faceCount] = front;
        faceBack[faceCount] = back;
        return faceCount++;
    }

    public void setVertexAmbience(int vertex, int value) {
        vertexAmbience[vertex] = value;
    }

    public void clear() {
        vertexCount = 0;
        faceCount = 0;
    }

    public void applyLighting(boolean smooth, int ambient, int diffuse, int x, int y, int z) {
        smoothLighting = smooth;
        setLight(ambient, diffuse, x, y, z);
    }

    public void setLight(int ambient, int diffuse, int x, int y, int z) {
        this.ambient = ambient;
        this.diffuse = diffuse;
        lightX = x;
        lightY = y;
        lightZ = z;
    }

    public void translate(int x, int y, int z) {
        for (int i = 0; i < vertexCount; i++) {
            vertexX[i] += x;
            vertexY[i] += y;
            vertexZ[i] += z;
        }
    }

    public void rotate(int x, int y, int z) {
        rotationX = x;
        rotationY = y;
        rotationZ = z;
    }

    public Mesh copy(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        Mesh mesh = new Mesh(vertexCount, faceCount, flag1, flag2, flag3, flag4, false);
        for (int i = 0; i < faceCount; i++) {
            mesh.copyFace(this, i);
        }
        return mesh;
    }

    // Adds face `face` of `source`, with the vertices it uses, keeping its colours and tag
    private void copyFace(Mesh source, int face) {
        int count = source.faceVertexCount[face];
        int vertices[] = new int[count];
        for (int i = 0; i < count; i++) {
            int vertex = source.faceVertices[face][i];
            vertices[i] = getVertex(source.vertexX[vertex], source.vertexY[vertex], source.vertexZ[vertex]);
            vertexAmbience[vertices[i]] = source.vertexAmbience[vertex];
        }
        faceTags[addFace(count, vertices, source.faceFront[face], source.faceBack[face])] = source.faceTags[face];
    }

    // Cuts the mesh into `count` pieces on a grid `columns` wide; a face goes to the piece that
    // holds the mean of its vertices, clamped into the grid, and a border vertex goes into both
    public Mesh[] split(int x0, int z0, int pieceWidth, int pieceDepth, int columns, int count, int capacityHint, boolean flag) {
        int rows = count / columns;
        int piece[] = new int[faceCount];
        int faces[] = new int[count];
        int corners[] = new int[count];
        for (int face = 0; face < faceCount; face++) {
            int n = faceVertexCount[face];
            int sumX = 0;
            int sumZ = 0;
            for (int i = 0; i < n; i++) {
                sumX += vertexX[faceVertices[face][i]];
                sumZ += vertexZ[faceVertices[face][i]];
            }
            int column = Math.max(0, Math.min(columns - 1, (sumX / n - x0) / pieceWidth));
            int row = Math.max(0, Math.min(rows - 1, (sumZ / n - z0) / pieceDepth));
            piece[face] = column + row * columns;
            faces[piece[face]]++;
            corners[piece[face]] += n;
        }
        Mesh pieces[] = new Mesh[count];
        for (int i = 0; i < count; i++) {
            pieces[i] = new Mesh(corners[i], faces[i], true, true, false, false, true);
        }
        for (int face = 0; face < faceCount; face++) {
            pieces[piece[face]].copyFace(this, face);
        }
        return pieces;
    }
}
