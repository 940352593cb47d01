/*
 * Top-level view ASPECT_CONFIG that holds an array of GenericAspect records, and each of those
 * holds package records.
 */
package com.draterio.jsf.record;

class GenericAspectConfig extends FndView {

    public static final FndRecordMeta viewMeta = new FndRecordMeta("ASPECTS", "ASPECT_CONFIG");

    public final _Aspects aspects = new _Aspects();

    final static class Meta {

        public static final FndCompoundAttributeMeta aspects = new FndCompoundAttributeMeta(viewMeta, "ASPECTS", GenericAspect.viewMeta);
    }

    protected GenericAspectConfig(FndRecordMeta meta) {
        super(meta);
        add(aspects);
    }

    public GenericAspectConfig() {
        this(viewMeta);
    }

    public FndAbstractRecord newInstance() {
        return new GenericAspectConfig();
    }

    public FndAbstractArray newArrayInstance() {
        return new GenericAspectConfigArray();
    }

    /**
     * Returns the aspect at index from the aspects array, already cast by the array's get.
     */
    public GenericAspect aspects(int index) {
        return aspects.get(index);
    }

    /**
     * Typed array bound to Meta.aspects. Its newAttribute ignores the argument and returns another
     * instance with that metadata.
     */
    public final class _Aspects extends GenericAspectArray {

        private _Aspects() {
            super(Meta.aspects);
        }

        protected FndAttribute newAttribute(FndAttributeMeta meta) {
            return new _Aspects();
        }
    }
}
