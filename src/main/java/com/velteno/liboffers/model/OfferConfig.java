/*
 * Holds the configuration metadata that comes with the offers, mapped from JSON with unknown
 * properties ignored. Most fields are boxed values exposed unchanged through getters and setters,
 * so any of them may be null. Two fields are decoded on request. The telemetryStreams string is
 * checked for single-letter flags. The rotationAlgorithm string is matched against the four
 * RotationAlgorithm names. defaultExpiryDate gives the current time plus a fixed thirty-minute
 * span.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * This is class is used to store the metadata received
 * from Crystal web service.
 * 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferConfig implements Serializable {

    /**
     * Kept fixed so that instances serialized earlier still deserialize; changing it makes reading
     * them fail with InvalidClassException.
     */
    private static final long serialVersionUID = -4659459355130365769L;

    /**
     * UNKNOWN is what getDecodedRotationAlgorithm returns for a null or unrecognised
     * rotationAlgorithm string.
     */
    public enum RotationAlgorithm {
        UNKNOWN,
        ORDERED_LIST,
        ROUND_ROBIN,
        COMPLETELY_RANDOM,
        WEIGHTED_RANDOM
    }

    /**
     * 30 * 60 * 1000 = 1,800,000 ms. It is static but not final, so reassigning it changes every
     * later defaultExpiryDate result.
     */
    public static Long DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS = 30 * 60 * 1000l; // 30m

	// Game name.
	private 		String			gameName;

	// Whether to enforce the offer order.
	private			Boolean			enforceOrder;

	// Number of offers for auto-release.
	private			Integer			numberOfOffersAutoReleased;

	// Number of offers upon tapping corner.
	private			Integer			numberOfOffersCornerTap;

	// Number of rotating offers.
	private			Integer			numberOfOffers;

	// Country code.
	private 		String			countryCode;

	// Telemetry stream flags, one character per enabled stream type.
	private 		String			telemetryStreams;

	// Telemetry throttle.
	private 		Integer			telemetryThrottle;

	// Do grey background.
	private 		Boolean			greyBackground;

	// Grey background state after release.
	private 		Boolean			enableGreyBackgroundAfterAutoRelease;

	// Latest version
	private			String			latestVersion;

	// If offers are to be released automatically, how long to wait before releasing the first one
	private			Integer			firstOfferWait;

	// Google account.
	private			String			googleAccount;

	// flag to disable embedded webview for appstore
	private			Boolean			disableEmbeddedAppStore;

	// bubble size adjustment
	private			Double			bubbleSizeAdjust;

	// corner position adjustment
	private			Double			cornerPositionAdjust;

	// offer rotation algorithm type
	private			String 			rotationAlgorithm;

	// web app version
	private			String			webAppVersion;

	@Override
	public String toString() {
		// telemetryThrottle is not included in this text.
		final StringBuilder sb = new StringBuilder("OfferConfig{");
		sb.append("gameName='").append(gameName).append('\'');
		sb.append(", enforceOrder=").append(enforceOrder);
		sb.append(", numberOfOffersAutoReleased=").append(numberOfOffersAutoReleased);
		sb.append(", numberOfOffersCornerTap=").append(numberOfOffersCornerTap);
		sb.append(", numberOfOffers=").append(numberOfOffers);
		sb.append(", countryCode='").append(countryCode).append('\'');
		sb.append(", telemetryStreams='").append(telemetryStreams).append('\'');
		sb.append(", greyBackground=").append(greyBackground);
		sb.append(", enableGreyBackgroundAfterAutoRelease=").append(enableGreyBackgroundAfterAutoRelease);
		sb.append(", latestVersion='").append(latestVersion).append('\'');
		sb.append(", firstOfferWait=").append(firstOfferWait);
		sb.append(", googleAccount='").append(googleAccount).append('\'');
		sb.append(", disableEmbeddedAppStore=").append(disableEmbeddedAppStore);
		sb.append(", bubbleSizeAdjust=").append(bubbleSizeAdjust);
		sb.append(", cornerPositionAdjust=").append(cornerPositionAdjust);
		sb.append(", rotationAlgorithm='").append(rotationAlgorithm).append('\'');
		sb.append(", webAppVersion='").append(webAppVersion).append('\'');
		sb.append('}');
		return sb.toString();
	}

    public Date defaultExpiryDate() {

        // The clock is read on every call; a call at time t gives t + 1,800,000 ms.
        Date date = new Date();
        // Next scheduled update date
        date.setTime(date.getTime() + DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS);
        return date;
    }

	/**
	 * A plain substring test on the flag string, so order and repeats do not matter, and a null
	 * string means every stream is off. For example, "ve" enables events and page views but not
	 * conversion.
	 */
	private boolean trueIfContains(String cs) {
		if (telemetryStreams != null) {
			return telemetryStreams.contains(cs);
		}
		return false;
	}
	/**
	 * The letter "e" enables this stream.
	 */
	public boolean telemetryStreamsGoogleEventsEnabled() {
		return trueIfContains("e");
	}
	/**
	 * The letter "v" enables this stream.
	 */
	public boolean telemetryStreamsGooglePageViewsEnabled() {
		return trueIfContains("v");
	}
	/**
	 * The letter "o" enables this stream.
	 */
	public boolean telemetryStreamsConversionEnabled() {
		return trueIfContains("o");
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	/**
	 * Like the other boxed getters here, this returns null when the JSON omitted the field;
	 * unboxing it without a check throws NullPointerException.
	 */
	public Boolean getEnforceOrder() {
		return enforceOrder;
	}

	public void setEnforceOrder(Boolean enforceOrder) {
		this.enforceOrder = enforceOrder;
	}

	public Integer getNumberOfOffersAutoReleased() {
		return numberOfOffersAutoReleased;
	}

	public void setNumberOfOffersAutoReleased(Integer numberOfOffersAutoReleased) {
		this.numberOfOffersAutoReleased = numberOfOffersAutoReleased;
	}

	public Integer getNumberOfOffersCornerTap() {
		return numberOfOffersCornerTap;
	}

	public void setNumberOfOffersCornerTap(Integer numberOfOffersCornerTap) {
		this.numberOfOffersCornerTap = numberOfOffersCornerTap;
	}

	public Integer getNumberOfOffers() {
		return numberOfOffers;
	}

	public void setNumberOfOffers(Integer numberOfOffers) {
		this.numberOfOffers = numberOfOffers;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getTelemetryStreams() {
		return telemetryStreams;
	}

	/**
	 * The flag checks read this field on every call, so a new value affects the next check at
	 * once.
	 */
	public void setTelemetryStreams(String telemetryStreams) {
		this.telemetryStreams = telemetryStreams;
	}

	public Integer getTelemetryThrottle() {
		return telemetryThrottle;
	}

	public void setTelemetryThrottle(Integer telemetryThrottle) {
		this.telemetryThrottle = telemetryThrottle;
	}

	public Boolean getGreyBackground() {
		return greyBackground;
	}

	public void setGreyBackground(Boolean greyBackground) {
		this.greyBackground = greyBackground;
	}

	public Boolean getEnableGreyBackgroundAfterAutoRelease() {
		return enableGreyBackgroundAfterAutoRelease;
	}

	public void setEnableGreyBackgroundAfterAutoRelease(
			Boolean enableGreyBackgroundAfterAutoRelease) {
		this.enableGreyBackgroundAfterAutoRelease = enableGreyBackgroundAfterAutoRelease;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	public Integer getFirstOfferWait() {
		return firstOfferWait;
	}

	public void setFirstOfferWait(Integer firstOfferWait) {
		this.firstOfferWait = firstOfferWait;
	}

	public String getGoogleAccount() {
		return googleAccount;
	}

	public void setGoogleAccount(String googleAccount) {
		this.googleAccount = googleAccount;
	}

    /**
     * The flag to disable the embedded web view usage.
     *
     * @return Boolean value
     */
	public Boolean getDisableEmbeddedAppStore() {
		return disableEmbeddedAppStore;
	}

	/**
	 * set current disable embedded web view flag
	 * @param disableEmbeddedAppStore Boolean flag to disable webview
	 */
	public void setDisableEmbeddedAppStore(Boolean disableEmbeddedAppStore) {
		this.disableEmbeddedAppStore = disableEmbeddedAppStore;
	}

	public Double getBubbleSizeAdjust() {
		return bubbleSizeAdjust;
	}

	public void setBubbleSizeAdjust(Double bubbleSizeAdjust) {
		this.bubbleSizeAdjust = bubbleSizeAdjust;
	}

	public Double getCornerPositionAdjust() {
		return cornerPositionAdjust;
	}

	public void setCornerPositionAdjust(Double cornerPositionAdjust) {
		this.cornerPositionAdjust = cornerPositionAdjust;
	}

	public String getRotationAlgorithm() {
		// Returns the raw wire string; getDecodedRotationAlgorithm gives the enum value.
		return rotationAlgorithm;
	}

	public void setRotationAlgorithm(String rotationAlgorithm) {
		this.rotationAlgorithm = rotationAlgorithm;
	}

	/**
	 * Get decoded rotation algorithm type
	 * @return RotationAlgorithm value, UNKNOWN if not set or not recognised
	 */
	public RotationAlgorithm getDecodedRotationAlgorithm() {
		// A null string gives UNKNOWN here rather than throwing.
		if (rotationAlgorithm != null) {
			// Matching is exact and case-sensitive, so "round_robin" or "ROUND_ROBIN " decode to
			// UNKNOWN.
			if (rotationAlgorithm.equals("ORDERED_LIST")) {
				return RotationAlgorithm.ORDERED_LIST;
			} else if (rotationAlgorithm.equals("ROUND_ROBIN")) {
				return RotationAlgorithm.ROUND_ROBIN;
			} else if (rotationAlgorithm.equals("COMPLETELY_RANDOM")) {
				return RotationAlgorithm.COMPLETELY_RANDOM;
			} else if (rotationAlgorithm.equals("WEIGHTED_RANDOM")) {
				return RotationAlgorithm.WEIGHTED_RANDOM;
			}
			// A non-null string that matches none of the four names also gives UNKNOWN.
			return RotationAlgorithm.UNKNOWN;
		} else {
			return RotationAlgorithm.UNKNOWN;
		}

	}

    public String getWebAppVersion() {
        return webAppVersion;
    }

    /**
     * Stored as given; nothing in this class parses or compares it.
     */
    public void setWebAppVersion(String webAppVersion) {
        this.webAppVersion = webAppVersion;
    }
}
