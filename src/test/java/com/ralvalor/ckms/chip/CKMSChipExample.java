/*
 * Runs the library's main calls once against a simulated card and prints each result code. A card
 * is inserted through the multi-chip manager first, so the CKMSChip singleton has a card when it
 * is initialised with the Robolectric application context. It then asks for the type, card id and
 * PIN tries, hashes a message with SM3, and verifies the PIN. After that it generates an SM2 key
 * pair, signs the message and verifies the signature.
 */
package com.ralvalor.ckms.chip;

import android.content.Context;

import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.multichip.jniapi.JarMultiJniApiManager;
import com.ralvalor.safekeyjar.util.StringResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * The library's start, as an app calls it: run with {@code mvn -q test -Dtest=CKMSChipExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class CKMSChipExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // The device's part: a card is put in.
        JarMultiJniApiManager.getInstance().insert("example-card-0001", 1, "123456");

        CKMSChip chip = CKMSChip.getInstance();
        System.out.println("init: " + chip.init(context));
        System.out.println("getType: " + chip.getType(context));
        StringResult cardId = chip.getSafeCardID();
        System.out.println("getSafeCardID: " + cardId.code + " " + cardId.text.trim());
        System.out.println("GetPinTryCount: " + chip.GetPinTryCount(1));

        byte[] data = "hello, card".getBytes(StandardCharsets.UTF_8);
        // 32 bytes is the size of an SM3 digest.
        byte[] digest = new byte[32];
        System.out.println("SM3: " + chip.SM3(data, data.length, digest) + " " + hex(digest));

        byte[] pin = "123456".getBytes(StandardCharsets.UTF_8);
        // The PIN is verified before key generation because the test class runs GenSM2KeyPair only
        // after a successful VerifyPIN.
        System.out.println("VerifyPIN: " + chip.VerifyPIN(1, pin, pin.length));
        System.out.println("GenSM2KeyPair: " + chip.GenSM2KeyPair(new byte[]{0x00, 0x03}, new byte[]{0x00, 0x04},
                new XDJA_SM2_PUBKEY(), new XDJA_SM2_PRIKEY()));
        // 64 bytes holds the two 32-byte halves of the signature, the length the test class
        // asserts for SM2Sign.
        byte[] signature = new byte[64];
        int[] signatureLen = new int[1];
        System.out.println("SM2Sign: " + chip.SM2Sign(1, "123456", 0, 1, 0, data, data.length, signature, signatureLen)
                + " " + hex(signature));
        System.out.println("SM2SignVerify: " + chip.SM2SignVerify(1, "123456", 0, 1, 0, data, data.length, signature));
    }

    private static String hex(byte[] bytes) {
        // The width is built from the array size: 32 bytes gives "%064x", so leading zero bytes
        // still print as "00". BigInteger(1, ...) reads the bytes as a positive number.
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }
}
