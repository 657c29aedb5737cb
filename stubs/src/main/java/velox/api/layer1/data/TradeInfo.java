// Stand-in for Bookmap's API: details of a trade handed to onTrade.
package velox.api.layer1.data;

public class TradeInfo {
}
