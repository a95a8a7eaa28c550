package com.norlelio.core.v1.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class StringEncrypterTest {

    @Test
    public void encryptsAndDecrypts() {
        StringEncrypter encrypter = new StringEncrypter(StringEncrypter.generateKey());
        String encrypted = encrypter.encrypt("pässword");

        assertNotEquals("pässword", encrypted);
        // The same text encrypts differently each time, so ciphertexts cannot be compared to find
        // equal secrets.
        assertNotEquals(encrypted, encrypter.encrypt("pässword"));
        assertEquals("pässword", encrypter.decrypt(encrypted));
        // Empty text round-trips, and null passes through as null in both directions.
        assertEquals("", encrypter.decrypt(encrypter.encrypt("")));
        assertNull(encrypter.encrypt(null));
        assertNull(encrypter.decrypt(null));
    }

    @Test
    public void anotherKeyCannotDecrypt() {
        String key = StringEncrypter.generateKey();
        String otherKey = StringEncrypter.generateKey();
        assertNotEquals(key, otherKey);

        String encrypted = new StringEncrypter(key).encrypt("secret");
        // A wrong key and text that is not ciphertext both surface as an unchecked
        // IllegalStateException rather than null.
        assertThrows(IllegalStateException.class, () -> new StringEncrypter(otherKey).decrypt(encrypted));
        assertThrows(IllegalStateException.class, () -> new StringEncrypter(key).decrypt("not encrypted"));
    }
}
