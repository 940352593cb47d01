package com.draterio.fndmob.android.data;

import android.support.annotation.Nullable;

/**
 * Implemented by classes responsible for holding/providing entity definitions based on given types
 */
public interface DataObjectDefinitionContainer<U extends AttributeDefinition, T extends DataObjectDefinition<U>> {
	/**
	 * Gets all definitions in a container
	 */
	Iterable<T> all();

	/**
	 * Gets the entity definition for a given DataObject/entity type
	 */
	@Nullable T getDataObjectDefinition(String dataObject);

	/**
	 * Gets the attribute definition for a given entity and attribute type.
	 */
    @Nullable U getAttributeDefinition(String dataObjectName, String attributeName);
}
