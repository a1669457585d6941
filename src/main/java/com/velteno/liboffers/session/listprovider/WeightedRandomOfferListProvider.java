package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * List provider/filter which "filters" the offer list given to it by 
 * rearranging the list according to the priority property in the offers list.
 * The priority values make offers relatively more likely to be rearranged either
 * earliler in the list or later. Note: the higher the priority value, the higher
 * the likelihood of that offer CLOSER TO THE FRONT OF THE LIST
 */
public class WeightedRandomOfferListProvider implements OfferListProvider {

	List<Offer> offerList;
	
	static Random random = new Random();
	
	@Override
	public void initWithOffers(List<Offer> offerList) {
		this.offerList = offerList;
	}

	@Override
	public List<Offer> getOffers() {
		// A null or empty input gives a new empty list, which also keeps the weighted draw below
		// from running with nothing to pick.
		if (offerList == null || offerList.isEmpty()) {
			return new ArrayList<Offer>();
		}
		
		int numberOfOffers = offerList.size();
		ArrayList<Offer> sortedOfferList = new ArrayList<Offer>(numberOfOffers);
		
		// This keeps drawing weighted indices until every offer is placed, so an offer with a
		// heavier weight tends to be placed earlier. Later draws mostly hit offers already placed,
		// and those draws are thrown away.
		while (sortedOfferList.size() < numberOfOffers) {
			int randomOfferIndex = randomIndexForOffers(offerList);
			
			// contains() and indexOf() compare with equals. Two equal offers in the source would
			// leave the result short, so this loop would never end. The source list must hold
			// distinct offers.
			if (!sortedOfferList.contains(offerList.get(randomOfferIndex))) {
				sortedOfferList.add(offerList.get(randomOfferIndex));
			}
		}
	
		if (sortedOfferList.size() != offerList.size()) {
			throw new IllegalStateException("Should have equal source and destination offer list length");
		}
		
		return sortedOfferList;
	}
	
	/**
	 * This returns an index drawn with probability roughly proportional to each offer's weight. As
	 * a side effect it raises any stored weightedPriority below 0.05 up to 0.05 on the Offer
	 * itself.
	 */
	int randomIndexForOffers(List<Offer> offers) {
		
		// This scales fractional priorities to integers. A priority of 0.5 gives a weight of 5000,
		// and a null priority counts as 1.0, which gives 10000.
		double KWeightMultiplier = 10000.0;
		
		// A single offer needs no draw. It also avoids nextInt(totalWeight - 1) being called with
		// a bound that could be zero.
		if (offers.size() == 1) {
			return 0;
		}
		
		int[] weights = new int[offers.size()];
		
		for (Offer o : offers) {
			if (o.getWeightedPriority() != null) {
				if (o.getWeightedPriority() < 0.05)
					o.setWeightedPriority(0.05);
				
				// The weight is written through indexOf, so the first of several equal offers gets
				// it and the later slots stay 0.
				weights[offers.indexOf(o)] = (int)(o.getWeightedPriority() * KWeightMultiplier);
			} else weights[offers.indexOf(o)] = (int)KWeightMultiplier;
		}
		
		int totalWeight = 0;
		
		for (int i = 0; i < offers.size(); i++) {
			totalWeight += weights[i];
		}
		
		if (totalWeight <= 0) {
			throw new IllegalStateException("Total weight should always be > 0");
		}
		
		// nextInt throws if its bound is 0 or less, so totalWeight must be at least 2. The draw is
		// in [0, totalWeight - 2]. For example, with weights {10000, 5000} randNum falls in [0,
		// 14998].
		int randNum = random.nextInt(totalWeight - 1);
		
        int i = 0;
        // The loop subtracts weights until randNum goes negative, and the index after that
        // subtraction is the chosen one. With weights {10000, 5000} and randNum 12000, i reaches 2
        // and the decrement below gives 1.
        for (i = 0; i < offers.size(); ++i) {
            if (randNum >= 0) {
                randNum -= weights[i];
            } else {
                break;
            }
        }
        // The loop stops one past the chosen offer, both when it breaks and when it runs out, so
        // step back one.
        i--;
        
        if (i < offers.size() && i >= 0) {
        	return i;
        } else {
        	throw new IllegalStateException("Returned index must be within the bounds of the array [idx" + i + "][randNum" + randNum + "]");
        }
		
	}		
}
