package sk.syronor.karperis;

/**
 * Boat bridge for the web (AndroidBoat). Only its life cycle is known here: MainActivity creates it
 * and calls disconnect() on destroy. What the page asks of it and the boat's protocol are not part of
 * this code, so it offers the page nothing yet.
 */
public class KarperisBoatBridge {

    private final MainActivity activity;

    public KarperisBoatBridge(MainActivity a) { this.activity = a; }

    public void disconnect() {}
}
