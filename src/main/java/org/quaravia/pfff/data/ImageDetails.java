package org.quaravia.pfff.data;

/**
 * What a factsheet thumbnail carries as its tag: the image's full URI and its caption.
 */
public class ImageDetails {
    public String imageURI;
    public String caption;
}
