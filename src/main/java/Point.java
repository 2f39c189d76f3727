final class Point {

     /**
      * The byte marker only selects the private constructor. textureTile and spriteTile start at 0.
      */
     Point(RaceCanvas outer) {
        this(outer, (byte)0);
    }

    private Point(RaceCanvas outer, byte marker) {}

    public int textureTile;
    public int spriteTile;
}
