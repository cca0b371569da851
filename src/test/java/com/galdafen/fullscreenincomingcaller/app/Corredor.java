/*
 * Runs tests as Robolectric's default runner does, changing only each test method's class-loader
 * configuration.
 */
package com.galdafen.fullscreenincomingcaller.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner whose host loads the ITelephony of stubs/ (with endCall) instead of SDK 35's.
 */
public class Corredor extends RobolectricTestRunner {

    public Corredor(Class<?> clase) throws InitializationError {
        super(clase);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // doNotAcquireClass keeps ITelephony out of Robolectric's instrumenting loader, so the
        // sandbox uses the host's copy of that interface.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.android.internal.telephony.ITelephony")
                .build();
    }
}
