/*
 * Empty interface declaring no methods, returned by EntityGroup's getObjectPropertyGroup.
 */
package beldetia.clustering.backend;

public interface ObjectPropertyGroup {
}
