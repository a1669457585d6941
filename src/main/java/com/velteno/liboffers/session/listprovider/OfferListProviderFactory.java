/*
 * Maps a rotation algorithm to the provider that orders offers: only WEIGHTED_RANDOM gives a
 * weighted random shuffle, and every other case returns the ordered pass-through provider.
 */
package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.OfferConfig;

public class OfferListProviderFactory {

	public static OfferListProvider providerForRotationAlgorithm(OfferConfig.RotationAlgorithm rotationAlgorithm) {
		
		// A null argument throws NullPointerException here, as switching on a null enum does.
		switch(rotationAlgorithm) {
		case UNKNOWN:
			return new OrderedListOfferListProvider();
		case ORDERED_LIST:
			return new OrderedListOfferListProvider();
		case ROUND_ROBIN:
			// not currently supported
			return new OrderedListOfferListProvider();
		case COMPLETELY_RANDOM:
			// not currently supported
			return new OrderedListOfferListProvider();
		case WEIGHTED_RANDOM:
			return new WeightedRandomOfferListProvider();
		}
		
		return new OrderedListOfferListProvider();
	}
}
