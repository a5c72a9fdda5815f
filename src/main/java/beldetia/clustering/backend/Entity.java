/*
 * An entity at an index in its store, exposing its properties.
 */
package beldetia.clustering.backend;

public interface Entity {

	EntityStore getStore();
	int getIndex();
	void releaseEntity();	
	EntityProperties properties();
	FlatProperties flatProperties();
}
