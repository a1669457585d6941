package com.velteno.liboffers.test;

import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;

/**
 * This class is an entity which requires injection. It is employed to ensure that the injected objects are
 * de-allocated after use.
 */
@EBean
public class InjectedIntoBean {
    /**
     * this instance of InjectedBean should be nulled out and garbage collected when this object is de-allocated.
     */
    @Bean
    public InjectedBean injectedBean;
}
