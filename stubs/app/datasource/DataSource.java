// Stand-in for media3 DataReader (R8-renamed); compile-only.
package app.datasource;

public interface DataSource {
}
