// Stand-in for Bookmap's API: instrument details handed to initialize.
package velox.api.layer1.data;

public class InstrumentInfo {
}
