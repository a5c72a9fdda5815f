package beldetia.clustering.backend;

// Property types contained by a store
public enum PropertyTypes {
    INTPROP(0),
    DOUBLEPROP(1),
    BITSETPROP(2),
    OBJECTPROP(3),
    STRINGPROP(4);

    private final int ID;

    PropertyTypes(int _id) {
        this.ID = _id;
    }

    public int id() {
        return ID;
    }
}
