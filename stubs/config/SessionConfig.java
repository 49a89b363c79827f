// Stand-in for a media3 session config (R8-renamed); compile-only.
package config;

public class SessionConfig {
}
