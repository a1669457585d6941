/*
 * Holds one offer as read from the offer service's JSON, with unknown JSON properties ignored,
 * plus optional image bytes that decide whether the offer can be shown. The free-text type field
 * is turned into an OfferType by exact, case-sensitive comparison with fixed wire strings. The
 * image bytes are decoded into a Bitmap only when asked for. defaultExpiryDate gives the current
 * time plus a fixed four-hour span.
 */
package com.velteno.liboffers.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * POJO offer class.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Offer implements Serializable {

    /**
     * Kept fixed so that instances serialized earlier can still be read back; changing it makes
     * reading them fail with InvalidClassException.
     */
    private static final long serialVersionUID = -3656838681570812185L;

    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms; the long suffix on 1000 makes the product a long before
     * boxing. The field is static but not final, so reassigning it changes every later
     * defaultExpiryDate result.
     */
    public static Long DEFAULT_OFFERS_CACHE_EXPIRATION_TIME_MILLIS = 4 * 60 * 60 * 1000l; // 4h

    /*************************************************************************************/

    public enum OfferType {
        /**
         * getOfferType returns this when the type string is non-empty but matches none of the wire
         * strings below.
         */
        OFFER_TYPE_UNKNOWN,
        OFFER_TYPE_HREF,
        OFFER_TYPE_INTERSTITIAL,
        OFFER_TYPE_GOOGLEPLAY,
        OFFER_TYPE_AMAZON,
        OFFER_TYPE_SAMSUNG,
    };

    /**
     * Wire values of the type field, compared with equals, so "GooglePlay" or " weblink" both map
     * to OFFER_TYPE_UNKNOWN.
     */
    private static final String OFFER_TYPE_HREF          = "weblink";
    private static final String OFFER_TYPE_INTERSTITIAL  = "interstitial";
    private static final String OFFER_TYPE_GOOGLEPLAY    = "googleplay";
    private static final String OFFER_TYPE_AMAZON        = "amazon";
    private static final String OFFER_TYPE_SAMSUNG       = "samsung";

    private   String    name;           // name of offer
    private   Long      id;             // offer id
    private   String    targetBundleId; // the target bundle id of the destination app store
    private   String    href;           // the http link
    private   String    imageName;      // the name of the image
    private   String    image;          // the image url to the offer
    private   String    type;           // The offer type: i.e. weblink, amazon, google play etc
    private   String    htmlPackage;    // The html package string identifier
    /**
     * Boxed, so it stays null when the JSON omits it; unboxing it without a null check throws
     * NullPointerException.
     */
    private   Boolean   embeddedWebView;// Whether to start the download with an embedded webview
    private byte[]      bitmapData;     // The bitmap data associated with the offer
    private Double      weightedPriority; // The weighted priority of the offer

    /*************************************************************************************/

    /**
     * Constructor.
     */
    public Offer () {
        // Jackson needs this public no-argument constructor to create the object before it calls
        // the setters.
        ;
    }

    @Override
    public String toString() {
        // bitmapData is left out, so the logged text does not grow with the image size.
        final StringBuilder sb = new StringBuilder("Offer{");
        sb.append("name='").append(name).append('\'');
        sb.append(", id=").append(id);
        sb.append(", targetBundleId='").append(targetBundleId).append('\'');
        sb.append(", href='").append(href).append('\'');
        sb.append(", imageName='").append(imageName).append('\'');
        sb.append(", image='").append(image).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", htmlPackage='").append(htmlPackage).append('\'');
        sb.append(", embeddedWebView=").append(embeddedWebView);
        sb.append(", weightedPriority=").append(weightedPriority);
        sb.append('}');
        return sb.toString();
    }

    public Date defaultExpiryDate() {

        // The clock is read on every call; a call at time t gives t + 14,400,000 ms.
        Date date = new Date();
        // Next scheduled update date
        date.setTime(date.getTime() + DEFAULT_OFFERS_CACHE_EXPIRATION_TIME_MILLIS);
        return date;
    }


    /**
     * A missing or empty type throws instead of giving OFFER_TYPE_UNKNOWN, so callers must handle
     * IllegalStateException when the field may be absent.
     */
    public OfferType getOfferType() {
        if (type == null || type.isEmpty()) {
            throw new IllegalStateException("No offer type set");
        }
        // Starting from unknown lets a string that fails every comparison below fall through to
        // this value.
        OfferType ot = OfferType.OFFER_TYPE_UNKNOWN;

        if (type.equals(OFFER_TYPE_HREF)) {
            ot = OfferType.OFFER_TYPE_HREF;
        } else if (type.equals(OFFER_TYPE_INTERSTITIAL)) {
            ot = OfferType.OFFER_TYPE_INTERSTITIAL;
        } else if (type.equals(OFFER_TYPE_GOOGLEPLAY)) {
            ot = OfferType.OFFER_TYPE_GOOGLEPLAY;
        } else if (type.equals(OFFER_TYPE_AMAZON)) {
            ot = OfferType.OFFER_TYPE_AMAZON;
        } else if (type.equals(OFFER_TYPE_SAMSUNG)) {
            ot = OfferType.OFFER_TYPE_SAMSUNG;
        }

        return ot;
    }

    /************ setters and accessors ***************/

    public Long getId() {
        return id;
    }

    public String getTargetBundleId() {
        return targetBundleId;
    }

    public String getHref() {
        return href;
    }

    public String getImage() {
        return image;
    }

    public String getType() {
        return type;
    }

    public String getHtmlPackage() {
        return htmlPackage;
    }

    public String getName() {
        return name;
    }

    public String getImageName() {
        return imageName;
    }

    public Boolean getEmbeddedWebView() {
        return embeddedWebView;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTargetBundleId(String targetBundleId) {
        this.targetBundleId = targetBundleId;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setHtmlPackage(String htmlPackage) {
        this.htmlPackage = htmlPackage;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setEmbeddedWebView(Boolean embeddedWebView) {
        this.embeddedWebView = embeddedWebView;
    }

    public byte[] getBitmapData() {
        return bitmapData;
    }

    public void setBitmapData(byte[] bitmapData) {
        this.bitmapData = bitmapData;
    }

    public Double getWeightedPriority() {
        return weightedPriority;
    }

    public void setWeightedPriority(Double weightedPriority) {
        this.weightedPriority = weightedPriority;
    }

    public Bitmap getPurgableBitmap() {
        // Without bytes it returns null and does not call the decoder.
        if (bitmapData == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decode options that let the system reclaim the pixel memory and share the input array.
        options.inPurgeable = true;
        options.inInputShareable = true;

        // A new Bitmap is decoded on each call; decodeByteArray returns null when the bytes are
        // not a decodable image.
        return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
    }
    /**
     * True whenever bitmapData is non-null, even when it is empty or undecodable, so this can be
     * true while getPurgableBitmap returns null.
     */
    public boolean readyToDisplay() {
        boolean ready = false;

        if (bitmapData != null) {
            ready = true;
        }

        return ready;
    }


}
