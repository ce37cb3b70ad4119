/*
 * The two textbook volumes, each with a numeric code and a display label; fromCode looks a volume
 * up by its code.
 */
package com.pelbelor.fep.aphone.config;

/**
 * 册别（UserEntity.volume）
 */
public enum VolumeType {
    Upper(1, "上册"),
    Lower(2, "下册");

    private final int code;
    private final String label;

    VolumeType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns null for any code other than 1 or 2.
     */
    public static VolumeType fromCode(int code) {
        for (VolumeType volume : values()) {
            if (volume.code == code) {
                return volume;
            }
        }
        return null;
    }
}
