// Stand-in for Bookmap's API: the handle a module gets in initialize.
package velox.api.layer1.simplified;

public interface Api {
}
