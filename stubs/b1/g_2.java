// Stand-in for media3's DataSource.Factory (R8 name b1.g_2); a marker here.
package b1;

public interface g_2 {
}
