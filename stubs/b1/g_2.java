// Stand-in for media3's DataSource.Factory (R8 name b1.g_2): opens the media at a URI from a byte position.
package b1;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface g_2 {
    /** createDataSource + open(DataSpec(uri, position)): the bytes from position on. */
    InputStream a(Uri uri, long position) throws IOException;
}
