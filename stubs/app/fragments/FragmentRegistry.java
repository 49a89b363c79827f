// Stand-in for androidx.fragment FragmentManager.isLoggingEnabled (R8-renamed); compile-only.
package app.fragments;

public final class FragmentRegistry {
    private FragmentRegistry() {
    }

    public static boolean isLoggingEnabled(int level) {
        return false;
    }
}
