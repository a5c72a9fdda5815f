package beldetia.clustering.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.CFPDFactory;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.boundary.LinearDescriptor;
import beldetia.clustering.util.RAIterator;
import beldetia.formats.MolImporter;

import org.junit.Test;

/**
 * The store, group and descriptor rules the clusterings rest on.
 */
public class StoreAndGroupTest {

    @Test
    public void storeStretchesPastABaseAndTakesNewPropertiesThere() {
        final StretchingEntityStore s = StretchingEntityStore.constructDefaultStretchingStore(0, 0, 0, 0, 0);
        final EntityStore[] seen = new EntityStore[1];
        s.getStoreEventHandler().addEntityAddedListener(new Events.EntityAddedListener() {
            public void entityAdded(EntityStore store, int eid) {
                seen[0] = store;
            }
        });
        for (int i = 0; i <= 1 << 14; i++) {
            s.add();
        }
        assertSame(s, seen[0]);
        int p = s.addIntProperties(new String[]{"x"})[0];
        s.getEntity(1 << 14).flatProperties().setIntProperty(p, 7);
        assertEquals(7, s.getEntity(1 << 14).flatProperties().getIntProperty(p));
    }

    @Test
    public void nestedGroupSizesFollowAddAndRemove() {
        StretchingEntityStore s = StretchingEntityStore.constructDefaultStretchingStore(0, 0, 0, 0, 0);
        Entity e = s.add();
        TreeNodeEntityGroup parent = new TreeNodeEntityGroup(s, null);
        TreeNodeEntityGroup child = new TreeNodeEntityGroup(s, null);
        parent.addSubtree(child);
        child.add(e);
        assertEquals(1, parent.size());
        assertEquals(e.getIndex(), parent.get(0).getIndex());
        child.remove(e);
        assertEquals(0, parent.size());
    }

    @Test
    public void lazyIteratorKeepsItsPlaceAfterReset() {
        StretchingEntityStore s = StretchingEntityStore.constructDefaultStretchingStore(0, 0, 0, 0, 0);
        TreeNodeEntityGroup top = new TreeNodeEntityGroup(s, null);
        EntityGroup[] g = new EntityGroup[3];
        for (int i = 0; i < g.length; i++) {
            g[i] = new TreeNodeEntityGroup(s, null);
            top.addSubtree(g[i]);
        }
        RAIterator<EntityGroup> it = top.iterateSubtrees(null, null);
        it.next();
        it.next();
        it.reset();
        assertSame(g[0], it.next());
        assertEquals(3, it.size());
        assertSame(g[1], it.next());
    }

    @Test
    public void distancesToAMeanHaveTheScaleOfBinaryDistances() throws Exception {
        for (String m : new String[]{"euclid", "euclidsqr", "manhattan", "commonbits"}) {
            ComparableDescriptor d = new CFPDFactory().getDescriptor("<metric>" + m + "</metric>");
            LinearDescriptor ld = (LinearDescriptor) d;
            CDescriptor a = d.constructDescriptor(MolImporter.importMol("c1ccccc1CCN"));
            CDescriptor b = d.constructDescriptor(MolImporter.importMol("C1CCCCC1O"));
            assertEquals(m, d.calcDistance(a, b), ld.calcDistance(a, ld.linearize(b)), 1e-6);
        }
    }
}
