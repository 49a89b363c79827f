// Stand-in for a library's log-tag constant holder (value never used).
package common;

public final class Constants {
    public static final String TAG = "Constants";

    private Constants() {
    }
}
