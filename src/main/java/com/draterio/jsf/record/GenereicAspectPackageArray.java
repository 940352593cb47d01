/*
 * Array attribute whose elements are GenericAspectPackage records. get casts the stored element,
 * the two newRecord methods create either an empty element or one parsed from a token stream, and
 * newAttribute makes a new array of this class for the given metadata.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.record.serialization.FndTokenReader;

class GenereicAspectPackageArray extends FndAbstractArray {

    public GenereicAspectPackageArray() {
        super();
    }

    public GenereicAspectPackageArray(FndAttributeMeta meta) {
        super(meta);
    }

    public GenericAspectPackage get(int index) {
        return (GenericAspectPackage) internalGet(index);
    }

    public FndAbstractRecord newRecord() {
        return new GenericAspectPackage();
    }

    protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException {
        GenericAspectPackage record = new GenericAspectPackage();
        record.parse(stream);
        return record;
    }

    protected FndAttribute newAttribute(FndAttributeMeta meta) {
        return new GenereicAspectPackageArray(meta);
    }
}
