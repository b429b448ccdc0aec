package pics.waypoint.shared;

public final class R {
    private R() {}
}
