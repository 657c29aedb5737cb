// Stand-in for Bookmap's API: told when history ends and real time begins.
package velox.api.layer1.simplified;

public interface HistoricalModeListener {
	void onRealtimeStart();
}
