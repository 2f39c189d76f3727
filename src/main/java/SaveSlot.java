/**
 * SaveStore stores each slot as 14 bytes.
 */
public final class SaveSlot {
    boolean unlocked;
    boolean cleared;
    byte difficulty;
    byte rank;
    short bestScore;
    short bestTime;
}
