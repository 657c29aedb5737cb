// Stand-in for Bookmap's API: the API versions a module may name.
package velox.api.layer1.annotations;

public enum Layer1ApiVersionValue {
	VERSION2
}
