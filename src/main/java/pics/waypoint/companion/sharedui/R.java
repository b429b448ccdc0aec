package pics.waypoint.companion.sharedui;

public final class R {
    private R() {}
}
