/**
 * Plain state holder. The constructor only allocates the two 4-int sky bands and two sky layers.
 * Every other array stays null, and the RaceCanvas argument is not used.
 */
public final class GameData {

    public int skyFlags;
    public int skyColor;
    public int[][] skyBands;
    public int[][] skyLayers;
    public int groundTile;
    public int groundFrames;
    public int rowsAhead;
    public int roadWidth;
    public int startIndex;
    public int counter;
    public short[] frames;
    public short[] frameWidths;
    public short[] frameHeights;
    public short[] pointsX;
    public short[] pointsY;
    public int pointCount;
    public byte[] rawData;
    public int rawLength;
    public short[] tileIndexes;
    public short[] tileData;
    public int cursor;
    public int[] xs;
    public int[] ys;
    public int[] vx;
    public int[] vy;

    public GameData(RaceCanvas outer)
    {
        skyBands=new int[2][4];
        skyLayers=new int[2][2];
    }
}
