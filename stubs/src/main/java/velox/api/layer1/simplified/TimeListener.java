// Stand-in for Bookmap's API: told the event time before each event.
package velox.api.layer1.simplified;

public interface TimeListener {
	void onTimestamp(long nanoseconds);
}
