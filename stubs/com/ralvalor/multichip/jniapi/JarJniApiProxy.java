// Stand-in for a security card of the device, as the multi-chip service hands it out: PINs, files,
// keys and activation are held in memory, and SM2, SM3 and SM4 are handed on to BouncyCastle.
// SM1 is not published: SM1KEY and SM1 compute SM4 (the same 128-bit block and key) in its place.
package com.ralvalor.multichip.jniapi;

import android.util.Pair;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JarJniApiProxy {

    public static final int OK = 0;
    public static final int PIN_NOT_VERIFIED = -15;
    public static final int PIN_WRONG = -16;
    public static final int PIN_LOCKED = -17;
    public static final int NO_FILE = -18;
    public static final int BAD_ARGUMENT = -19;
    public static final int BAD_SIGNATURE = -20;
    public static final int ACTIVATION_REFUSED = -21;
    public static final int NO_CARD = -22;

    static final int MAX_TRIES = 6;
    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters SM2 = new ECDomainParameters(SM2_CURVE);
    private static final SecureRandom random = new SecureRandom();

    private final String cardId;
    private final byte[] firstPin;
    private final Map<Integer, byte[]> pins = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> triesLeft = new ConcurrentHashMap<>();
    private final Set<Integer> verified = ConcurrentHashMap.newKeySet();
    private final Map<Integer, byte[]> files = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> keys = new ConcurrentHashMap<>();
    private volatile boolean activated;

    JarJniApiProxy(String cardId, String pin) {
        this.cardId = cardId;
        this.firstPin = pin.getBytes(StandardCharsets.UTF_8);
    }

    public int GetPinTryCount(int role) {
        return triesLeft.getOrDefault(role, MAX_TRIES);
    }

    public int VerifyPIN(int role, byte[] pin, int len) {
        if (pin == null || len < 0 || len > pin.length) {
            return BAD_ARGUMENT;
        }
        int tries = GetPinTryCount(role);
        if (tries <= 0) {
            return PIN_LOCKED;
        }
        if (!Arrays.equals(pins.getOrDefault(role, firstPin), Arrays.copyOf(pin, len))) {
            triesLeft.put(role, tries - 1);
            verified.remove(role);
            return PIN_WRONG;
        }
        triesLeft.put(role, MAX_TRIES);
        verified.add(role);
        return OK;
    }

    public int ChangePIN(int role, byte[] oldPin, int oldLen, byte[] newPin, int newLen) {
        int ret = VerifyPIN(role, oldPin, oldLen);
        if (ret == OK) {
            pins.put(role, Arrays.copyOf(newPin, newLen));
        }
        return ret;
    }

    public int GetDevInfo(XDJA_DEVINFO devInfo) {
        byte[] id = cardId.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, devInfo.cardid, 0, Math.min(id.length, devInfo.cardid.length));
        return OK;
    }

    public Pair<Integer, String> getCardId() {
        return new Pair<>(OK, cardId);
    }

    public int ReadCert(byte[] fid, byte[] certBuf, int[] certLen) {
        byte[] file = files.get(fid(fid));
        if (file == null) {
            return NO_FILE;
        }
        System.arraycopy(file, 0, certBuf, 0, file.length);
        certLen[0] = file.length;
        return OK;
    }

    /** Stand-in's own: the device loads a certificate file onto the card. */
    public int WriteCert(byte[] fid, byte[] certBuf, int certLen) {
        files.put(fid(fid), Arrays.copyOf(certBuf, certLen));
        return OK;
    }

    public int GenSM2KeyPair(byte[] pubfid, byte[] prifid, XDJA_SM2_PUBKEY pubkey, XDJA_SM2_PRIKEY prikey) {
        if (verified.isEmpty()) {
            return PIN_NOT_VERIFIED;
        }
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SM2, random));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ();
        byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD());
        System.arraycopy(q.getAffineXCoord().getEncoded(), 0, pubkey.x, 0, 32);
        System.arraycopy(q.getAffineYCoord().getEncoded(), 0, pubkey.y, 0, 32);
        System.arraycopy(d, 0, prikey.d, 0, 32);
        files.put(fid(pubfid), q.getEncoded(false));
        files.put(fid(prifid), d);
        return OK;
    }

    public int SM2Sign(byte[] pubfid, byte[] prifid, int dataType, byte[] dataIn, int inLen,
                       byte[] dataOut, int[] outLen) {
        if (verified.isEmpty()) {
            return PIN_NOT_VERIFIED;
        }
        byte[] d = files.get(fid(prifid));
        if (d == null) {
            return NO_FILE;
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(new BigInteger(1, d), SM2), random));
        signer.update(dataIn, 0, inLen);
        try {
            byte[] signature = signer.generateSignature();
            System.arraycopy(signature, 0, dataOut, 0, signature.length);
            outLen[0] = signature.length;
            return OK;
        } catch (CryptoException e) {
            return BAD_ARGUMENT;
        }
    }

    public int SM2SignVerify(byte[] pubfid, int dataType, XDJA_SM2_PUBKEY pubkey, byte[] dataIn, int inLen,
                             byte[] signatureData) {
        ECPoint q;
        if (pubkey != null) {
            q = SM2_CURVE.getCurve().createPoint(new BigInteger(1, pubkey.x), new BigInteger(1, pubkey.y));
        } else {
            byte[] file = files.get(fid(pubfid));
            if (file == null) {
                return NO_FILE;
            }
            q = SM2_CURVE.getCurve().decodePoint(file);
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, new ECPublicKeyParameters(q, SM2));
        signer.update(dataIn, 0, inLen);
        return signer.verifySignature(Arrays.copyOf(signatureData, 64)) ? OK : BAD_SIGNATURE;
    }

    public int SM3(byte[] dataIn, int inLen, byte[] dataOut) {
        SM3Digest digest = new SM3Digest();
        digest.update(dataIn, 0, inLen);
        digest.doFinal(dataOut, 0);
        return OK;
    }

    public int SM1KEY(byte[] key, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
        return sm4(key, dataIn, inLen, flag, dataOut, IV);
    }

    public int SM1(byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID, byte[] IV) {
        return sm4(key(kID), dataIn, inLen, flag, dataOut, IV);
    }

    public int GetActivateState() {
        return activated ? 1 : 0;
    }

    public int ActivateCardByURL(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            connection.disconnect();
            if (status == 200) {
                activated = true;
                return OK;
            }
        } catch (IOException | RuntimeException e) {
            // a bad URL or no answer leaves the card as it was
        }
        return ACTIVATION_REFUSED;
    }

    /** The card's own 16-byte key at an index, made at first use. */
    byte[] key(int kID) {
        return keys.computeIfAbsent(kID, k -> {
            byte[] key = new byte[16];
            random.nextBytes(key);
            return key;
        });
    }

    /** SM4, flag 0 encrypting and 1 decrypting: ECB without an IV, CBC with one. */
    static int sm4(byte[] key, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
        if (inLen < 0 || inLen % 16 != 0 || (flag != 0 && flag != 1)) {
            return BAD_ARGUMENT;
        }
        BlockCipher cipher = IV == null ? new SM4Engine() : CBCBlockCipher.newInstance(new SM4Engine());
        cipher.init(flag == 0, IV == null ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), IV, 0, 16));
        for (int i = 0; i < inLen; i += 16) {
            cipher.processBlock(dataIn, i, dataOut, i);
        }
        return OK;
    }

    private static int fid(byte[] fid) {
        return ((fid[0] & 0xff) << 8) | (fid[1] & 0xff);
    }
}
