package com.velteno.liboffers.test;

import com.googlecode.androidannotations.annotations.EBean;

/**
 * This class is a test bean which is injected by InjectedIntoBean in order that the memory management of Android Annotations (and them nulling out injected fields) can be tested.
 */

@EBean
public class InjectedBean {
    /**
     * Just a bunch of text - not important,
     */
    public String message = "This is a test class for IoC memory management tests to ensure that the memory is released correctly when the bean is disposed of.";
}
