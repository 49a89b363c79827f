// Stand-in for media3 Timeline.Period (R8-renamed); compile-only.
package app.player;

public class PeriodInfo {
}
