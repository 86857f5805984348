/*
 * Backs a SecureRandom: engineNextBytes hands out bytes from a 20-byte buffered block and calls
 * nextBlock to refill it, while engineSetSeed folds new seed material into state and resets the
 * counter and buffer. The fields state, counter, block and blockPos are shared by these methods.
 * The two public engine methods that touch them are synchronized, and nextBlock is only reached
 * from one of them.
 */
package com.vs.crypt.cryptpie;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * Deterministic SHA-1 generator: state = SHA-1(state || seed), block i = SHA-1(state || i).
 * Seeded before its first output, the same seed always gives the same bytes; unseeded, it seeds
 * itself from the system generator.
 */
public class SHA1PRNG_SecureRandomImpl extends SecureRandomSpi {
    private static final long serialVersionUID = 1L;
    private static final int DIGEST_LENGTH = 20;

    private byte[] state;
    private long counter;
    private final byte[] block = new byte[DIGEST_LENGTH];
    /**
     * Starts at DIGEST_LENGTH to mark the buffer as empty, so the first byte requested calls
     * nextBlock.
     */
    private int blockPos = DIGEST_LENGTH;

    @Override
    protected synchronized void engineSetSeed(byte[] seed) {
        MessageDigest sha = sha1();
        // The old state is hashed in first, so a reseed adds to the earlier seed instead of
        // replacing it.
        if (state != null) {
            sha.update(state);
        }
        sha.update(seed);
        state = sha.digest();
        counter = 0;
        // Throws away whatever is left of the buffered block, so every byte after a reseed comes
        // from the new state.
        blockPos = DIGEST_LENGTH;
    }

    @Override
    protected synchronized void engineNextBytes(byte[] bytes) {
        if (state == null) {
            // Seeds itself with 20 bytes from the system generator when no seed was set before the
            // first output.
            engineSetSeed(engineGenerateSeed(DIGEST_LENGTH));
        }
        for (int i = 0; i < bytes.length; i++) {
            if (blockPos == DIGEST_LENGTH) {
                nextBlock();
            }
            bytes[i] = block[blockPos++];
        }
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        return new SecureRandom().generateSeed(numBytes);
    }

    private void nextBlock() {
        MessageDigest sha = sha1();
        sha.update(state);
        // Hashes the counter as eight bytes, most significant first, so counter 1 adds seven zero
        // bytes and then 0x01.
        for (int i = 7; i >= 0; i--) {
            sha.update((byte) (counter >>> (8 * i)));
        }
        counter++;
        try {
            sha.digest(block, 0, DIGEST_LENGTH);
        } catch (DigestException e) {
            throw new IllegalStateException(e);
        }
        blockPos = 0;
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
