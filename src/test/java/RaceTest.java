/*
 * Plays whole races through the emulator with key presses, starting from the main menu. startRace
 * goes from a menu row through the track cards and the car list to the race screen. drive, from
 * GameTest, steers the car to the finish. The tests check the race screen's fields, the results
 * overlay and the pause states, and read the saved slots back from SaveStore.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest extends GameTest {

    /** From the main menu's row through the track cards and the car list to the countdown. */
    MapScreen startRace(int row, int track, int car) throws Exception {
        // Each row of the wheel, track card and car list is chosen with presses from the top. Each
        // OK needs frames for the next page to slide in.
        toMenu();
        for (int n = 0; n < row; n++) {
            press(DOWN);
        }
        press(FIRE);
        frames(12);
        for (int n = 0; n < track; n++) {
            press(RIGHT);
        }
        press(FIRE);
        frames(12);
        for (int n = 0; n < car; n++) {
            press(DOWN);
        }
        press(FIRE);
        frames(6);
        return (MapScreen) scene();
    }

    String[] lines(TextWindow window) throws Exception {
        short[][] lines = (short[][]) get(window, "lines");
        String[] texts = new String[(Integer) get(window, "lineCount")];
        for (int n = 0; n < texts.length; n++) {
            texts[n] = MenuTest.text(lines[n]);
        }
        return texts;
    }

    @Test
    public void aLockedTrackShowsItsPopupAndAnOpenOneTheCarList() throws Exception {
        toMenu();
        press(FIRE);
        frames(12);
        // LEFT from the first card lands on a locked track, so OK brings up the popup instead of
        // the car list.
        press(LEFT);
        press(FIRE);
        assertEquals("Locked", lines(app.popupWindow)[0]);
        assertEquals("OK: continue", lines(app.popupWindow)[1]);
        press(FIRE);
        // The first OK dismissed the popup. Three RIGHTs from that card end on track 2, as
        // trackIndex confirms.
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        frames(12);
        assertTrue((Boolean) get(scene(), "inSubmenu"));
        // UP from the top of the car list wraps round to car 4.
        press(UP);
        press(FIRE);
        frames(6);
        MapScreen race = (MapScreen) scene();
        assertEquals(2, race.trackIndex);
        assertEquals(4, race.carIndex);
        assertTrue(race.withRivals);
        assertEquals(4, app.race.player.carIndex);
    }

    @Test
    public void aWonRaceUnlocksTheNextTrackAndStoresTheRecord() throws Exception {
        MapScreen race = startRace(0, 2, 4);
        press(UP);
        int start = app.race.player.position;
        frames(20);
        // UP pressed during the countdown does not move the car for 20 frames.
        assertEquals("the countdown holds the cars", start, app.race.player.position);
        drive(3000);
        RaceCanvas canvas = app.race;
        assertTrue(canvas.raceOver);
        assertEquals(1, canvas.finishPosition);
        // One more frame builds the results overlay.
        frames(1);
        String[] results = lines((TextWindow) get(race, "overlay"));
        assertEquals("Position: 1", results[0]);
        // The displayed time is finishTime divided by 10, and the average speed uses the same
        // formula as RaceRulesTest.
        assertEquals("Time: " + canvas.finishTime / 10, results[1]);
        assertEquals("Avg speed: " + 20 * canvas.track.counter / canvas.finishTime, results[2]);
        assertEquals("Next track unlocked!", results[3]);
        assertEquals("New record!", results[4]);
        SaveSlot[] stored = SaveStore.readSaveSlots();
        // Winning track 2 unlocks track 3 and stores the finish time and the car in slot 2.
        assertTrue(stored[3].unlocked);
        assertTrue(stored[2].cleared);
        assertEquals(canvas.finishTime, stored[2].time);
        assertEquals(4, stored[2].carIndex);
        press(FIRE);
        frames(6);
        assertBackOnTheMenu();
    }

    void assertBackOnTheMenu() throws Exception {
        assertTrue(scene() instanceof GameScene);
        // After 6 frames the wheel responds, and a DOWN moves it from row 0 to row 1.
        frames(6);
        press(DOWN);
        assertEquals(1, ((SelectionMenu) get(scene(), "wheel")).selected);
    }

    @Test
    public void aTimeTrialRacesAloneAndShowsTimeAndSpeed() throws Exception {
        MapScreen race = startRace(1, 0, 2);
        assertFalse(race.withRivals);
        // Thirty-five frames take the race past the countdown before driving starts.
        frames(35);
        drive(3000);
        frames(1);
        String[] results = lines((TextWindow) get(race, "overlay"));
        // Without rivals the overlay has three lines, and the slot is not marked cleared.
        assertEquals(3, results.length);
        assertTrue(results[0].startsWith("Time: "));
        assertTrue(results[1].startsWith("Avg speed: "));
        assertFalse(SaveStore.readSaveSlots()[0].cleared);
    }

    @Test
    public void theKeysDriveTheCar() throws Exception {
        startRace(0, 0, 0);
        frames(35);
        Entity car = app.race.player;
        press(UP);
        frames(30);
        // A single press and release of UP keeps the accelerate bit set for 30 frames.
        assertEquals("accelerating stays on", 1, car.controls);
        int fast = car.speed;
        assertTrue(fast > 0);
        app.canvas.keyPressed(DOWN);
        frames(5);
        assertEquals(2, car.controls);
        // Holding DOWN sets the brake bit alone, and 5 frames of braking lower the speed.
        assertTrue(car.speed < fast);
        app.canvas.keyReleased(DOWN);
        app.canvas.keyPressed(LEFT);
        frames(1);
        assertEquals(4, car.controls & 12);
        int heading = car.targetHeading;
        frames(1);
        // The target heading starts turning one frame after the steering bit is set.
        assertTrue(car.targetHeading != heading);
        app.canvas.keyReleased(LEFT);
        app.canvas.keyPressed(RIGHT);
        frames(1);
        assertEquals(8, car.controls & 12);
        app.canvas.keyReleased(RIGHT);
        // Releasing the steering key clears its bit straight away, without a frame.
        assertEquals(0, car.controls & 12);
        RaceCanvas race = app.race;
        app.destroyApp(true);
        // The test passes only if drawing a frame after destroyApp does not throw.
        race.drawScene(); // a frame still on its way as the game closes
    }

    @Test
    public void thePauseMenuResumesShowsHowToPlaySwitchesMusicAndQuits() throws Exception {
        MapScreen race = startRace(0, 0, 0);
        frames(40);
        press(SOFT_LEFT);
        // State 2 is paused, and entering the pause keeps a copy of the screen.
        assertEquals(2, get(race, "state"));
        assertNotNull(get(race, "savedScreen"));
        press(SOFT_RIGHT);
        assertEquals("right soft key resumes", 1, get(race, "state"));
        // Hiding the canvas pauses the race in the same way as the left soft key.
        app.canvas.hideNotify();
        assertEquals("hiding the canvas pauses", 2, get(race, "state"));
        press(DOWN);
        // The pause menu's second row opens the how-to-play text in the overlay.
        press(FIRE);
        assertEquals("[HOW TO PLAY", lines((TextWindow) get(race, "overlay"))[0]);
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        // With the text closed, the next row down switches music off and stores the flag.
        assertFalse(SaveStore.readMusicFlag());
        press(DOWN);
        // The row below that quits back to the main menu.
        press(FIRE);
        frames(6);
        assertBackOnTheMenu();
    }
}
