final class Point {

     /**
      * The byte marker only selects the private constructor. posX and posY start at 0.
      */
     Point(RaceCanvas outer) {
        this(outer, (byte)0);
    }

    private Point(RaceCanvas outer, byte marker) {}

    public int posX;
    public int posY;
}
