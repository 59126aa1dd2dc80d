/*
 * Maps push message type codes to enum constants and back, covering codes -2 to 6 in order.
 */
package com.melvarel.sdk;

enum SMMessageType {

    Undefined(-2),
    Hidden(-1),
    Alert(0),
    Html(1),
    Url(2),
    Image(3),
    Map(4),
    Passbook(5),
    NotificationOnly(6);

    private final int id;
    SMMessageType(int id) { this.id = id; }
    public int getValue() { return id; }

    /**
     * Maps a code back to its constant; any code outside -2 to 6 returns null, so callers must
     * check the result before use.
     */
    public static SMMessageType fromInteger(int x) {
        switch(x) {
            case -2:
                return Undefined;
            case -1:
                return Hidden;
            case 0:
                return Alert;
            case 1:
                return Html;
            case 2:
                return Url;
            case 3:
                return Image;
            case 4:
                return Map;
            case 5:
                return Passbook;
            case 6:
                return NotificationOnly;
        }

        return null;
    }
}
