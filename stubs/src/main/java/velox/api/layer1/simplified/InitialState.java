// Stand-in for Bookmap's API: the chart state handed to initialize.
package velox.api.layer1.simplified;

public class InitialState {
}
