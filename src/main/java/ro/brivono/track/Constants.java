/*
 * Names of the shared preference file and its keys, used by the activity, plus the default timing
 * intervals.
 */
package ro.brivono.track;

public class Constants {
    public final static String SHARE_PREF = "SHARED_PREF";
    public final static String SHARE_PREF_INTERVAL_DEFAULT = "myIntervalDefault";
    public final static String SHARE_PREF_SERVICE_IS_RUNNING ="myServiceIsRunning";
    public final static String SHARE_PREF_TRACKKEY = "trackKey";
    public final static String SHARE_PREF_TRACK_LAST_JSON = "TrackLastJson";
    public final static String SHARE_PREF_TRACK_LAST_ROUTE_DETAILS = "TrackLastRouteDetails";
    public static final Integer INTERVAL_DEFAULT = 60;
    public static final Integer INTERVAL_RETRY = 180;
    /**
     * Seconds: the activity multiplies this by 1000 for the no-GPS warning timer.
     */
    public static final Integer INTERVAL_NO_GPS_SIGNAL = 10;

}
