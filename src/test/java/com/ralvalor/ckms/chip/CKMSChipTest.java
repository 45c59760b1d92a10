/*
 * Drives CKMSChip through simulated cards, with results checked as integer codes where 0 means
 * success. Each test inserts cards through putIn, which records them in cardsIn so that
 * takeCardsOut can remove them afterwards. Before each test, freshChip resets the singleton so no
 * card choice carries over. Cards are inserted either as chip type 1 (the SD card) or as
 * TYPE_BLUEKEY. cardInUse reads the card id back through GetDevInfo to show which card the chip is
 * talking to at that moment.
 */
package com.ralvalor.ckms.chip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.multi.unitepin.jar.MultiChipUnitePinManager;
import com.ralvalor.multichip.jniapi.JarJniApiProxy;
import com.ralvalor.multichip.jniapi.JarMultiJniApiManager;
import com.ralvalor.safekeyjar.util.StringResult;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CKMSChipTest {

    /**
     * Role number passed to every PIN call.
     */
    private static final int USER = 1;
    /**
     * Every card is inserted with this as its first PIN, so both VerifyPIN and SM2Sign are checked
     * against it.
     */
    private static final String PIN = "123456";
    private static final String SD = "card-sd";
    private static final String BLUE = "card-bluekey";
    /** A small self-signed X.509 certificate with serial 0x0a1b2c3d. */
    private static final byte[] CERT = Base64.getDecoder().decode(
            "MIIBATCBqQIEChssPTAKBggqhkjOPQQDAjAMMQowCAYDVQQDDAF0MB4XDTI2MTIxMjEwMDkyNVoXDTM2MTIwOTEwMDkyNVowDDEKMAgG"
            + "A1UEAwwBdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABGDaHhOzj93SCWTvpmfIhM7FUDqwD/R84u8A1/eSVlfSf5+8kpB1XCtt"
            + "zL6Bxr0lm0GWLf+WxxJMAMtg26n9dyMwCgYIKoZIzj0EAwIDRwAwRAIgCBSTzEj+uQsm3W4I/ebeiVf3dcrr7ijUDv4Im2iwnX8C"
            + "IAPxYjfysUhIYZKwzeEBE8iEObugLMDyfZ9AMxO9y+dN");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The card manager is a singleton shared by all tests, so a card left in would be seen by the
     * next test's init.
     */
    private final List<String> cardsIn = new ArrayList<>();
    private CKMSChip chip;

    @Before
    public void freshChip() {
        // Drops the previous test's chip so that getInstance gives one that has not been
        // initialised.
        CKMSChip.setInstanceNull(context);
        chip = CKMSChip.getInstance();
    }

    @After
    public void takeCardsOut() {
        for (String cardId : cardsIn) {
            JarMultiJniApiManager.getInstance().remove(cardId);
        }
    }

    private JarJniApiProxy putIn(String cardId, int chipType) {
        cardsIn.add(cardId);
        // Returns the card's proxy so a test can load data onto the card directly, as the
        // certificate tests do with WriteCert.
        return JarMultiJniApiManager.getInstance().insert(cardId, chipType, PIN);
    }

    private String cardInUse() {
        XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
        assertEquals(0, chip.GetDevInfo(devInfo));
        // cardid is a fixed 32-byte array, and trim drops the trailing zero bytes after a shorter
        // id.
        return new String(devInfo.cardid, StandardCharsets.US_ASCII).trim();
    }

    private int verify(String pin) {
        // length() counts chars, which equals the UTF-8 byte count only for ASCII PINs like the
        // ones used here.
        return chip.VerifyPIN(USER, pin.getBytes(StandardCharsets.UTF_8), pin.length());
    }

    @Test
    public void initChoosesTheCardOfHighestPriority() {
        // BLUE is put in before SD, yet init is expected to pick type 1, so the choice follows the
        // card type and not the order of insertion.
        putIn(BLUE, CKMSChip.TYPE_BLUEKEY);
        putIn(SD, 1);
        assertEquals(0, chip.init(context));
        assertEquals(1, chip.getType(context));

        // The same choice is checked again through the two-argument init with false, reading the
        // card id back instead of the type.
        CKMSChip.setInstanceNull(context);
        chip = CKMSChip.getInstance();
        assertEquals(0, chip.init(context, false));
        assertEquals(SD, cardInUse());
    }

    @Test
    public void hotPlugMovesTheNextCallToTheRightCard() {
        putIn(BLUE, CKMSChip.TYPE_BLUEKEY);
        assertEquals(0, chip.init(context));
        assertEquals(BLUE, cardInUse());
        // No init follows, so the next call is expected to switch to SD on its own. Removing SD
        // must then bring calls back to BLUE.
        putIn(SD, 1);
        assertEquals(SD, cardInUse());
        JarMultiJniApiManager.getInstance().remove(SD);
        assertEquals(BLUE, cardInUse());
    }

    @Test
    public void deviceInfoGivesTheCardId() {
        putIn(SD, 1);
        assertEquals(SD, cardInUse());
        assertEquals(0, chip.detectSafeCard());
        StringResult cardId = chip.getSafeCardID();
        assertEquals(0, cardId.code);
        assertEquals(SD, cardId.text.trim());
    }

    @Test
    public void pinTriesAndChange() {
        putIn(SD, 1);
        // Trace: tries start at 6; the wrong PIN leaves 5, and the right PIN restores 6.
        assertEquals(JarJniApiProxy.PIN_WRONG, verify("000000"));
        assertEquals(5, chip.GetPinTryCount(USER));
        assertEquals(0, verify(PIN));
        assertEquals(6, chip.GetPinTryCount(USER));

        byte[] oldPin = PIN.getBytes(StandardCharsets.UTF_8);
        byte[] newPin = "654321".getBytes(StandardCharsets.UTF_8);
        // ChangePIN must accept the old PIN first; afterwards only the new PIN verifies.
        assertEquals(0, chip.ChangePIN(USER, oldPin, oldPin.length, newPin, newPin.length));
        assertEquals(0, verify("654321"));
        assertEquals(JarJniApiProxy.PIN_WRONG, verify(PIN));
    }

    @Test
    public void uniteGetPinGivesTheBoundPin() {
        putIn(SD, 1);
        // The binding is keyed by card id and role, so USER on SD finds it. pinErrors asks for
        // role 2, which nothing binds.
        MultiChipUnitePinManager.getInstance().bindPin(SD, USER, PIN);
        String[] pin = new String[1];
        assertEquals(0, chip.uniteGetPin(USER, pin));
        assertEquals(PIN, pin[0]);
    }

    @Test
    public void certificateSerialAndContent() {
        // File id 2 is what convertToFid(0, 2) gives, 0*8+2, for container 0's sign certificate.
        // The calls below with type 1 are expected to read it.
        putIn(SD, 1).WriteCert(new byte[]{0x00, 0x02}, CERT, CERT.length);
        StringResult sn = chip.getSafeCardSn(0, 1);
        assertEquals(0, sn.code);
        // The serial comes back as lowercase hex with its leading zero kept.
        assertEquals("0a1b2c3d", sn.text);
        StringResult content = chip.getSafeCardCertification(0, 1);
        assertEquals(0, content.code);
        // The first line break at index 76 shows the text is split into 76-character lines. The
        // MIME decoder skips those breaks and gives back the exact certificate bytes.
        assertEquals(76, content.text.indexOf('\n'));
        assertArrayEquals(CERT, Base64.getMimeDecoder().decode(content.text));
    }

    @Test
    public void sm2SignVerifiesThePinWhenNeeded() {
        putIn(SD, 1);
        // Key generation needs a verified PIN. The wrong PIN entered afterwards clears that state,
        // so SM2Sign succeeding below shows it verifies the PIN it is given.
        assertEquals(0, verify(PIN));
        assertEquals(0, chip.GenSM2KeyPair(new byte[]{0x00, 0x03}, new byte[]{0x00, 0x04},
                new XDJA_SM2_PUBKEY(), new XDJA_SM2_PRIKEY()));
        assertEquals(JarJniApiProxy.PIN_WRONG, verify("000000"));

        byte[] data = "to be signed".getBytes(StandardCharsets.UTF_8);
        byte[] signature = new byte[64];
        int[] signatureLen = new int[1];
        assertEquals(0, chip.SM2Sign(USER, PIN, 0, 1, 0, data, data.length, signature, signatureLen));
        // 64 is two 32-byte values.
        assertEquals(64, signatureLen[0]);
        assertEquals(0, chip.SM2SignVerify(USER, PIN, 0, 1, 0, data, data.length, signature));
        // Flipping the lowest bit of the first byte changes the message, so the same signature
        // must now be rejected.
        data[0] ^= 1;
        assertNotEquals(0, chip.SM2SignVerify(USER, PIN, 0, 1, 0, data, data.length, signature));
    }

    @Test
    public void sm3GivesTheStandardVector() {
        putIn(SD, 1);
        byte[] digest = new byte[32];
        assertEquals(0, chip.SM3("abc".getBytes(StandardCharsets.US_ASCII), 3, digest));
        // Expected SM3 digest of "abc"; "%064x" keeps any leading zeros.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                String.format("%064x", new BigInteger(1, digest)));
    }

    /**
     * Lets one round-trip check run against SM1KEY, SM1 and SM4ForCoverKey, which take their
     * arguments in different orders. Flag 0 encrypts and flag 1 decrypts.
     */
    private interface Crypt {
        int run(byte[] dataIn, int flag, byte[] dataOut);
    }

    private static void assertRoundTrip(Crypt crypt) {
        // 32 bytes is two 16-byte blocks; the simulated card rejects lengths that are not a
        // multiple of 16.
        byte[] data = "thirty-two bytes of plain text!!".getBytes(StandardCharsets.US_ASCII);
        byte[] encrypted = new byte[32];
        byte[] decrypted = new byte[32];
        assertEquals(0, crypt.run(data, 0, encrypted));
        // Guards against a call that leaves the output equal to the input yet still returns 0.
        assertFalse(Arrays.equals(data, encrypted));
        assertEquals(0, crypt.run(encrypted, 1, decrypted));
        assertArrayEquals(data, decrypted);
    }

    @Test
    public void sm1DecryptsWhatItEncrypted() {
        putIn(SD, 1);
        byte[] key = "sixteen byte key".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = new byte[16];
        // The first call gives the key itself; the second uses the card's key at index 1 with no
        // IV.
        assertRoundTrip((in, flag, out) -> chip.SM1KEY(key, in, in.length, flag, out, iv));
        assertRoundTrip((in, flag, out) -> chip.SM1(in, in.length, flag, out, (byte) 1, null));
    }

    @Test
    public void sm4ForCoverKeyDecryptsWhatItEncrypted() {
        putIn(SD, 1);
        byte[] iv = new byte[16];
        assertRoundTrip((in, flag, out) -> chip.SM4ForCoverKey(in, in.length, flag, out, (byte) 2, iv));
    }

    @Test
    public void activationByUrl() throws Exception {
        putIn(SD, 1);
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/activate", exchange -> {
            // A length of -1 sends no body; only the 200 status matters for activation.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            assertEquals(0, chip.GetActivateState());
            assertEquals(0, chip.ActivateCardByURL("http://127.0.0.1:" + server.getAddress().getPort() + "/activate"));
            assertEquals(1, chip.GetActivateState());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutContextOrCard() {
        // -10000 is expected for a null context and for a call made before any successful init; -1
        // is expected when init finds no card.
        assertEquals(-10000, chip.init(null));
        assertEquals(-1, chip.init(context));
        assertEquals(-1, chip.getType(context));
        assertEquals(-10000, chip.SM3(new byte[1], 1, new byte[32]));
    }

    @Test
    public void certificateErrors() {
        // Three bytes that do not form a certificate are written where the certificate is read
        // from.
        putIn(SD, 1).WriteCert(new byte[]{0x00, 0x02}, new byte[]{1, 2, 3}, 3);
        // Type 3 has nothing written at its file id and gives -10005; type 1 finds the bad bytes
        // and gives -10004.
        assertEquals(-10005, chip.getSafeCardSn(0, 3).code);
        assertEquals(-10004, chip.getSafeCardSn(0, 1).code);
    }

    @Test
    public void pinErrors() {
        putIn(SD, 1);
        byte[] signature = new byte[64];
        // A wrong PIN passed to SM2Sign is expected to return the card's own PIN_WRONG code
        // unchanged.
        assertEquals(JarJniApiProxy.PIN_WRONG, chip.SM2Sign(USER, "000000", 0, 1, 0, new byte[1], 1, signature, new int[1]));
        // A null array for the result gives ERROR_PARAM, and a role with no bound PIN gives
        // ERROR_PIN_NULL.
        assertEquals(ErrorCode.ERROR_PARAM, chip.uniteGetPin(USER, null));
        assertEquals(ErrorCode.ERROR_PIN_NULL, chip.uniteGetPin(USER + 1, new String[1]));
    }
}
