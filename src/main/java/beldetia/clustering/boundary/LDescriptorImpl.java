/*
 * Holds a float array as a linear descriptor, stored without copying.
 */
package beldetia.clustering.boundary;

class LDescriptorImpl
    implements LDescriptor {
    final float[] desc;

    LDescriptorImpl(float[] desc) {
        this.desc = desc;
    }

    float[] getDesc() {
        return desc;
    }
}
