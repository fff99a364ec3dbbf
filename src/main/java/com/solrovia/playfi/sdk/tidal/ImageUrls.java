package com.solrovia.playfi.sdk.tidal;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for building tidal image urls from the tidal resource image id's
 */

public class ImageUrls {

    // maps the image HashMaps to their respective sizes
    private final static Map<ImageSize, String> albumSizes = new HashMap<>();
    /**
     * Each map lists only the sizes its image type supports; a missing key makes getImageUrl
     * throw.
     */
    private final static Map<ImageSize, String> artistSizes = new HashMap<>();
    private final static Map<ImageSize, String> userSizes = new HashMap<>();
    private final static Map<ImageSize, String> moodSizes = new HashMap<>();
    private final static Map<ImageSize, String> genreSizes = new HashMap<>();
    private final static Map<ImageSize, String> playlistSizes = new HashMap<>();

    //Populate the different maps with the image size name to the ImageSize enum
    static {
        //album sizes
        albumSizes.put(ImageSize.SIZE_SMALL, AlbumImageSize.SIZE_SMALL.getSize());
        albumSizes.put(ImageSize.SIZE_MEDIUM, AlbumImageSize.SIZE_MEDIUM.getSize());
        albumSizes.put(ImageSize.SIZE_LARGE, AlbumImageSize.SIZE_LARGE.getSize());
        albumSizes.put(ImageSize.SIZE_EXTRA_LARGE, AlbumImageSize.SIZE_EXTRA_LARGE.getSize());

        //artist sizes
        artistSizes.put(ImageSize.SIZE_SMALL, ArtistImageSize.SIZE_SMALL.getSize());
        artistSizes.put(ImageSize.SIZE_MEDIUM, ArtistImageSize.SIZE_MEDIUM.getSize());
        artistSizes.put(ImageSize.SIZE_LARGE, ArtistImageSize.SIZE_LARGE.getSize());
        artistSizes.put(ImageSize.SIZE_EXTRA_LARGE, ArtistImageSize.SIZE_EXTRA_LARGE.getSize());

        //user sizes
        userSizes.put(ImageSize.SIZE_SMALL, UserImageSize.SIZE_SMALL.getSize());
        // User images have no extra-large entry, so SIZE_EXTRA_LARGE throws for TYPE_USER.
        userSizes.put(ImageSize.SIZE_MEDIUM, UserImageSize.SIZE_MEDIUM.getSize());
        userSizes.put(ImageSize.SIZE_LARGE, UserImageSize.SIZE_LARGE.getSize());

        //mood sizes
        moodSizes.put(ImageSize.SIZE_MEDIUM, MoodImageSize.SIZE_MEDIUM.getSize());
        moodSizes.put(ImageSize.SIZE_LARGE, MoodImageSize.SIZE_LARGE.getSize());
        moodSizes.put(ImageSize.SIZE_EXTRA_LARGE, MoodImageSize.SIZE_EXTRA_LARGE.getSize());

        //Genre Sizes
        genreSizes.put(ImageSize.SIZE_MEDIUM, GenreImageSize.SIZE_MEDIUM.getSize());
        genreSizes.put(ImageSize.SIZE_LARGE, GenreImageSize.SIZE_LARGE.getSize());
        genreSizes.put(ImageSize.SIZE_EXTRA_LARGE, GenreImageSize.SIZE_EXTRA_LARGE.getSize());

        //playlist sizes
        playlistSizes.put(ImageSize.SIZE_SMALL, PlaylistImageSize.SIZE_SMALL.getSize());
        playlistSizes.put(ImageSize.SIZE_MEDIUM, PlaylistImageSize.SIZE_MEDIUM.getSize());
        playlistSizes.put(ImageSize.SIZE_LARGE, PlaylistImageSize.SIZE_LARGE.getSize());
        playlistSizes.put(ImageSize.SIZE_EXTRA_LARGE, PlaylistImageSize.SIZE_EXTRA_LARGE.getSize());


    }

    /**
     * method to return the actual tidal url from their respective resource
     * imageId's
     *
     * @param imageId tidal imageId
     * @param type the image type
     * @param size the size of the image
     * @return The image url, or null if imageId is null
     * @throws IllegalArgumentException if the size is not available for the type
     */
    public static String getImageUrl(String imageId, ImageType type, ImageSize size) {
        // A null imageId returns null before type or size are checked, so an invalid pair does not
        // throw in that case.
        String imageUrl = null;
        if(imageId != null) {
            final String baseUrl = System.getProperty("playfi.tidal.images.url", "http://resources.tidal.com/images/") + imageId.replace("-", "/");
            // A null type throws NullPointerException here, since a switch on an enum dereferences
            // it.
            switch (type) {
                case TYPE_ALBUM:
                    imageUrl = albumSizes.get(size);
                    break;
                case TYPE_ARTIST:
                    imageUrl = artistSizes.get(size);
                    break;
                case TYPE_USER:
                    imageUrl = userSizes.get(size);
                    break;
                case TYPE_GENRE:
                    imageUrl = genreSizes.get(size);
                    break;
                case TYPE_MOOD:
                    imageUrl = moodSizes.get(size);
                    break;
                case TYPE_PLAYLIST:
                    imageUrl = playlistSizes.get(size);
                    break;
                // TYPE_CATEGORY and TYPE_INVALID have no map and land here, so they always throw.
                default:
                    break;
            }
            // Also reached for a null size, since no map holds a null key.
            if (imageUrl == null) {
                throw new IllegalArgumentException("Image size ["+size+"] not valid for Image type ["+type+"]");
            }
            imageUrl = baseUrl + "/" + imageUrl + ".jpg";
        }
        return imageUrl;
    }

    /**
     * An enum to indicate the type of image that
     * needs to be created.
     */
    public enum ImageType {
        TYPE_ALBUM,
        TYPE_ARTIST,
        TYPE_PLAYLIST,
        TYPE_USER,
        TYPE_MOOD,
        TYPE_GENRE,
        TYPE_CATEGORY,
        TYPE_INVALID
    }

    /**
     * The different playlist image sizes
     */
    private enum PlaylistImageSize {
        SIZE_SMALL("160x107"),
        SIZE_MEDIUM("320x214"),
        SIZE_LARGE("480x320"),
        SIZE_EXTRA_LARGE("640x428");

        private final String size;

        PlaylistImageSize(String size) {
            this.size = size;
        }

        String getSize() {
            return size;
        }
    }

    private enum GenreImageSize {
        SIZE_MEDIUM("220x146"),
        SIZE_LARGE("640x426"),
        SIZE_EXTRA_LARGE("1024x256");

        private final String size;

        GenreImageSize(String size) {
            this.size = size;
        }

        String getSize() {
            return size;
        }
    }

    /**
     * The different Mood image sizes
     */
    private enum MoodImageSize {
        SIZE_MEDIUM("320x320"),
        SIZE_LARGE("540x540"),
        SIZE_EXTRA_LARGE("684x684");


        private final String size;

        MoodImageSize(String size) {
            this.size = size;
        }

        String getSize() {
            return size;
        }
    }

    /**
     * The different User image sizes
     */
    private enum UserImageSize {
        SIZE_SMALL("100x100"),
        SIZE_MEDIUM("210x210"),
        SIZE_LARGE("600x600");

        private final String size;

        UserImageSize(String size) {
            this.size = size;
        }

        String getSize() {
            return size;
        }
    }

    /**
     * The different artist image sizes
     */
    private enum ArtistImageSize {
        SIZE_SMALL("160x160"),
        /**
         * The rectangular artist sizes are not mapped to any ImageSize, so getImageUrl never
         * produces them.
         */
        SIZE_SMALL_RECTANGULAR("160x107"),
        SIZE_MEDIUM("320x320"),
        SIZE_MEDIUM_RECTANGULAR("320x214"),
        SIZE_LARGE("480x480"),
        SIZE_LARGE_RECTANGULAR("640x428"),
        SIZE_EXTRA_LARGE("750x750"),
        SIZE_EXTRA_LARGE_RECTANGULAR("750x500");

        private final String size;

        ArtistImageSize(String size) {
            this.size = size;
        }

        String getSize() {
            return size;
        }


    }

    /**
     * The different sizes available for the album
     * images.
     */
    private enum AlbumImageSize {
        SIZE_SMALL("160x160"),
        SIZE_MEDIUM("320x320"),
        SIZE_LARGE("640x640"),
        SIZE_EXTRA_LARGE("750x750");

        private final String size;

        AlbumImageSize(String size) {
            this.size = size;
        }

        String getSize() {
            return size;
        }

    }

    /**
     * An enum of the various sizes that can be applied
     * to an image.
     */
    public enum ImageSize {
        SIZE_SMALL,
        SIZE_MEDIUM,
        SIZE_LARGE,
        SIZE_EXTRA_LARGE
    }

}
