/*
 * A numbered, releasable collection of entities that can be iterated and read by position, raises
 * group events, and gives per-property aggregate views by property index; a group may also be
 * viewed in hierarchic form.
 */
package beldetia.clustering.backend;

import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.RandomAccess;

public interface EntityGroup extends Iterable<Entity>, RandomAccess<Entity> {

	int getIndex();
	
	public void add( Entity e );
	public boolean remove( Entity e );
	boolean contains( Entity e );
	
	Events.GroupEventHandler getEventHandler();
	
	void releaseEntityGroup();
	boolean isReleased();
	
	IntPropertyGroup getIntPropertyGroup(int i);
	DoublePropertyGroup getDoublePropertyGroup(int i);
	BitSetPropertyGroup getBitSetPropertyGroup(int i);
	ObjectPropertyGroup getObjectPropertyGroup(int i);
	
	EntityProperties properties();
	
	public RAIterator<Entity> iterator();
	
	boolean isHierarchic();
	HierarchicEntityGroup getHierarchic();

}
