/*
 * Declares the two conversion-tracking posts; each reports its outcome by filling the passed
 * callback container instead of returning a value.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;

public interface ConversionController {

    void postStartEvent(CallbackContainer<ConversionResponse> callbackContainer, String trackingId, String targetBundleId);

    void postStoreEvent(CallbackContainer<String> callbackContainer, String trackingId, String sourceBundleId, String targetBundleId);

}
