// Stand-in for Bookmap's API: marks a module that gets the history replayed on attach.
package velox.api.layer1.simplified;

public interface BackfilledDataListener {
}
