/*
 * Holds configuration for generic aspects; its constructor is private, so no code outside the
 * class can create an instance.
 */
package com.draterio.jsf.record;

import java.util.Map;

/**
 * Configuration holder for generic aspects.
 */
public final class FndGenericAspectConfig {

	private final static boolean DEBUG = true;
	private static FndGenericAspectConfig config;
	public static final String configFileName = "ifs-generic-aspect-config.xml";
	private Map<?, ?> pkg_map;

	private FndGenericAspectConfig() {
	}
}
