/*
 * Holds one channel's settings, built from string fields. The constructor maps a type code to a
 * ChannelType, parses the flags to an int and derives a key from the base id and the type code.
 * All fields are final, and most getters return them as stored, some under other names. Equality
 * and hashing cover the type, base id, media and image URLs, flags and the three extras.
 */
package com.solrovia.playfi.sdk.controller;

import android.text.TextUtils;

import java.io.Serializable;

@Deprecated
public class ChannelSetting implements Serializable {
    public enum ChannelType {
        MASTER_CHANNEL("s"),
        LEFT_CHANNEL("rl"),
        RIGHT_CHANNEL("rr"),
        REAR_CHANNEL("rs");

        private final String code;

        ChannelType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Searches linearly by exact, case-sensitive code; an unknown code, or null, matches
         * nothing and gives null.
         */
        static ChannelType fromCode(String code) {
            for (ChannelType channelType : values()) {
                if (channelType.getCode().equals(code)) {
                    return channelType;
                }
            }

            return null;
        }
    }

    private final ChannelType channelType;
    private final String title;
    private final String subtitle;
    private final String baseId;
    private final String mediaUrl;
    private final String imageUrl;
    private final int flags;
    private final String extra1;
    private final String extra2;
    private final String extra3;
    private final String mcuVersion;
    private final String key;

    /**
     * Arguments are positional, and their order differs from the field order: subtitle comes
     * before title, and flags arrive as text. The type code must be one of the four codes, since
     * the key is built from the type's code.
     */
    ChannelSetting(String channelTypeCode,
                   String baseId,
                   String mediaUrl,
                   String imageUrl,
                   String subtitle,
                   String title,
                   String flags,
                   String extra1,
                   String extra2,
                   String extra3,
                   String version) {
        this.channelType = ChannelType.fromCode(channelTypeCode);
        this.title = title;
        this.subtitle = subtitle;
        this.baseId = baseId;
        this.mediaUrl = mediaUrl;
        this.imageUrl = imageUrl;
        // Throws NumberFormatException for null or non-numeric flags; for example "20" is stored
        // as 20.
        this.flags =  Integer.parseInt(flags);
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.mcuVersion = version;

        // For example, base id "abc" with LEFT_CHANNEL gives the key "abcrl".
        this.key = this.baseId + this.channelType.getCode();
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBaseId() {
        return baseId;
    }

    public String getKey() {
        return key;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getExtra1() {
        return extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public String getExtra3() {
        return extra3;
    }

    /**
     * Parsing is left to DeviceInfo.parseMcuVersion; the stored text is passed to it unchanged.
     */
    public int[] getVersionParts() {
        return DeviceInfo.parseMcuVersion(mcuVersion);
    }

    public String getMcuVersion() {
        return mcuVersion;
    }

    // The channel's distance: the fifth field of its rear info record.
    public String getDistance() {
        return subtitle;
    }

    // The channel's level: the fourth field of its rear info record (RearInfo's line-out level).
    public String getLevel() {
        return imageUrl;
    }

    // The rear info names no product for a channel.
    public String getProduct() {
        return "";
    }

    // The rear info names no partner for a channel.
    public String getPartner() {
        return "";
    }

    // The rear info says nothing against updating a channel, so its MCU version decides.
    public boolean isUpdateSupported() {
        return true;
    }

    // True unless both bits 2 and 4 of the flags are set
    public boolean hasExtendedFlags() {
        // For example, flags 22 (0x16) masks to 0x14 and gives false, while flags 4 masks to 0x04
        // and gives true.
        return (flags & 0x14) != 0x14;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ChannelSetting that = (ChannelSetting) obj;
        // Title, subtitle, MCU version and key play no part, so two settings that differ only in
        // those are equal; TextUtils.equals counts two nulls as equal.
        return TextUtils.equals(extra3, that.extra3) &&
                TextUtils.equals(extra2, that.extra2) &&
                TextUtils.equals(extra1, that.extra1) &&
                flags == that.flags &&
                TextUtils.equals(imageUrl, that.imageUrl) &&
                TextUtils.equals(mediaUrl, that.mediaUrl) &&
                TextUtils.equals(baseId, that.baseId) &&
                channelType == that.channelType;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, with 31 as multiplier and 0 for null, so
        // equal settings hash alike.
        int result = channelType != null ? channelType.hashCode() : 0;
        result = 31 * result + (baseId != null ? baseId.hashCode() : 0);
        result = 31 * result + (mediaUrl != null ? mediaUrl.hashCode() : 0);
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + flags;
        result = 31 * result + (extra1 != null ? extra1.hashCode() : 0);
        result = 31 * result + (extra2 != null ? extra2.hashCode() : 0);
        result = 31 * result + (extra3 != null ? extra3.hashCode() : 0);
        return result;
    }
}
