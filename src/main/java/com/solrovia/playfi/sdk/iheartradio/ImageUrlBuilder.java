/*
 * Builds iHeartRadio image-scaling URLs from a catalog id, an image type and a size. Each enum's
 * string value fills a path segment or the fit bound.
 */
package com.solrovia.playfi.sdk.iheartradio;

/**
 * Class used for building iHeartRadio image urls.
 */
public class ImageUrlBuilder {

    /**
     * Builds an iHeartRadio image URL.
     */
    public static String buildImageUrl(String id, ImageUrlBuilder.ImageType type, ImageUrlBuilder.ImageSize size) {
        String url = "https://iscale.iheart.com/catalog/" + type.getValue() + "/";
        url += id + "/";
        url += "?ops=fit(" + size.getValue() + "," + size.getValue() + ")";
        return url;
    }


    /**
     * An enum of image types.
     */
    public enum ImageType {
        TYPE_ARTIST("artist"),
        TYPE_TRACK("track"),
        TYPE_ALBUM("album"),
        TYPE_FEATURED_STATION ("featured"),
        TYPE_LIVE_STATION("live"),
        TYPE_PODCASTS("show"),
        TYPE_INVALID("");

        private String value;

        ImageType(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    /**
     * An enum of image sizes.
     */
    public enum ImageSize {
        /**
         * These values are pixel counts used for the square fit bound.
         */
        SIZE_SMALL("160"),
        SIZE_MEDIUM("320"),
        SIZE_LARGE("480"),
        SIZE_EXTRA_LARGE("750");

        private String value;

        ImageSize(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }
}
