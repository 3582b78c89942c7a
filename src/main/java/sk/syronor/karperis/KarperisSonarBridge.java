package sk.syronor.karperis;

/**
 * Live sonar bridge for the web (AndroidLive). Only its life cycle is known here: MainActivity creates
 * it and calls stop() on destroy. What the page asks of it and the sonar's protocol are not part of
 * this code, so it offers the page nothing yet.
 */
public class KarperisSonarBridge {

    private final MainActivity activity;

    public KarperisSonarBridge(MainActivity a) { this.activity = a; }

    public void stop() {}
}
