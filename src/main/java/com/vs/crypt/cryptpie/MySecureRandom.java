package com.vs.crypt.cryptpie;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * A {@link SecureRandom} that draws every byte from the given implementation.
 */
public class MySecureRandom extends SecureRandom {
    private static final long serialVersionUID = 1L;

    public MySecureRandom(SecureRandomSpi secureRandomSpi) {
        super(secureRandomSpi, null);
    }
}
