/*
 * View ASPECT_PACKAGE with a single alphanumeric PACKAGE_NAME attribute, used as the element type
 * of the packages array in GenericAspect.
 */
package com.draterio.jsf.record;

class GenericAspectPackage extends FndView {

    public static final FndRecordMeta viewMeta = new FndRecordMeta("ASPECTS", "ASPECT_PACKAGE");

    public final FndAlpha packageName = new FndAlpha(Meta.packageName);

    final static class Meta {

        public static final FndAttributeMeta packageName = new FndAttributeMeta(viewMeta, "PACKAGE_NAME", "", 0, 100);
    }

    protected GenericAspectPackage(FndRecordMeta meta) {
        super(meta);
        add(packageName);
    }

    public GenericAspectPackage() {
        this(viewMeta);
    }

    public FndAbstractRecord newInstance() {
        return new GenericAspectPackage();
    }

    /**
     * Arrays of this view are GenereicAspectPackageArray instances.
     */
    public FndAbstractArray newArrayInstance() {
        return new GenereicAspectPackageArray();
    }
}
