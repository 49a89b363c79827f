// Stand-in for a Flutter loader scheduler holder (R8-renamed); compile-only.
package app.scheduling;

public class SchedulerHolder {
}
