package com.draterio.jsf.record;

/**
 * Extends FndBaseEntityView to provide advanced query capabilities.
 * */
public abstract class FndAdvancedQueryView extends FndBaseEntityView {

    /**
     * Subclasses pass their record meta data; no behaviour is added beyond FndBaseEntityView.
     */
    protected FndAdvancedQueryView(FndRecordMeta meta) {
        super(meta);
    }
    
}
