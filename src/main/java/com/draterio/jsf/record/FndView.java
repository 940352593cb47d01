/*
 * Lets a record move its attributes into another view or into a plain FndRecord. transformView
 * merges into an existing target by copying the attributes it matches and cloning the missing
 * ones. transformToRecord builds a new FndRecord and converts arrays and aggregates along the way,
 * recursing into nested views. Both methods finish by copying flags, state and identity to the
 * target.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.SystemException;
import com.draterio.jsf.internal.FndAttributeInternals;

/**
 * A record whose contents can be transferred to another view or transformed
 * back into a normal FndRecord.
 */
public class FndView extends FndAbstractRecord {

    public FndView(String name) {
        super(new FndRecordMeta(name));
    }

    public FndView(FndRecordMeta meta) {
        super(meta);
    }

    public FndAbstractRecord newInstance() {
        return new FndView(meta);
    }

    public FndAbstractArray newArrayInstance() {
        return new FndArray();
    }

    /**
     * A null target makes this a no-op. Attributes are matched through the target's getAttribute
     * lookup. Clones of compound attributes are reconnected to the target, so they belong to it
     * rather than to this view.
     */
    protected void transformView(FndView to) throws SystemException {
        if (to != null) {
            try {
                for (int i = 0, attrCount = getAttributeCount(); i < attrCount; i++) {
                    FndAttribute fromAttr = getAttribute(i);
                    FndAttribute toAttr = to.getAttribute(fromAttr);
                    if (toAttr != null) {
                        fromAttr.copy(toAttr, false);
                    } else {
                        FndAttribute attr = (FndAttribute) fromAttr.clone();
                        to.add(attr);
                        if (attr instanceof FndCompoundAttribute) {
                            ((FndCompoundAttribute) attr).reconnect(to);
                        }
                    }
                }
                to.setFlags(this);
                to.setState(getState());
                to.setIdentity(getIdentity());
            } catch (CloneNotSupportedException e) {
                throw new SystemException(e, "TRANSFORMVIEW:Failed transforming view &1 to &2", getName(), to.getName());
            }
        }
    }

    /**
     * Arrays and aggregates are replaced by record-based counterparts, and a view held in an
     * aggregate is transformed recursively; any other attribute is passed to add as it is.
     */
    public FndRecord transformToRecord() throws SystemException {
        FndRecord to = new FndRecord(getName());
        for (int i = 0, attrCount = getAttributeCount(); i < attrCount; i++) {
            FndAttribute attr = getAttribute(i);
            if (attr instanceof FndAbstractArray) {
                attr = ((FndAbstractArray) attr).transformToRecordArray();
            } else if (attr instanceof FndAbstractAggregate) {
                FndAbstractRecord record = FndAttributeInternals.internalGetRecord((FndAbstractAggregate) attr);
                attr = new FndAggregate(attr.getName());
                if (record instanceof FndView) {
                    record = ((FndView) record).transformToRecord();
                }
                FndAttributeInternals.internalSetRecord((FndAbstractAggregate) attr, record);
            }
            to.add(attr);
        }
        to.setFlags(this);
        to.setState(getState());
        to.setIdentity(getIdentity());
        return to;
    }

}
