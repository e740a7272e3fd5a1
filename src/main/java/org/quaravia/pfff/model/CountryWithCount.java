/*
 * Pairs a country with a factsheet count that is fixed when the object is built, while the public
 * image index and image count can change and start at 0.
 */
package org.quaravia.pfff.model;

/**
 * Wrapper class for a country that also includes count properties.
 */
public class CountryWithCount {
    public int currentImageIndex;
    public int imageCount;
    private final Country country;
    private final int factsheetCount;

    public CountryWithCount(Country country, int factsheetCount)
    {
        this.country = country;
        this.factsheetCount = factsheetCount;
    }

    public Country getCountry() {
        return country;
    }

    public int getFactsheetCount() {
        return this.factsheetCount;
    }
}
