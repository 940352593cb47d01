/*
 * Keeps attribute metadata rows grouped by table name and turns them into EntityDefinition objects
 * on request. A loader passed to setLoader gets this cache as its observer and is asked to load
 * under cacheLock. The rows it hands over arrive in deliverDataSet, which rebuilds the map from
 * scratch and sorts each table's rows by index. The lookup methods take cacheLock and build a new
 * EntityDefinition from the cached rows on each call, so each call returns fresh definition
 * objects.
 */
package com.draterio.fndmob.android.data;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class DynamicEntityDefinitionCache implements CachedDataSetObserver<DynamicEntityAttributeMeta, CachedDataLoader<DynamicEntityAttributeMeta>>,DataObjectDefinitionContainer<TableDefinition.TableAttributeDefinition, EntityDefinition>{
	
	/**
	 * Initial capacity for each table's row list; it is only a sizing hint, and the lists grow
	 * past it as needed.
	 */
	private static final int BALLPARK_COLUMN_COUNT_TO_AVOID_RESIZING_TOO_OFTEN = 20;
	
	private static final DynamicEntityDefinitionCache instance = new DynamicEntityDefinitionCache();
	
	/**
	 * Guards reads of cache in the lookup methods and wraps each loader.load() call, so a load
	 * triggered here does not overlap a lookup.
	 */
	private final Object cacheLock = new Object();
	private HashMap<String,List<DynamicEntityAttributeMeta>> cache = new HashMap<String,List<DynamicEntityAttributeMeta>>();
	/**
	 * Volatile so the write at the end of deliverDataSet is visible to other threads without
	 * taking cacheLock.
	 */
	private volatile boolean isCacheLoaded = false;
	
	private DynamicEntityDefinitionCache(){}
	
	/**
	 * Registers before the first load, so later change notifications from that loader reach
	 * notifyDataSetChanged.
	 */
	public void setLoader(CachedDataLoader<DynamicEntityAttributeMeta> loader){
		loader.registerObserver(this);
		synchronized (cacheLock) {
			loader.load();
		}
	}
		
	public static DynamicEntityDefinitionCache getInstance(){
		return instance;
	}
	
	/**
	 * Reloads from the notifying loader, serialized with lookups through cacheLock.
	 */
	@Override
	public void notifyDataSetChanged(CachedDataLoader<DynamicEntityAttributeMeta> loader) {
		synchronized (cacheLock) {
			loader.load();
		}
	}

	/**
	 * Clearing first means tables missing from the new data set disappear. Rows are bucketed by
	 * tableName, then each bucket is sorted ascending by index; for example, indexes 3, 1, 2 end
	 * up as 1, 2, 3. This sets the attribute order of the definitions built later.
	 */
	@Override
	public void deliverDataSet(List<DynamicEntityAttributeMeta> dataSet) {
		cache.clear();
		for(DynamicEntityAttributeMeta attributeMeta : dataSet){
			if(!cache.containsKey(attributeMeta.tableName)){
				cache.put(attributeMeta.tableName, new ArrayList<DynamicEntityAttributeMeta>(BALLPARK_COLUMN_COUNT_TO_AVOID_RESIZING_TOO_OFTEN));
			}
			cache.get(attributeMeta.tableName).add(attributeMeta);
		}
		
		for(String key : cache.keySet()){
			Collections.sort(cache.get(key), new Comparator<DynamicEntityAttributeMeta>() {
				@Override
				public int compare(DynamicEntityAttributeMeta lhs, DynamicEntityAttributeMeta rhs) {
					// Equal indexes compare as 0 and keep their delivery order, because
					// Collections.sort is stable.
					return (lhs.index < rhs.index) ? -1 : ((lhs.index==rhs.index) ? 0 : 1);
				}
			});
		}
		
		isCacheLoaded = true;	
	}

	/**
	 * Returns null for an unknown table name; otherwise it returns a newly built definition.
	 */
	@Override
	@Nullable
	public EntityDefinition getDataObjectDefinition(final String objectName) {
		synchronized (cacheLock) {
			if(cache.containsKey(objectName)){
				return getDataObjectDefinitionUnsynchronized(objectName);
			}
			else{
				return null;
			}
		}
	}
	

	/**
	 * Callers must hold cacheLock and must have checked that objectName is in cache, since
	 * cache.get would otherwise return null and the loop would throw.
	 */
	@SuppressLint("WrongConstant")
	private EntityDefinition getDataObjectDefinitionUnsynchronized(final String objectName) {
		// Anonymous subclass whose object name is the table name that was looked up.
		EntityDefinition entity = new EntityDefinition() {			
			@Override
			protected String getObjectName() {
				return objectName;
			}
		};
		List<String> primaryKeys = new ArrayList<>(5);
		for(DynamicEntityAttributeMeta attributeMeta : cache.get(objectName)){
			final EntityDefinition.EntityAttributeDefinition attr;
			int dataType = AttributeDefinition.DataType.fromName(attributeMeta.type);
			int inputType = AttributeDefinition.FieldTypeHint.fromName(attributeMeta.uiObject);
			// Type code 15 is the one EnumerationAttributeDefinition passes to its own super
			// constructor, so such rows become enumeration attributes carrying the enumeration
			// name.
			if(dataType == 15){
				attr = new EntityDefinition.EnumerationAttributeDefinition(attributeMeta.name, attributeMeta.label, attributeMeta.enumeration);
				// optional boolean enumerations get a different field type hint
				if("FndBoolean".equalsIgnoreCase(attributeMeta.enumeration) && !attributeMeta.isMandatory){
					attr.setFieldTypeHint(3);
				}
				else{
					// Replaces the hint 2 set by the enumeration constructor with the row's own UI
					// hint.
					attr.setFieldTypeHint(inputType);
				}
			}
			else{
				attr = new EntityDefinition.EntityAttributeDefinition(attributeMeta.name, attributeMeta.label, dataType);
				// For type 17, UI hint 1 is replaced by 3; any other combination keeps the row's
				// hint.
				if(dataType==17 && inputType==1){
					attr.setFieldTypeHint(3);
				}
				else{
					attr.setFieldTypeHint(inputType);
				}
			}
			
			// Each flag or limit is applied only when the row carries a value: booleans when true,
			// numbers when above 0, strings when non-empty. So a 0 maxLength or an empty default
			// leaves the attribute's own setting as it was.
			if(attributeMeta.isInsertable){
				attr.setInsertable();
			}
			if(attributeMeta.isMandatory){
				attr.setMandatory();
			}
			if(!TextUtils.isEmpty(attributeMeta.isMandatoryExpression)){
				attr.setMandatoryExpression(attributeMeta.isMandatoryExpression);
			}
			if(attributeMeta.isUpdateable){
				attr.setUpdateable();
			}
			if(!TextUtils.isEmpty(attributeMeta.isUpdateAllowedExpression)){
				attr.setUpdateAllowedExpression(attributeMeta.isUpdateAllowedExpression);
			}
			if(attributeMeta.maxLength > 0){
				attr.setMaxLength(attributeMeta.maxLength);
			}
			if(attributeMeta.precision > 0){
				attr.setPrecision(attributeMeta.precision);
			}
			if(attributeMeta.scale > 0){
				attr.setScale(attributeMeta.scale);
			}
			if(!TextUtils.isEmpty(attributeMeta.defaultValue)){
				attr.setDefault(attributeMeta.defaultValue);
			}
			if(attributeMeta.clientFlags > 0){
				attr.setFlags(attributeMeta.clientFlags);
			}
			
			// Goes through EntityDefinition.addAttribute, which also records a new name in the log
			// table attribute list.
			entity.addAttribute(attr);	
			
			if(attributeMeta.isPrimaryKey){
				primaryKeys.add(attributeMeta.name);
			}	
		}
		// Primary key names, collected in row order, become the unique constraint; a table without
		// any gets an empty array.
		entity.setUniqueConstraint(primaryKeys.toArray(new String[primaryKeys.size()]));
		return entity;
	}

	/**
	 * Builds the whole definition to return one attribute. Returns null when the table is unknown,
	 * and whatever getAttribute gives for an unknown attribute name.
	 */
	@Override
	@Nullable
	public TableDefinition.TableAttributeDefinition getAttributeDefinition(String objectName,String attributeName) {
		synchronized (cacheLock) {
			if(cache.containsKey(objectName)){
				return getDataObjectDefinitionUnsynchronized(objectName).getAttribute(attributeName);
			}
			else{
				return null;
			}
		}
	}

	/**
	 * Builds every definition while holding cacheLock and returns an Iterable over that snapshot,
	 * so a later reload doesn't change what callers iterate over. Entities come in HashMap key
	 * order, which is unspecified.
	 */
	@Override
	public Iterable<EntityDefinition> all() {
		synchronized (cacheLock) {	
			final ArrayList<EntityDefinition> entities = new ArrayList<>(cache.entrySet().size());
			for(String entityName : cache.keySet()){
				entities.add(getDataObjectDefinitionUnsynchronized(entityName));
			}
			return new Iterable<EntityDefinition>() {	
				@Override
				public Iterator<EntityDefinition> iterator() {
					return entities.iterator();
				}
			};
		}
	}
}
