/*
 * Opaque marker type that descriptor implementations return and accept.
 */
package beldetia.clustering.boundary;

public interface CDescriptor { }
