package beldetia.clustering.backend;

/**
 * Property query value: a property value that tells whether another value matches it.
 */
public interface PQValue extends EPropValue {

	boolean match(EPropValue v);
}
