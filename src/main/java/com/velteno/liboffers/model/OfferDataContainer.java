/*
 * Jackson binding wrapper that holds one OfferData under the "data" key and ignores unknown JSON
 * properties instead of failing.
 */
package com.velteno.liboffers.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferDataContainer {
	@SuppressWarnings("unused")
	OfferData data;

	public OfferDataContainer() {
	}

	public OfferData getData() {
		return data;
	}

	public void setData(OfferData data) {
		this.data = data;
	}
}
