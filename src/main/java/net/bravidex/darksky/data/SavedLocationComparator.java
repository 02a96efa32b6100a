/*
 * Addresses differing only in case compare equal, so "Paris" and "paris" give 0; a null address
 * throws NullPointerException.
 */
package net.bravidex.darksky.data;

import java.util.Comparator;

import net.bravidex.darksky.SavedLocation;

/** Orders saved locations by address, ignoring case. */
public class SavedLocationComparator implements Comparator<SavedLocation> {
    @Override
    public int compare(SavedLocation a, SavedLocation b) {
        return a.address.compareToIgnoreCase(b.address);
    }
}
