package com.velteno.liboffers.utils;

import com.googlecode.androidannotations.annotations.EBean;

/**
 * Package utilities bean; PackageUtils_ is its generated subclass.
 */
@EBean
public class PackageUtils {
}
