// Stand-in for media3 MediaPeriodId (R8-renamed); compile-only.
package app.media;

public class PeriodId {
}
