/*
 * Array attribute that holds GenericAspect records. get casts each element, newRecord creates an
 * empty element or parses one from a token stream, and newAttribute builds another array for the
 * given metadata.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.record.serialization.FndTokenReader;

class GenericAspectArray extends FndAbstractArray {

    public GenericAspectArray() {
        super();
    }

    public GenericAspectArray(FndAttributeMeta meta) {
        super(meta);
    }

    public GenericAspect get(int index) {
        return (GenericAspect) internalGet(index);
    }

    public FndAbstractRecord newRecord() {
        return new GenericAspect();
    }

    /**
     * Parsing fills the new aspect from the stream before it is returned.
     */
    protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException {
        GenericAspect record = new GenericAspect();
        record.parse(stream);
        return record;
    }

    protected FndAttribute newAttribute(FndAttributeMeta meta) {
        return new GenericAspectArray(meta);
    }
}
