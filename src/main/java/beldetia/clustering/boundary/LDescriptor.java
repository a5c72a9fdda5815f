/*
 * Opaque marker type for linearized descriptors used by LinearDescriptor.
 */
package beldetia.clustering.boundary;

public interface LDescriptor { }
