// Stand-in for datatransport scheduling settings (R8-renamed); compile-only.
package app.schedule;

public class ScheduleSettings {
}
