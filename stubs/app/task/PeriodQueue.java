// Stand-in for media3 analytics period-queue holder (R8-renamed); compile-only.
package app.task;

public class PeriodQueue {
    public Analytics analytics;

    public static class Analytics {
        public Tracker tracker;
        public Object player;
    }

    public static class Tracker {
        public Object entries;
        public Object primary;
        public Object reading;
        public Object current;
        public Object period;

        public void update(Object timeline) {
        }
    }
}
