/*
 * Holds a named coordinate pair and converts it to and from a colon-separated text form,
 * latitude:longitude:address.
 */
package net.bravidex.darksky;

import java.util.Locale;

public class SavedLocation {
    public String address;
    public float latitude;
    public float longitude;

    public SavedLocation(String inAddress, double inLatitude, double inLongitude) {
        address = inAddress;
        latitude = (float) inLatitude;
        longitude = (float) inLongitude;
    }

    /**
     * Expects the encode format. Commas become dots, so numbers written with a comma decimal
     * separator still parse; a string with fewer than three parts throws.
     */
    public SavedLocation(String locationString) {
        String[] components = locationString.split(":");
        latitude = Float.parseFloat(components[0].replace(',', '.'));
        longitude = Float.parseFloat(components[1].replace(',', '.'));
        address = components[2];
    }

    public String toString() {
        return address;
    }

    public String encode() {
        // Locale.US forces dot decimals, and colons in the address become spaces so the address
        // cannot add extra parts when split.
        return String.format(Locale.US,"%f:%f:%s", latitude, longitude, address.replace(':', ' '));
    }

    public boolean equals(Object rhs) {
        SavedLocation location = (SavedLocation) rhs;
        return latitude == location.latitude && longitude == location.longitude && address.equals(location.address);
    }

}
