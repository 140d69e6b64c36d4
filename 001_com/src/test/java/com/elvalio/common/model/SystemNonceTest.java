/*
 * Checks that a new SystemNonce holds 16 random letters and digits and comes back equal after
 * serialize then deserialize. It also checks that a value with no time part is refused.
 */
package com.elvalio.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.error.InvalidSerializedValueException;

import org.junit.jupiter.api.Test;

class SystemNonceTest {

    @Test
    void serializedNonceReadsBackEqual() throws Exception {
        SystemNonce nonce = new SystemNonce();
        assertTrue(nonce.getNonce().matches("[A-Za-z0-9]{16}"), nonce.getNonce());
        assertEquals(nonce, SystemNonce.deserialize(nonce.serialize()));
    }

    @Test
    void valueWithoutTimeIsRefused() {
        // The value has no ':' separator, so no time part can be read.
        assertThrows(InvalidSerializedValueException.class, () -> SystemNonce.deserialize("abc"));
    }

}
