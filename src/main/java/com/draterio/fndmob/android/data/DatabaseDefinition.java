/*
 * Keeps a process-wide registry that maps data object names to definition classes. It holds a
 * fixed set of system objects plus app objects registered at runtime, and falls back to a dynamic
 * entity cache for anything else. Every lookup creates a fresh definition instance by reflection,
 * and the index from name to class is rebuilt on each registration. It also builds SQL create
 * statements, splitting tables from views and system from app objects. Same-named app objects
 * replace system ones in the index and in system statements, and are left out of app statements,
 * so each name is created once.
 */
package com.draterio.fndmob.android.data;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.data.schema.AppEnumerationValues;
import com.draterio.fndmob.android.data.schema.ClientKeysMap;
import com.draterio.fndmob.android.data.schema.ClientProfileValue;
import com.draterio.fndmob.android.data.schema.EntityAttributeMeta;
import com.draterio.fndmob.android.data.schema.MmCounterAndId;
import com.draterio.fndmob.android.data.schema.MmCurrentKeys;
import com.draterio.fndmob.android.data.schema.MmFilterHistory;
import com.draterio.fndmob.android.data.schema.MmKeys;
import com.draterio.fndmob.android.data.schema.MmMessageIn;
import com.draterio.fndmob.android.data.schema.MmMessageOut;
import com.draterio.fndmob.android.data.schema.MmMessageReceipt;
import com.draterio.fndmob.android.data.schema.MmMobileLog;
import com.draterio.fndmob.android.data.schema.MobileApplicationParam;
import com.draterio.fndmob.android.data.schema.MobileClientSecurity;
import com.draterio.fndmob.android.data.schema.MobileDocClass;
import com.draterio.fndmob.android.data.schema.MobileDocumentRevision;
import com.draterio.fndmob.android.data.schema.MobileEntityDependency;
import com.draterio.fndmob.android.data.schema.MobileUserInfo;
import com.dorravo.architecture.database.MobileApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lookup methods here return the definition types of both the registered classes and the dynamic
 * entity cache, cast to the common AttributeDefinition form.
 */
public final class DatabaseDefinition implements DataObjectDefinitionContainer<AttributeDefinition, DataObjectDefinition<AttributeDefinition>> {
    
    private static final String TAG = DatabaseDefinition.class.getSimpleName();
    /**
     * Created eagerly, and its constructor indexes the system objects, so getInstance always
     * returns a registry that already knows them.
     */
    private static final DatabaseDefinition instance = new DatabaseDefinition();

    /**
     * Registered app classes in registration order. Repeats are kept here, but the name-keyed
     * index and statement maps collapse them to one entry per name.
     */
    private final List<Class<? extends DataObjectDefinition<?>>> appObjects = new ArrayList<>();
    /**
     * Maps each definition's name to its class. App classes are put after system classes, so an
     * app class whose definition has the same name replaces the system entry.
     */
    private final HashMap<String, Class<? extends DataObjectDefinition<AttributeDefinition>>> dataObjectIndex = new HashMap<>();
    /**
     * Guards every read and rebuild of dataObjectIndex.
     */
    private final Object dataObjectIndexLock = new Object();
    
    /**
     * The order here sets the order of the system create statements, because getSystemObjects
     * keeps insertion order.
     */
    private final Class<? extends DataObjectDefinition<?>>[] systemObjects = new Class[] {
            MmMobileLog               .class,
            MmKeys                    .class,
            MmCurrentKeys             .class,
            MmMessageIn               .class,
            MmMessageOut              .class,
            MmMessageReceipt          .class,
            MmCounterAndId            .class,
            MmFilterHistory           .class,
            MobileUserInfo            .class,
            EntityAttributeMeta       .class,
            MobileEntityDependency    .class,
            ClientKeysMap             .class,
            ClientProfileValue        .class,
            AppEnumerationValues      .class,
            MobileClientSecurity      .class,
            MobileApplicationParam    .class,
            MobileDocumentRevision    .class,
            MobileDocClass            .class

            // add system objects here, all objects that should be added to the database
        };
    
    /**
     * Consulted after the static index, for entities defined at runtime rather than by a class.
     */
    private DataObjectDefinitionContainer<TableDefinition.TableAttributeDefinition, EntityDefinition> dynamicEntityDefinitionContainer = DynamicEntityDefinitionCache.getInstance();

    private DatabaseDefinition() {
        updateIndex();
    }
    
    public static DatabaseDefinition getInstance() {
        return instance;
    }
    
    /**
     * Each registration re-instantiates every system and app class to rebuild the index. The new
     * class becomes visible to lookups only after this returns.
     */
    public <T extends DataObjectDefinition<?>> void registerDataObject(Class<T> clazz) {
        appObjects.add(clazz);
        updateIndex();
    }
    
    @Override
    @Nullable
    public DataObjectDefinition<AttributeDefinition> getDataObjectDefinition(String objectName){
        // Starts from the indexed class. An instantiation failure is logged and treated as not
        // found, so the dynamic definition can still be used.
        DataObjectDefinition<?> doObj = null;
        synchronized (dataObjectIndexLock) {
            if (dataObjectIndex.containsKey(objectName)) {
                try {
                    doObj = dataObjectIndex.get(objectName).newInstance();
                } catch (InstantiationException e) {
                    Log.e(TAG, "getObjectDefinition(): " + e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "getObjectDefinition(): " + e.getMessage(), e);
                }
            }
        }
        // When both sources know the name, the one with more public attributes wins and a tie
        // keeps the static one. For example, 4 static against 6 dynamic returns the dynamic
        // definition. The result is null only if neither source knows the name.
        DataObjectDefinition<?> doObjDynamic = dynamicEntityDefinitionContainer.getDataObjectDefinition(objectName);
        if (doObjDynamic != null && doObj != null) {
            // take the definition with the biggest number of attributes if it's an artificially merged one
            if (doObjDynamic.getPublicAttributes().size() > doObj.getPublicAttributes().size()) {
                doObj = doObjDynamic;
            }
        } else if (doObj == null) {
            doObj = doObjDynamic;
        }
        return (DataObjectDefinition<AttributeDefinition>) doObj;
    }

    @Override
    @Nullable
    public AttributeDefinition getAttributeDefinition(String objectName, String attributeName){
        // A name in the static index returns that definition's attribute directly, even when it is
        // null. The dynamic cache is only tried when the name is absent or instantiation throws,
        // so there is no attribute-count comparison as in getDataObjectDefinition.
        synchronized (dataObjectIndexLock) {
            if (dataObjectIndex.containsKey(objectName)) {
                try {
                    DataObjectDefinition<?> doObj = dataObjectIndex.get(objectName).newInstance();
                    return doObj.getAttribute(attributeName);
                } catch (InstantiationException e) {
                    Log.e(TAG, "getAttributeDefinition(): " + e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "getObjectDefinition(): " + e.getMessage(), e);
                }
            }
        }
       return dynamicEntityDefinitionContainer.getAttributeDefinition(objectName, attributeName);
    }
    
    @Override
    public Iterable<DataObjectDefinition<AttributeDefinition>> all() {
        // Collects static definitions first and dynamic ones after, so a name known to both
        // appears twice. The returned Iterable walks this one snapshot list on every iteration.
        final ArrayList<DataObjectDefinition<AttributeDefinition>> doObjs = new ArrayList<>();
        synchronized (dataObjectIndexLock) {
            for (Class<? extends DataObjectDefinition<AttributeDefinition>> clazz : dataObjectIndex.values()) {
                try {
                    DataObjectDefinition<?> doObj = clazz.newInstance();
                    doObjs.add((DataObjectDefinition<AttributeDefinition>) doObj);
                } catch (InstantiationException e) {
                    Log.e(TAG, "all(): " + e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "all(): " + e.getMessage(), e);
                }
            }
        }
        for (DataObjectDefinition<?> doObj : dynamicEntityDefinitionContainer.all()) {
            doObjs.add((DataObjectDefinition<AttributeDefinition>) doObj);
        }
        return new Iterable<DataObjectDefinition<AttributeDefinition>>() {
            @Override
            public Iterator<DataObjectDefinition<AttributeDefinition>> iterator() {
                return doObjs.iterator();
            }
        };
    }

    /**
     * Keeps only table definitions, in system array order, with any same-named app override
     * already in place.
     */
    public List<String> getCreateSystemTableStatements(){
        List<DataObjectDefinition<?>> systemObjectList = getSystemObjects();
        List<String> statements = new ArrayList<>();
        for (DataObjectDefinition<?> doObj : systemObjectList) {
            if (doObj instanceof TableDefinition) {
                statements.addAll(getCreateDataObjectStatements(doObj));
            }
        }
        return statements;
    }
    
    /**
     * Dynamic entities come first, each except the one named mobile_user_info. Registered app
     * tables follow, after app objects sharing a system name are removed.
     */
    public List<String> getCreateAppTableStatements(){
        List<DataObjectDefinition<?>> appObjectList = getAppObjects();
        List<String> statements = new ArrayList<>();
        for (EntityDefinition entityDefinition : dynamicEntityDefinitionContainer.all()) {
            if (!"mobile_user_info".equals(entityDefinition.name)) {
                statements.addAll(SchemaUtil.createSchema(entityDefinition));
            }
        }
        for (DataObjectDefinition<?> doObj : appObjectList) {
            if (doObj instanceof TableDefinition) {
                statements.addAll(getCreateDataObjectStatements(doObj));
            }
        }
        return statements;
    }

    /**
     * Same filtering as the system tables, but keeping only view definitions.
     */
    public List<String> getCreateSystemViewStatements(){
        List<DataObjectDefinition<?>> systemObjectList = getSystemObjects();
        List<String> statements = new ArrayList<>();
        for (DataObjectDefinition<?> doObj : systemObjectList) {
            if (doObj instanceof ViewDefinition) {
                statements.addAll(getCreateDataObjectStatements(doObj));
            }
        }
        return statements;
    }
    
    /**
     * Registered app views come first. Then the raw statements from the business_views string
     * array resource are appended, but only while an application context is available.
     */
    public List<String> getCreateAppViewStatements(){
        List<DataObjectDefinition<?>> appObjectList = getAppObjects();
        List<String> statements = new ArrayList<>();
        for (DataObjectDefinition<?> doObj : appObjectList) {
            if (doObj instanceof ViewDefinition) {
                statements.addAll(getCreateDataObjectStatements(doObj));
            }
        }
        Context context = MobileApplication.getAppContext();
        if (context != null) {
            statements.addAll(Arrays.asList(context.getResources().getStringArray(R.array.business_views)));
        }
        return statements;
    }
    
    /**
     * LinkedHashMap keeps system array order. A later put on an existing name replaces the value
     * but keeps its position, so an app override is created where the system object would have
     * been.
     */
    private List<DataObjectDefinition<?>> getSystemObjects() {
        LinkedHashMap<String, DataObjectDefinition<?>> objectMap = new LinkedHashMap<>();
        for (Class<? extends DataObjectDefinition<?>> clazz : systemObjects) {
            try {
                DataObjectDefinition<?> doObj = clazz.newInstance();
                objectMap.put(doObj.name, doObj);
            } catch (InstantiationException e) {
                Log.e(TAG, "getSystemObjects(): " + e.getMessage(), e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "getSystemObjects(): " + e.getMessage(), e);
            }
        }
        // Only app objects that share a name with a system object are used here; all other app
        // objects belong to getAppObjects.
        for (Class<? extends DataObjectDefinition<?>> clazz : appObjects) {
            try {
                DataObjectDefinition<?> doObj = clazz.newInstance();
                // Override system objects with app objects if one exists.
                // Do not add app objects that are not system objects.
                if (objectMap.containsKey(doObj.name)) {
                    objectMap.put(doObj.name, doObj);
                }
            } catch (InstantiationException e) {
                Log.e(TAG, "getSystemObjects(): " + e.getMessage(), e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "getSystemObjects(): " + e.getMessage(), e);
            }
        }
        return new ArrayList<>(objectMap.values());
    }

    /**
     * The complement of getSystemObjects: app objects whose name matches no system object. For
     * repeated registrations of one name, the first position is kept and the last instance wins.
     */
    private List<DataObjectDefinition<?>> getAppObjects() {
        HashMap<String, DataObjectDefinition> systemObjectMap = new HashMap<>();
        LinkedHashMap<String, DataObjectDefinition<?>> appObjectMap = new LinkedHashMap<>();
        for (Class<? extends DataObjectDefinition<?>> clazz : systemObjects) {
            try {
                DataObjectDefinition<?> doObj = clazz.newInstance();
                systemObjectMap.put(doObj.name, doObj);
            } catch (InstantiationException e) {
                Log.e(TAG, "getAppObjects(): " + e.getMessage(), e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "getAppObjects(): " + e.getMessage(), e);
            }
        }
        for (Class<? extends DataObjectDefinition<?>> clazz : appObjects) {
            try {
                DataObjectDefinition<?> doObj = clazz.newInstance();
                // Skip app objects whose name matches an existing system object
                if (!systemObjectMap.containsKey(doObj.name)) { 
                    appObjectMap.put(doObj.name, doObj);
                }
            } catch (InstantiationException e) {
                Log.e(TAG, "getAppObjects(): " + e.getMessage(), e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "getAppObjects(): " + e.getMessage(), e);
            }
        }
        return new ArrayList<>(appObjectMap.values());
    }
    
    /**
     * Checked in this order and the first match wins; a definition of any other kind yields no
     * statements.
     */
    private List<String> getCreateDataObjectStatements(DataObjectDefinition<?> doObj){
        return doObj instanceof EntityDefinition ? SchemaUtil.createSchema((EntityDefinition)doObj) :
            doObj instanceof TableDefinition ? SchemaUtil.createSchema((TableDefinition)doObj) :
                doObj instanceof ViewDefinition ? SchemaUtil.createSchema((ViewDefinition)doObj) :
                    new ArrayList<String>();
    }
    
    /**
     * Entries are only added or overwritten, never removed. Because system classes are put before
     * app classes, an app class always wins a name clash. A class that fails to instantiate is
     * logged and left out of the index.
     */
    private void updateIndex() {
        synchronized (dataObjectIndexLock) {
            for (Class<? extends DataObjectDefinition<?>> clazz : systemObjects) {
                try {
                    DataObjectDefinition<?> doObj = clazz.newInstance();
                    dataObjectIndex.put(doObj.name, (Class<? extends DataObjectDefinition<AttributeDefinition>>)clazz);
                } catch (InstantiationException e) {
                    Log.e(TAG, "updateIndex(): " + e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "updateIndex(): " + e.getMessage(), e);
                }
            }
            for (Class<? extends DataObjectDefinition<?>> clazz : appObjects) {
                try {
                    DataObjectDefinition<?> doObj = clazz.newInstance();
                    dataObjectIndex.put(doObj.name, (Class<? extends DataObjectDefinition<AttributeDefinition>>)clazz);
                } catch (InstantiationException e) {
                    Log.e(TAG, "updateIndex(): " + e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "updateIndex(): " + e.getMessage(), e);
                }
            }
        }
    }
    
}
