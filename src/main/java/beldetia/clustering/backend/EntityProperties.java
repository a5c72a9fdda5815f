/*
 * One entity's iterable properties, looked up by descriptor, name, or type plus per-type index.
 */
package beldetia.clustering.backend;

public interface EntityProperties extends Iterable<EPropValue> {

	int indexOfEntity();	
	EPropValue getProperty( EPropDesc desc );
	EPropValue getProperty( String name );
	EPropValue getProperty( PropertyTypes type, int index );
        StoreProperties getMetaProperties();
	
}
