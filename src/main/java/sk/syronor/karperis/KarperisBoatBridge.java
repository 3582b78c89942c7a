/*
 * Holds no state: the constructor ignores the given activity and disconnect returns at once, so
 * repeated calls change nothing.
 */
package sk.syronor.karperis;

/**
 * Stand-in for the boat bridge of the web (AndroidBoat). Only its life cycle is known: MainActivity
 * creates it and calls disconnect() on destroy. What the page asks of it and the boat's protocol are
 * not part of this code, so it offers the page nothing yet.
 */
public class KarperisBoatBridge {

    public KarperisBoatBridge(MainActivity a) {}

    public void disconnect() {}
}
