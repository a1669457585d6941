/*
 * Checks that releasing a generated InjectedIntoBean_ sets its injected bean field to null.
 */
package com.velteno.liboffers.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.velteno.liboffers.test.InjectedIntoBean;
import com.velteno.liboffers.test.InjectedIntoBean_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnnotationUtilsTest {

    @Test
    public void releaseNullsTheInjectedBeans() {
        InjectedIntoBean bean = InjectedIntoBean_.getInstance_(RuntimeEnvironment.getApplication());
        // Proves the injection happened first, so the null check below cannot pass trivially.
        assertNotNull(bean.injectedBean);

        // The bean itself is passed here, whereas TelemetryTest passes null with only the class.
        AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(bean, InjectedIntoBean_.class);

        assertNull(bean.injectedBean);
    }
}
