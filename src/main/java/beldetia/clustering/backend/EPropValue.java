/*
 * Joins a property's description with typed getters and setters for its value.
 */
package beldetia.clustering.backend;

public interface EPropValue extends EPropDesc, EPropValueG,EPropValueS {

}
