// Stand-in name for androidx.core.content.FileProvider (R8-renamed; also named app.files.FileUriProvider): hands on
// to androidx.core's own class, which shares the roots that res/xml/update_paths.xml lists.
package provider;

public class FileUriProvider extends androidx.core.content.FileProvider {
}
