package com.draterio.crm.device;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in an app process of its own, as a device starts the app anew: Robolectric keeps
 * a class loader, and with it the app's static state, for every test of the same configuration,
 * so each test gets a configuration of its own.
 */
public class AppProcessRunner extends RobolectricTestRunner {

	public AppProcessRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName()).build();
	}
}
