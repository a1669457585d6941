package com.velteno.liboffers.utils;

/**
 * Implementations of this interface will be able to immediately and thoroughly close down any running Android Annotations entities to ensure that memory is
 * released as efficiently as possible.
 */
public interface AnnotationsClosedown {
    /**
     * called to ensure that Android Annotations entities are closed down and any references to them nulled out immediately and in inverse dependency order.
     * Where an instance of an Android Annotations bean class X is required by class Y then object Y should be nulled out first and then class X nulled out.
     * This helps to ensure that memory is released efficiently
     */
    void annotationsClosedown();
}
