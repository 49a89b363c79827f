// Stand-in for the media3 helper that copies preferred language codes into a list (R8 name w0.t0_2).
package w0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class t0_2 {
    private t0_2() {
    }

    public static List c(String[] languages) {
        ArrayList list = new ArrayList();
        for (String language : languages) {
            if (language == null) throw new NullPointerException();
            list.add(language);
        }
        return Collections.unmodifiableList(list);
    }
}
