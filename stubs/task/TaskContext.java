// Stand-in for a media3 session task context (R8-renamed); compile-only.
package task;

public class TaskContext {
    public TaskRunner runner;
}
