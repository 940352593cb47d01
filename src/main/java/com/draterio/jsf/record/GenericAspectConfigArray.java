/*
 * Array attribute that holds GenericAspectConfig records. get casts each element, newRecord
 * creates an empty config or parses one from a token stream, and newAttribute builds another array
 * of this class for the given metadata.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.record.serialization.FndTokenReader;

class GenericAspectConfigArray extends FndAbstractArray {

    public GenericAspectConfigArray() {
        super();
    }

    public GenericAspectConfigArray(FndAttributeMeta meta) {
        super(meta);
    }

    public GenericAspectConfig get(int index) {
        return (GenericAspectConfig) internalGet(index);
    }

    public FndAbstractRecord newRecord() {
        return new GenericAspectConfig();
    }

    /**
     * The config is filled from the stream before it is returned.
     */
    protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException {
        GenericAspectConfig record = new GenericAspectConfig();
        record.parse(stream);
        return record;
    }

    protected FndAttribute newAttribute(FndAttributeMeta meta) {
        return new GenericAspectConfigArray(meta);
    }
}
