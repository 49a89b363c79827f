// Stand-in for a media3 session schedule message (R8-renamed); compile-only.
package settings;

public class ScheduleSettings {
    public ScheduleSettings(int kind) {
    }
}
