// Stand-in for a small R8-merged holder (R8 name d4.h_2); kind 6 holds the player's six volume functions.
package d4;

public final class h_2 {
    /** () -> Boolean: the music stream volume is fixed. */
    public final Object isFixed;
    /** () -> Int: the stream's maximum volume. */
    public final Object max;
    /** () -> Int: the stream's volume. */
    public final Object volume;
    /** (Int) -> Unit: sets the stream's volume. */
    public final Object setVolume;
    /** () -> Float: the player's volume. */
    public final Object playerVolume;
    /** (Float) -> Unit: sets the player's volume. */
    public final Object setPlayerVolume;
    public final int kind;

    public h_2(Object isFixed, Object max, Object volume, Object setVolume, Object playerVolume, Object setPlayerVolume, int kind) {
        this.isFixed = isFixed;
        this.max = max;
        this.volume = volume;
        this.setVolume = setVolume;
        this.playerVolume = playerVolume;
        this.setPlayerVolume = setPlayerVolume;
        this.kind = kind;
    }
}
