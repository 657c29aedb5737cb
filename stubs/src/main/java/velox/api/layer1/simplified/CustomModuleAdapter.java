// Stand-in for Bookmap's API: a module the host initializes and stops.
package velox.api.layer1.simplified;

import velox.api.layer1.data.InstrumentInfo;

public interface CustomModuleAdapter {
	default void initialize(final String alias, final InstrumentInfo info,
							final Api api, final InitialState initialState) {
	}

	default void stop() {
	}
}
