// Stand-in for media3's DefaultTrackSelector (R8 name q1.o); it keeps the parameters.
package q1;

public final class o {
    public i_2 parameters = new i_2(new h_2());

    /** getParameters. */
    public i_2 l() {
        return parameters;
    }
}
