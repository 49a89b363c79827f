// Stand-in for an AndroidX lifecycle owner type (R8-renamed); compile-only.
package lifecycle;

public interface Owner {
}
