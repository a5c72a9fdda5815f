/*
 * Contract for selecting an EntityGroup from a store, given entity properties.
 */
package beldetia.clustering.backend;

public interface SelectionExpression {

    EntityGroup select(EntityStore store, EntityProperties props);

} // interface SelectionExpression
