import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceRulesTest extends GameTest {

    RaceCanvas race(boolean rivals) {
        RaceCanvas race = app.engine2;
        race.loadRoad(0, 4, rivals);
        race.elapsedFrames = 0;
        race.player.offsetY = 20000;
        race.player.height = 1;
        return race;
    }

    /** Puts the player two samples short of the start line and runs until it is crossed. */
    void crossTheStartLine(RaceCanvas race) {
        race.player.offsetX = race.track.speed * 10 - 20;
        int laps = race.player.clipWidth;
        for (int n = 0; n < 5 && race.player.clipWidth == laps; n++) {
            race.updateRace();
        }
    }

    @Test
    public void theSecondCrossingOfTheStartLineEndsTheRace() {
        RaceCanvas race = race(false);
        crossTheStartLine(race);
        assertEquals(1, race.player.clipWidth);
        assertFalse(race.raceOver);
        race.elapsedFrames = 400;
        crossTheStartLine(race);
        assertTrue(race.raceOver);
        assertEquals(race.elapsedFrames, race.raceStartTick);
        assertEquals(20 * race.track.counter / race.raceStartTick, race.raceLapTime);
        race.updateRace();
        assertEquals("a finished car only brakes", 2, race.player.height);
    }

    @Test
    public void passingTheRoadEdgesPutsTheCarBackAndCutsItsSpeed() {
        RaceCanvas race = race(false);
        int edge = 800 * race.track.maxEnergy / 300;
        race.player.frameIndex = -edge - 50;
        race.updateRace();
        assertEquals(-edge + 100, race.player.frameIndex);
        assertEquals(2, race.player.opacity);
        assertTrue(race.player.offsetY < 17000);
        race.player.frameIndex = edge + 50;
        race.updateRace();
        assertEquals(edge - 100, race.player.frameIndex);
        assertEquals(3, race.player.opacity);
    }

    @Test
    public void aFasterPlayerHittingARivalFromBehindFallsBack() {
        RaceCanvas race = race(true);
        Entity rival = race.rivals[0];
        rival.offsetX = race.player.offsetX + 150;
        rival.frameIndex = race.player.frameIndex;
        rival.offsetY = 5000;
        race.updateRace();
        assertEquals(1, race.player.opacity);
        assertEquals(rival.offsetX - 100, race.player.offsetX);
        assertTrue(rival.offsetY > 5000);
    }

    @Test
    public void aRivalAlongsideIsPushedApartWithSwappedHeadings() {
        RaceCanvas race = race(true);
        Entity rival = race.rivals[0];
        rival.offsetX = race.player.offsetX + 60;
        rival.frameIndex = race.player.frameIndex + 200;
        rival.offsetY = 5000;
        rival.clipX = rival.clipY = 20;
        race.updateRace();
        assertEquals(2, race.player.opacity);
        assertEquals(rival.frameIndex - 300, race.player.frameIndex);
        assertEquals(20, race.player.clipX);
        assertEquals(0, rival.clipX);
        assertEquals(rival.offsetY, race.player.offsetY);
    }

    @Test
    public void theRankCountsLapsBeforeDistance() {
        RaceCanvas race = race(true);
        race.updateRace();
        assertEquals("every rival starts ahead", 6, get(race));
        race.player.clipWidth = 1;
        race.updateRace();
        assertEquals(1, get(race));
    }

    int get(RaceCanvas race) {
        try {
            return (Byte) GameTest.get(race, "playerPosition");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
