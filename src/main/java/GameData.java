/**
 * Plain state holder. The constructor only allocates two 4-int hit boxes and two offset pairs.
 * Every other array stays null, and the RaceCanvas argument is not used.
 */
public final class GameData {

    public int score;
    public int lives;
    public int[][] hitBoxes;
    public int[][] hitOffsets;
    public int state;
    public int timer;
    public int energy;
    public int maxEnergy;
    public int speed;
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
        hitBoxes=new int[2][4];
        hitOffsets=new int[2][2];
    }
}
