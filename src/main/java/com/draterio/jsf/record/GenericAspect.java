/*
 * A view named ASPECT, under the ASPECTS record meta, that holds a class name and an array of
 * package records.
 */
package com.draterio.jsf.record;

class GenericAspect extends FndView {

    public static final FndRecordMeta viewMeta = new FndRecordMeta("ASPECTS", "ASPECT");

    public final FndAlpha className = new FndAlpha(Meta.className);

    public final _Packages packages = new _Packages();

    final static class Meta {

        public static final FndAttributeMeta className = new FndAttributeMeta(viewMeta, "CLASS_NAME", "", 0, 200);

        public static final FndCompoundAttributeMeta packages = new FndCompoundAttributeMeta(viewMeta, "PACKAGES", GenericAspectPackage.viewMeta);
    }

    /**
     * The order of the add calls fixes the attribute indexes: className comes first and packages
     * second.
     */
    protected GenericAspect(FndRecordMeta meta) {
        super(meta);
        add(className);
        add(packages);
    }

    public GenericAspect() {
        this(viewMeta);
    }

    public FndAbstractRecord newInstance() {
        return new GenericAspect();
    }

    public FndAbstractArray newArrayInstance() {
        return new GenericAspectArray();
    }

    public GenericAspectPackage packages(int index) {
        return packages.get(index);
    }

    /**
     * Typed array bound to Meta.packages. Its newAttribute ignores the argument and always returns
     * a new instance with that same metadata.
     */
    public final class _Packages extends GenereicAspectPackageArray {

        private _Packages() {
            super(Meta.packages);
        }

        protected FndAttribute newAttribute(FndAttributeMeta meta) {
            return new _Packages();
        }
    }
}
