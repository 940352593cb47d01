package com.draterio.jsf.base;

import com.draterio.jsf.remote.FndRemoteContext;

/**
 * The FndFramework object contains a group of methods which is
 * used to manage the framework and it's resources.
 * <p>
 * A single instance is created when the class is loaded and
 * getFramework() always returns that same instance.
 */
public class FndFramework {
    
    public static final String J2EE = "J2EE";
    public static final String STA  = "STA";
    public static final String BASE = "BASE";
    
    /**
     * Created once during class initialisation; getFramework always returns this instance.
     */
    private static FndFramework framework = loadFramework();

    public String getType() {
        return BASE;
    }
    
    private static FndFramework loadFramework() {
        return new FndFramework();
    }
    
    public static FndFramework getFramework() {
        return framework;
    }
    
    /**
     * Each call returns a new FndRemoteContext, so contexts are never shared between callers.
     */
    public FndContext newContext() {
        return new FndRemoteContext();
    }
    
}
