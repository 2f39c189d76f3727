/**
 * Progress for one slot; SaveStore writes it as 14 bytes per slot.
 */
public final class SaveSlot {
    boolean unlocked;
    boolean cleared;
    byte position;
    byte carIndex;
    short time;
    short averageSpeed;
}
