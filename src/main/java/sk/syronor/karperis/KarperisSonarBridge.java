/*
 * Holds no state: the constructor ignores the given activity and stop returns at once, so repeated
 * calls change nothing.
 */
package sk.syronor.karperis;

/**
 * Stand-in for the live sonar bridge of the web (AndroidLive). Only its life cycle is known: MainActivity
 * creates it and calls stop() on destroy. What the page asks of it and the sonar's protocol are
 * not part of this code, so it offers the page nothing yet.
 */
public class KarperisSonarBridge {

    public KarperisSonarBridge(MainActivity a) {}

    public void stop() {}
}
