/*
 * Names disk-cache files by the decimal String.hashCode of the image URI.
 */
package com.veldavex.sdk.imageloader.cache.disc.naming;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

public class HashCodeFileNameGenerator implements FileNameGenerator {
    @Override
    public String generate(String imageUri) {
        // Negative hashes keep their minus sign, as in "-12345". Different URIs can share a hash
        // and therefore a file name. A null URI throws NullPointerException.
        return String.valueOf(imageUri.hashCode());
    }
}
