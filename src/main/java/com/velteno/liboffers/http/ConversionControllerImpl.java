/*
 * Sends conversion start and store events to a fixed tracking server through a REST service. Each
 * outcome is turned into the success flag, result and reason of a callback container. Each post
 * validates its arguments, builds a fresh service client and makes a single call on the calling
 * thread. Any Throwable from the call is caught, so only argument errors escape as exceptions. A
 * start event answered with HTTP 404 counts as success with no result.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.http.REST.Restlet.ConversionRestletServiceController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.googlecode.androidannotations.annotations.EBean;

import org.restlet.resource.ResourceException;

@EBean
public class ConversionControllerImpl
    implements ConversionController {

    /**
     * Replaced by lazyInit on every post, so no client state carries over from one call to the
     * next.
     */
    private ConversionRESTService conversionRESTServiceController;

    private void lazyInit() {
        conversionRESTServiceController = new ConversionRestletServiceController();
        conversionRESTServiceController.initialiseWithURL("http://conversion-tracker.example:8080/ConversionTracker/");
    }

    @Override
    public void postStartEvent(CallbackContainer<ConversionResponse> callbackContainer, String trackingId, String targetBundleId) {
        if (callbackContainer == null) {
            throw new IllegalArgumentException("No callbackContainer");
        } else if (trackingId == null || trackingId.isEmpty()) {
            throw new IllegalArgumentException("No trackingId");
        } else if (targetBundleId == null || targetBundleId.isEmpty()) {
            throw new IllegalArgumentException("No target bundle ID");
        }

        lazyInit();

        ConversionResponse conversionResponse = null;
        // Stays 0 unless the failure is a ResourceException carrying an HTTP status.
        int status = 0;
        try {
            conversionResponse = conversionRESTServiceController.startEvent(trackingId, targetBundleId);
        } catch (Throwable t) {
            if (t instanceof ResourceException) {
                ResourceException resourceException = (ResourceException)t;
                status = resourceException.getStatus().getCode();
            }
            // The reason is set before the outcome is decided; a 404 clears it again below.
            callbackContainer.setReason(t.getLocalizedMessage());
        }

        // A 404 counts as success with no result and no reason. When the service returns null
        // without throwing, the reason keeps whatever value the container already held.
        if (status == 404) {
            callbackContainer.setSuccess(true);
            callbackContainer.setReason(null);
            callbackContainer.setResult(null);
        } else if (conversionResponse == null) {
            callbackContainer.setSuccess(false);
            callbackContainer.setResult(null);
        } else {
            callbackContainer.setSuccess(true);
            callbackContainer.setResult(conversionResponse);
            callbackContainer.setReason(null);
        }
    }

    @Override
    public void postStoreEvent(CallbackContainer<String> callbackContainer, String trackingId, String sourceBundleId, String targetBundleId) {
        if (callbackContainer == null) {
            throw new IllegalArgumentException("No callbackContainer");
        } else if (trackingId == null || trackingId.isEmpty()) {
            throw new IllegalArgumentException("No trackingId");
        } else if (targetBundleId == null || targetBundleId.isEmpty()) {
            throw new IllegalArgumentException("No target bundle ID");
        } else if (sourceBundleId == null || sourceBundleId.isEmpty()) {
            throw new IllegalArgumentException("No source bundle ID");
        }

        lazyInit();

        String response = null;
        try {
            response = conversionRESTServiceController.storeEvent(trackingId, sourceBundleId, targetBundleId);
        } catch (Throwable t) {
            callbackContainer.setReason(t.getLocalizedMessage());
        }

        // Any non-null string counts as success; unlike start events, no HTTP status is inspected.
        if (response == null) {
            callbackContainer.setSuccess(false);
            callbackContainer.setResult(null);
        } else {
            callbackContainer.setSuccess(true);
            callbackContainer.setResult(response);
            callbackContainer.setReason(null);
        }
    }

}
