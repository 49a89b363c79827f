// Stand-in for a GMS Tasks completion callback (R8-renamed); compile-only.
package callbacks;

public class CompletionCallback {
    public Source source;

    public void setResult(Object result) {
    }

    public static class Source {
        public void setException(Exception e) {
        }
    }
}
