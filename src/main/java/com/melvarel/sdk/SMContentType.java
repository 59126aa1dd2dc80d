package com.melvarel.sdk;

/**
 * SMContentType
 */
public enum SMContentType {
    /**
     * Html
     */
    Html(1),
    /**
     * Url
     */
    Url(2),
    /**
     * Image
     */
    Image(3);

    private final int id;

    SMContentType(int value) {
        id = value;
    }

    /**
     * get value
     *
     * @return value
     */
    public int getValue() {
        return id;
    }

    /**
     * from integer
     *
     * @param x int
     * @return Type
     */
    public static SMContentType fromInteger(int x) {
        // Inverse of getValue. Any other integer returns null, so callers have to handle an
        // unknown type.
        switch (x) {
            case 1:
                return Html;
            case 2:
                return Url;
            case 3:
                return Image;
        }
        return null;
    }
}
