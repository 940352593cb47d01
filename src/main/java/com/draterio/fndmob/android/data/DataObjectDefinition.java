package com.draterio.fndmob.android.data;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *
 * Base class for retrieving the object definition of a given data object.
 * Contains data object definitions in the attribute list.
 */
public abstract class DataObjectDefinition<T extends AttributeDefinition> {
	/**
	 * Name set once, in the constructor, from getObjectName().
	 */
	public final String name;
	private List<T> attributeList = new LinkedList<>();
	private Map<String, T> attributeMap = new HashMap<>();

	/**
	 * Default constructor, the name is taken from {@link #getObjectName()}.
	 */
	protected DataObjectDefinition() {
		// getObjectName() runs during this constructor, before any subclass fields are
		// initialised, so it must not depend on them.
		name = getObjectName();
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns a general label for this DataObject/entity
	 */
	public String getLabel() {
		// "work_order" gives "Work order". An empty name is returned as is.
		return name.length() > 0
				? name.substring(0, 1).toUpperCase(Locale.getDefault()) +
				name.substring(1).replace('_', ' ')
				: name;
	}

	public List<T> getAttributes() {
		// Returns the live list, not a copy. Changes made through it are not reflected in the name
		// lookup used by getAttribute().
		return attributeList;
	}
	
	/**
	 * Returns a list of all public attributes
	 */
	public List<T> getPublicAttributes() {
		LinkedList<T> publicAttributeList = new LinkedList<>();

		for (T attribute : attributeList) {
			if (isAttributePublic(attribute)) {
				publicAttributeList.add(attribute);
			}
		}

		return publicAttributeList;
	}

	/**
	 * An attribute is considered public and should be displayed to the user if the flag bit {@link AttributeDefinition#FLAG_HIDDEN} flag is
	 * <em>not</em> set.
	 *
	 * @param attribute The attribute to check
	 * @return {@code true} if the attribute is considered public and should be displayed on forms/details etc
	 */
	@SuppressLint("WrongConstant")
	public boolean isAttributePublic(final T attribute) {
		return !attribute.hasFlags(AttributeDefinition.FLAG_HIDDEN);
	}

	/**
	 * Checks if this entity contains a specified attribute
	 * 
	 * @param attribute The attribute to check for
	 * @return The attribute definition if the attribute exists
	 */
	public @Nullable T getAttribute(final String attribute) {
		return attributeMap.get(attribute);
	}

	void addAttribute(final T attributeDefinition) {
		// The first definition with a given name wins and later duplicates are ignored. The list
		// keeps insertion order.
		if (!attributeMap.containsKey(attributeDefinition.getName())) {
			attributeList.add(attributeDefinition);
			attributeMap.put(attributeDefinition.getName(), attributeDefinition);
		}
	}

	protected void addAttributes(final List<T> attributeDefinitions) {
		for (T attr : attributeDefinitions) {
			addAttribute(attr);
		}
	}

	protected abstract String getObjectName();
}
