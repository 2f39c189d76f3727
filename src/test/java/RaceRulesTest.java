/*
 * Checks race rules by calling updateRace directly, with no frames and no keys. Each test loads
 * road 0 with or without rivals, sets the player to speed 20000 with the accelerate bit, and then
 * places cars by hand. Position counts tenths of a track sample and lateralOffset is the sideways
 * distance. The hit effects, the start-line crossings and the rank are read back after single
 * updates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceRulesTest extends GameTest {

    RaceCanvas race(boolean rivals) {
        RaceCanvas race = app.race;
        // Loading the road puts the cars in their starting places. The fields below then reset the
        // clock and give the player speed with the accelerate bit set.
        race.loadRoad(0, 4, rivals);
        race.elapsedFrames = 0;
        race.player.speed = 20000;
        race.player.controls = 1;
        return race;
    }

    /** Puts the player two samples short of the start line and runs until it is crossed. */
    void crossTheStartLine(RaceCanvas race) {
        // Position is in tenths of a sample, so subtracting 20 puts the car two samples short of
        // the start line.
        race.player.position = race.track.startIndex * 10 - 20;
        int laps = race.player.laps;
        // The bound of 5 updates stops the loop if the car never crosses the line.
        for (int n = 0; n < 5 && race.player.laps == laps; n++) {
            race.updateRace();
        }
    }

    @Test
    public void theSecondCrossingOfTheStartLineEndsTheRace() {
        RaceCanvas race = race(false);
        crossTheStartLine(race);
        assertEquals(1, race.player.laps);
        assertFalse(race.raceOver);
        // Setting the clock to 400 makes the finish time at least 400.
        race.elapsedFrames = 400;
        crossTheStartLine(race);
        assertTrue(race.raceOver);
        assertEquals(race.elapsedFrames, race.finishTime);
        // The average speed is 20 times the track's sample count divided by the frames the race
        // took.
        assertEquals(20 * race.track.counter / race.finishTime, race.averageSpeed);
        race.updateRace();
        assertEquals("a finished car only brakes", 2, race.player.controls);
    }

    @Test
    public void passingTheRoadEdgesPutsTheCarBackAndCutsItsSpeed() {
        RaceCanvas race = race(false);
        // The road edge's offset grows with the track's road width.
        int edge = 800 * race.track.roadWidth / 300;
        race.player.lateralOffset = -edge - 50;
        race.updateRace();
        assertEquals(-edge + 100, race.player.lateralOffset);
        assertEquals(2, race.player.hitEffect);
        // Hitting the left edge sets hitEffect 2, moves the car 100 back inside the edge and cuts
        // its speed from 20000 to below 17000.
        assertTrue(race.player.speed < 17000);
        race.player.lateralOffset = edge + 50;
        race.updateRace();
        assertEquals(edge - 100, race.player.lateralOffset);
        // Hitting the right edge sets hitEffect 3, mirroring the left-edge case.
        assertEquals(3, race.player.hitEffect);
    }

    @Test
    public void aFasterPlayerHittingARivalFromBehindFallsBack() {
        RaceCanvas race = race(true);
        Entity rival = race.rivals[0];
        rival.position = race.player.position + 150;
        rival.lateralOffset = race.player.lateralOffset;
        rival.speed = 5000;
        race.updateRace();
        assertEquals(1, race.player.hitEffect);
        // A rival 150 ahead in the same lane sets hitEffect 1 and puts the player 100 behind the
        // rival. The rival gains speed.
        assertEquals(rival.position - 100, race.player.position);
        assertTrue(rival.speed > 5000);
    }

    @Test
    public void aRivalAlongsideIsPushedApartWithSwappedHeadings() {
        RaceCanvas race = race(true);
        Entity rival = race.rivals[0];
        rival.position = race.player.position + 60;
        rival.lateralOffset = race.player.lateralOffset + 200;
        rival.speed = 5000;
        rival.heading = rival.targetHeading = 20;
        race.updateRace();
        assertEquals(2, race.player.hitEffect);
        // A rival 60 ahead and 200 to the side is pushed out to a gap of 300. The two cars swap
        // headings and end with equal speeds.
        assertEquals(rival.lateralOffset - 300, race.player.lateralOffset);
        assertEquals(20, race.player.heading);
        assertEquals(0, rival.heading);
        assertEquals(rival.speed, race.player.speed);
    }

    @Test
    public void theRankCountsLapsBeforeDistance() {
        RaceCanvas race = race(true);
        race.updateRace();
        // On the first update, with no laps done, the player ranks sixth.
        assertEquals("every rival starts ahead", 6, playerPosition(race));
        race.player.laps = 1;
        race.updateRace();
        // One more lap than every rival ranks the player first, even though the player is still
        // behind them on the road.
        assertEquals(1, playerPosition(race));
    }

    int playerPosition(RaceCanvas race) {
        try {
            return (Byte) GameTest.get(race, "playerPosition");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
