// Stand-in for R8-outlined data-class hashCode/toString steps (R8 name s6.u_2).
package s6;

public final class u_2 {
    private u_2() {
    }

    public static int a(String text, int accumulated, int multiplier) {
        return (accumulated + text.hashCode()) * multiplier;
    }

    public static String d(StringBuilder builder, String text, String tail) {
        return builder.append(text).append(tail).toString();
    }
}
