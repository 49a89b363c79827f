// Stand-in for a media3 session task (R8-renamed; not app.replay.ReplayTask); compile-only.
package replay;

import task.TaskContext;

public class ReplayTask {
    public TaskContext taskContext;
}
