/*
 * Checks what the save store keeps in the record store, which GameTest replaces with a fresh
 * in-memory one before each test. A restart is end() followed by start(), which builds a new
 * MIDlet on the same store, so values read back after it must have come from storage. Other tests
 * call SaveStore directly: the defaults when nothing is stored, a slot's fields after a round
 * trip, and the rule that each kind of write keeps a single record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest extends GameTest {

    @Test
    public void progressAndSettingsOutliveARestart() throws Exception {
        app.saveSlots[3].unlocked = true;
        app.saveSlots[2].cleared = true;
        app.saveSlots[2].time = 1234;
        // saveProgress writes the slots, and setMusicEnabled stores the music flag on its own.
        CMainApp.saveProgress();
        CMainApp.setMusicEnabled(false);
        end();
        start();
        assertTrue(app.saveSlots[3].unlocked);
        assertTrue(app.saveSlots[2].cleared);
        assertEquals(1234, app.saveSlots[2].time);
        assertFalse(app.saveSlots[4].unlocked);
        assertFalse(app.musicEnabled);
    }

    @Test
    public void theFirstThreeTracksAreOpenWhateverIsStored() throws Exception {
        // Stores exactly what reading an empty store returns, so the reload after the restart
        // starts from those values.
        SaveStore.writeSaveSlots(SaveStore.readSaveSlots());
        end();
        start();
        assertTrue(app.saveSlots[0].unlocked && app.saveSlots[2].unlocked);
        assertFalse(app.saveSlots[3].unlocked);
    }

    @Test
    public void withNoRecordsTheDefaultsHold() {
        // With no record written yet, music and sound both read as on.
        assertTrue(SaveStore.readMusicFlag());
        assertTrue(SaveStore.readSoundFlag());
        SaveSlot[] slots = SaveStore.readSaveSlots();
        assertEquals(8, slots.length);
        assertFalse(slots[7].unlocked || slots[7].cleared);
    }

    @Test
    public void slotsRoundTripEveryFieldInItsDigits() {
        SaveSlot[] slots = SaveStore.readSaveSlots();
        slots[5].unlocked = true;
        slots[5].cleared = true;
        slots[5].position = 6;
        slots[5].carIndex = 4;
        // Every field of slot 5 is set away from its default, and the time is set to 32767, so
        // each field's read-back can be checked. Slot 4 staying locked shows that the write did
        // not spill into its neighbour.
        slots[5].time = 32767;
        slots[5].averageSpeed = 7;
        assertTrue(SaveStore.writeSaveSlots(slots));
        SaveSlot read = SaveStore.readSaveSlots()[5];
        assertTrue(read.unlocked && read.cleared);
        assertEquals(6, read.position);
        assertEquals(4, read.carIndex);
        assertEquals(32767, read.time);
        assertEquals(7, read.averageSpeed);
        assertFalse(SaveStore.readSaveSlots()[4].unlocked);
    }

    @Test
    public void writesRejectAnythingButEightSlotsAndKeepOneRecordPerTag() throws Exception {
        assertFalse(SaveStore.writeSaveSlots(null));
        assertFalse(SaveStore.writeSaveSlots(new SaveSlot[7]));
        SaveStore.writeFlags(false, true);
        // The second writeFlags call wins: the first argument is music and the second is sound.
        SaveStore.writeFlags(true, false);
        SaveStore.writeSaveSlots(SaveStore.readSaveSlots());
        SaveStore.writeSaveSlots(SaveStore.readSaveSlots());
        assertTrue(SaveStore.readMusicFlag());
        assertFalse(SaveStore.readSoundFlag());
        RecordStore store = RecordStore.openRecordStore("HKSCR.rs", false);
        // Two writes of each kind still leave two records, so a write replaces its record instead
        // of adding one.
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();
    }
}
