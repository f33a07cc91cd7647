/*
 * Carries a shared location, typed LOCATION: a text label plus latitude and longitude as doubles.
 * checkMessage accepts it without checking any of these fields.
 */
package com.quavenia.im.chat.common.message;

/**
 * 位置消息
 */
public class LocationMessage extends JXMessage {

    /**地址描述*/
    private String label;

    /**
     * Defaults to 0.0 when never set, which looks the same as a real zero coordinate.
     */
    private double latitude;

    private double longitude;

    public LocationMessage() {
        setType(Type.LOCATION);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
