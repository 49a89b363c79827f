// Stand-in for media3 ExtractorsFactory (R8-renamed); compile-only.
package app.extraction;

import android.net.Uri;

import java.util.List;
import java.util.Map;

public interface ExtractorFactory {
    Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders);
}
