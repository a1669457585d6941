package com.velteno.liboffers.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The conversion tracker's answer to a start event.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversionResponse implements Serializable {

	/**
	 * Kept at 1 so serialized instances stay readable while the fields are unchanged; unknown JSON
	 * keys are skipped by the annotation.
	 */
	private static final long serialVersionUID = 1L;

	// The bundle id of the app that referred this install.
	private 		String			sourceId;

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
}
