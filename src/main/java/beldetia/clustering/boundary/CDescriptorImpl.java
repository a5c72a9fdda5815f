/*
 * Holds an int array as a descriptor; the array is stored uncopied.
 */
package beldetia.clustering.boundary;

class CDescriptorImpl
    implements CDescriptor {
    final int[] desc;

    CDescriptorImpl(int[] desc) {
        this.desc = desc;
    }

    int[] getDesc() {
        return desc;
    }
}
