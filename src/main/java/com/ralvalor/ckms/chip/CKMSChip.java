/*
 * Gives an Android app one shared entry point to a security chip reached through a JNI proxy. init
 * stores the application context, asks JarMultiJniApiManager for the available cards, picks the
 * highest-priority one from priorityMap, builds a proxy for its cardId and stores it in a
 * CardOperate. Each public operation first calls judgeIsInit, which needs a stored context and, if
 * the proxy is missing, blocks while it is rebuilt; the call is then passed to CardOperate, which
 * forwards it to the proxy. A status listener registered by setContext and init replaces the
 * CardOperate with an empty one when a better or different card appears or the current card type
 * is removed, so the next operation rebuilds the proxy. Rebuilds are guarded by the CKMSChip.class
 * monitor.
 */
package com.ralvalor.ckms.chip;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.multi.unitepin.jar.MultiChipUnitePinManager;
import com.ralvalor.multichip.jniapi.JarJniApiProxy;
import com.ralvalor.multichip.jniapi.JarMultiChipStatusManager;
import com.ralvalor.multichip.jniapi.JarMultiJniApiCCManager;
import com.ralvalor.multichip.jniapi.JarMultiJniApiManager;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.safekeyjar.Base64.Base64;
import com.ralvalor.safekeyjar.util.Arithmetic;
import com.ralvalor.safekeyjar.util.StringResult;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * CKMS的安全卡能力类,使用手册请参与{@link CKMSChip#init(Context, Boolean...)}方法
 */

public class CKMSChip {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CKMSChip instance;

    private CKMSChip() {
    }

    /**
     * Double-checked locking on CKMSChip.class. InitOtherChipRunnable and reInit hold the same
     * monitor, so creating the first instance can wait for a rebuild that is in progress.
     */
    public static CKMSChip getInstance() {
        if (instance == null) {
            synchronized (CKMSChip.class) {
                if (instance == null) {
                    instance = new CKMSChip();
                    Log.w("GetAll", "ckms new CKMSChip()");
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the singleton. Callers holding the old reference keep using the old instance and
     * its own CardOperate.
     */
    static public void setInstanceNull(Context context) {
        Log.w("GetAll", "ckms setInstanceNull ");
        CKMSChip old = instance;
        if (old != null) {
            // shutdown still runs an async init that is already queued, but it rejects any later
            // submission to the old executor.
            old.initExecutor.shutdown();
        }
        instance = null;
        // Clearing and immediately recreating the singleton keeps a context on the new instance;
        // the old instance's executor is shut down, but its listener stays registered with the
        // status manager.
        getInstance().setContext(context);
    }

    /**
     * Application context, or the given context if that is null. While it is null, every operation
     * returns -10000 without trying to build a proxy.
     */
    private Context context;

    /**
     * 重新设置Context（当应用从后台到前台，Context发生变化），并注册卡状态监听
     *
     * @param context 上下文信息
     * @return 0：设置成功
     * -10000：context为空
     */
    public int setContext(Context context) {
        // Only stores the context and registers the listener; no proxy is built here, so the first
        // operation pays for it through judgeIsInit.
        if (context == null) {
            return -10000;
        }
        // getApplicationContext may return null for some contexts, so the raw context is kept as a
        // fallback.
        this.context = context.getApplicationContext();
        if (this.context == null) {
            this.context = context;
        }
        //1.注册监听
        JarMultiChipStatusManager.getInstance().registerListener(this.context,listener);
        return 0;
    }

    /**
     * 得到卡类型
     *
     * @param context 上下文信息（调用该方法时必传！）
     * @return 卡的类型
     * -1：无可用卡
     * -10000：context为空
     */
    public int getType(Context context) {
        // init runs only when no context is stored yet. Once a context is set, the argument is
        // ignored and may even be null.
        if (this.context == null) {
            if(context == null){
                return -10000;
            }
            //1.第一次初始化
            init(context);
        }
        // cardType is read only when a proxy exists; otherwise TYPE_NULL (-1) is returned, even if
        // a card was selected but make failed.
        if (getOperate().getProxy() != null) {
            return getOperate().cardType;
        }
        return TYPE_NULL;
    }

    /**
     * 初始化安全卡服务
     * 有两种使用方式
     * 1.同步调用
     * <br>CKMSChip.getInstance.init(context)
     * <br>或CKMSChip.getInstance.init(context,true)
     * <p>2.异步调用
     * <br>CKMSChip.getInstance.init(context,false)
     * <br>该种方式不阻塞UI线程，但增加了内部同步。
     *
     * @param context 上下文
     * @param isSync  （默认同步）是否同步获取代理对象{@link JarJniApiProxy}，若为false，则异步获取
     * @return 同步时返回安全卡服务代理拿到的结果
     * -10000：context为空
     */
    public int init(Context context, Boolean... isSync) {
        // A null context leaves any earlier context and proxy untouched.
        if (context == null) {
            return -10000;
        }
        this.context = context.getApplicationContext();
        if (this.context == null) {
            this.context = context;
        }
        int ret = 0;
        // Sync is the default: no varargs, an explicit null array or a true first element. A null
        // first element is unboxed and throws NullPointerException.
        if (isSync == null || isSync.length <= 0 || isSync[0]) {
            ret = initOtherChipManager();
            Log.w("GetAll", "ckms initOper ret: " + ret);
        } else {
            // In async mode ret stays 0, so the return value says nothing about whether the proxy
            // was built.
            StartInitOtherChipThread();
        }
        Log.w("GetAll", "ckms init end: ");
        //1.注册监听
        JarMultiChipStatusManager.getInstance().registerListener(this.context,listener);
        return ret;
    }

    /**
     * A single worker, so async init requests run one after another, never in parallel.
     */
    private ExecutorService initExecutor = Executors.newSingleThreadExecutor();

    void StartInitOtherChipThread() {
        initExecutor.execute(new InitOtherChipRunnable());
    }

    class InitOtherChipRunnable implements Runnable {
        @Override
        public void run() {
            // Holds the same monitor as reInit and re-checks the proxy, so an init queued before a
            // blocking rebuild finished does not make a second proxy.
            synchronized (CKMSChip.class) {
                if(getOperate().getProxy() == null){
                    initOtherChipManager();
                }
            }

        }
    }

    /**
     * Returns -1 when getAll fails or no card has a priority above 0; otherwise it returns the
     * result code of make. The proxy is stored on whatever getOperate() returns at that moment.
     */
    private int initOtherChipManager() {
        int ret = -1;
        Log.w("GetAll", "CKMS getMultiJniApi start: ");
        //1.获取CKMS服务中已经存在的代理
        Pair<Integer, List<JniApiParam>> pair = JarMultiJniApiManager
                .getInstance().getAll(context);
        // A failed getAll leaves ret at -1 and keeps the current proxy, which may be null.
        if (pair.first == 0) {
            String cardId = "";
            int cardType = 0;

            // 选出优先级最高的卡
            int priority = 0;
            for (JniApiParam param : pair.second) {
                // The lookup is unboxed, so a chipType that is not a key in priorityMap throws
                // NullPointerException.
                int tmpPriority = priorityMap.get(param.chipType);
                // Strict comparison: among equal priorities the first card listed wins, and type 0
                // (priority 0) is never chosen. Example: types 4 then 1 give 97 > 0 (pick 4), then
                // 100 > 97 (pick 1).
                if (tmpPriority > priority) {
                    priority = tmpPriority;
                    cardType = param.chipType;
                    cardId = param.cardId;
                }
            }
            // Still 0 means an empty list, or one that held only type 0.
            if (cardType == 0) {
                return ret;
            }
            //2.根据cardId生成相应代理
            Pair<Integer, JarJniApiProxy> makePair = JarMultiJniApiManager.getInstance().make(context, cardId);
            ret = makePair.first;
            // On failure the old CardOperate is kept unchanged, so its proxy stays null if it was
            // null.
            if (makePair.first == 0) {
                getOperate().setProxy(makePair.second, cardType, cardId);
            }
        }
        Log.w("GetAll", "CKMS getMultiJniApi ret: " + ret);
        return ret;
    }

    /**
     * 获取剩余pin码次数
     *
     * @param pinRole pin码角色，HSESafeCard.USER_PIN，HSESafeCard.MANAGE_PIN
     * @return 剩余次数
     * -10000：卡初始化失败
     */
    public int GetPinTryCount(int pinRole) {
        if (!judgeIsInit()) {
            return -10000;
        }
        return getOperate().GetPinTryCount(pinRole);
    }

    /**
     * 获取安全卡卡号
     *
     * @return 卡号的封装
     * -10000：卡初始化失败
     */
    @Deprecated
    public StringResult getSafeCardID() {
        if (!judgeIsInit()) {
            return new StringResult(-10000, "");
        }
        XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
        String cardId = "";
        int ret = getOperate().GetDevInfo(devInfo);
        if (ret == 0) {
            // Decodes the first 32 bytes of cardid with the platform default charset, so cardid
            // must hold at least 32 bytes.
            cardId = new String(devInfo.cardid, 0, 32);
        }
        return new StringResult(ret, cardId);
    }

    /**
     * 获取证书序列号
     *
     * @param containNo 容器号
     * @param certType  0x01：签名证书
     *                  0x02：加密证书
     * @return 证书的序列号的封装
     * -10000：卡初始化失败
     * -10005：证书类型有误
     */
    @Deprecated
    public StringResult getSafeCardSn(int containNo, int certType) {
        if (!judgeIsInit()) {
            return new StringResult(-10000, "");
        }
        // Caller cert types are mapped to the codes passed to convertToFid: 1 becomes 2 and 2
        // becomes 5. The same mapping is repeated in SM2Sign, SM2SignVerify and
        // getSafeCardCertification.
        if (certType == 1) {
            certType = 2;
        } else if (certType == 2) {
            certType = 5;
        } else {
            return new StringResult(-10005, "");
        }

        byte[] certId = Arithmetic.convertToFid(containNo, certType);
        // ReadCert fills at most this 2048-byte buffer and writes the real length into certLen[0].
        byte[] certBuf = new byte[2048];
        int[] certLen = new int[2];

        int ret = getOperate().ReadCert(certId, certBuf, certLen);
        if (ret != 0) {
            return new StringResult(ret, "");
        }
        // A certificate that cannot be parsed is reported as -10004, a code not listed in the
        // javadoc.
        X509Certificate x509Cert = Arithmetic.getX509Certificate(
                certBuf, certLen[0]);
        if (x509Cert != null) {
            // BigInteger.toByteArray is two's complement, so a serial whose top bit is set gains a
            // leading zero byte: serial 0x80 gives {0x00, 0x80} and the text "0080".
            byte[] certSn = x509Cert.getSerialNumber().toByteArray();
            // certBuf is reused as scratch space for the serial bytes.
            System.arraycopy(certSn, 0, certBuf, 0, certSn.length);
            certLen[0] = certSn.length;

            String stringCertSn = "";
            // %02x on a Byte formats it as unsigned, so (byte)0x80 gives "80", not a negative
            // value. The output is lowercase, two hex digits per byte.
            for (int i = 0; i < certLen[0]; i++) {
                stringCertSn += String.format("%02x", certBuf[i]);
            }
            return new StringResult(ret, stringCertSn);
        } else {
            return new StringResult(-10004, "");
        }
    }

    /**
     * sm2签名
     *
     * @param role            pin码角色，HSESafeCard.USER_PIN，HSESafeCard.MANAGE_PIN
     * @param pin             用户pin码
     * @param containNo       容器号
     * @param certType        0x01：签名证书
     *                        0x02：加密证书
     * @param dataType        数据类型
     * @param dataIn          数据块
     * @param inLen           数据长度
     * @param dataOut         签名结果
     * @param outLen          签名结果长度
     * @return sm2签名结果
     * -10000：卡初始化失败
     * -10005：证书类型有误
     */
    public int SM2Sign(int role, String pin, int containNo, int certType, int dataType,
                       byte[] dataIn, int inLen, byte[] dataOut, int[] outLen) {
        if (!judgeIsInit()) {
            return -10000;
        }
        byte[] pubfid = new byte[2];
        byte[] prifid = new byte[2];

        if (certType == 1) {
            certType = 2;
        } else if (certType == 2) {
            certType = 5;
        } else {
            return -10005;
        }

        byte[] certId = Arithmetic.convertToFid(containNo, certType);

        pubfid[0] = 0x00;
        // Key file ids come from the second certificate id byte: public key is +1 and private key
        // is +2. Example: 0x10 gives pubfid 00 11 and prifid 00 12. The byte cast wraps, so 0xFF +
        // 1 gives 0x00.
        pubfid[1] = (byte) (certId[1] + 1);
        prifid[0] = 0x00;
        prifid[1] = (byte) (certId[1] + 2);

        // The sign is tried before any PIN check, so pin is used only if the chip answers -15.
        int ret = getOperate().SM2Sign(pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen);

        if (ret == -15) // 未验PIN，需缺省PIN验证
        {
            // pin.getBytes() uses the default charset, while the length passed is the char count;
            // the two match only for single-byte characters. A null pin throws only on this path.
            ret = getOperate().VerifyPIN(role, pin.getBytes(), pin.length());
            // Only one retry is made; a failed VerifyPIN returns its own code, not -15.
            if (ret == 0x00) // 验证成功
            {
                ret = getOperate().SM2Sign(pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen);
            }
        }

        return ret;
    }

    /**
     * sm2验证签名
     *
     * @param role          用户pin码角色
     * @param pin           用户pin码
     * @param containNo     容器号
     * @param certType      0x01：签名证书
     *                      0x02：加密证书
     * @param dataType      数据类型
     * @param dataIn        数据
     * @param inLen         数据长度
     * @param signatureData 签名数据
     * @return sm2签名验证结果
     * -10000：卡初始化失败
     * -10005：证书类型有误
     */
    public int SM2SignVerify(int role, String pin, int containNo, int certType, int dataType,
                             byte[] dataIn, int inLen, byte[] signatureData) {
        if (!judgeIsInit()) {
            return -10000;
        }
        byte[] pubfid = new byte[2];

        if (certType == 1) {
            certType = 2;
        } else if (certType == 2) {
            certType = 5;
        } else {
            return -10005;
        }

        byte[] certId = Arithmetic.convertToFid(containNo, certType);

        pubfid[0] = 0x00;
        // Only the public key file id is used; no private key file is needed to verify.
        pubfid[1] = (byte) (certId[1] + 1);

        // The public key object is passed as null, so the key is named only through pubfid.
        int ret = getOperate().SM2SignVerify(pubfid, dataType, null, dataIn, inLen, signatureData);

        if (ret == -15) // 未验PIN，需缺省PIN验证
        {
            ret = getOperate().VerifyPIN(role, pin.getBytes(), pin.length());
            if (ret == 0x00) // 验证成功
            {
                ret = getOperate().SM2SignVerify(pubfid, dataType, null, dataIn, inLen, signatureData);
            }
        }

        return ret;
    }

    /**
     * SM3算法
     *
     * @param dataIn  数据块
     * @param inLen   数据长度
     * @param dataOut 执行结果
     * @return sm3执行结果
     * -10000：卡初始化失败
     */
    public int SM3(byte[] dataIn, int inLen, byte[] dataOut) {
        if (!judgeIsInit()) {
            return -10000;
        }
        // Hashing is done by the chip proxy; dataOut must have room for the result.
        return getOperate().SM3(dataIn, inLen, dataOut);
    }

    /**
     * SM1密钥
     *
     * @param tmpKey  密钥
     * @param dataIn  数据块
     * @param inLen   数据长度
     * @param flag    0x00 为加密  0x01为解密
     * @param dataOut 数据结果
     * @param IV      初始向量
     * @return 是否成功
     * -10000：卡初始化失败
     */
    public int SM1KEY(byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut, byte[] IV) {
        if (!judgeIsInit()) {
            return -10000;
        }
        return getOperate().SM1KEY(tmpKey, dataIn, inLen, flag, dataOut, IV);
    }

    /**
     * SM1
     *
     * @param dataIn  数据块
     * @param inLen   数据长度
     * @param flag    0x00 为加密  0x01为解密
     * @param dataOut 数据结果
     * @param kID     密钥索引
     * @param IV      初始向量
     * @return 是否成功
     * -10000：卡初始化失败
     */
    public int SM1(byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID, byte[] IV) {
        if (!judgeIsInit()) {
            return -10000;
        }
        return getOperate().SM1(dataIn, inLen, flag, dataOut, kID, IV);
    }

    /**
     * 获取卡激活状态
     *
     * @return 安全卡激活结果
     * -10000：卡初始化失败
     */
    public int GetActivateState() {
        if (!judgeIsInit()) {
            return -10000;
        }
        return getOperate().GetActivateState();
    }

    /**
     * 安全卡激活
     *
     * @param url 激活链接
     * @return 安全卡激活结果
     * -10000：卡初始化失败
     */
    public int ActivateCardByURL(String url) {
        if (!judgeIsInit()) {
            return -10000;
        }
        return getOperate().ActivateCardByURL(url);
    }

    /**
     * SM2秘钥对生成
     *
     * @param pubfid  公钥文件ID
     * @param prifid  私钥文件ID
     * @param pubkey  返回的公钥
     * @param prikey  返回的私钥
     * @return 0成功，其他错误
     * -10000：卡初始化失败
     */
    public int GenSM2KeyPair(byte[] pubfid, byte[] prifid, XDJA_SM2_PUBKEY pubkey, XDJA_SM2_PRIKEY prikey) {
        if (!judgeIsInit()) {
            return -10000;
        }
        return getOperate().GenSM2KeyPair(pubfid, prifid, pubkey, prikey);
    }

    /**
     * 获取证书内容
     *
     * @param containNo 容器号
     * @param certType  0x01：签名证书
     *                  0x02：加密证书
     * @return 证书内容封装
     * -10000：卡初始化失败
     * -10005：证书类型有误
     */
    public StringResult getSafeCardCertification(int containNo, int certType) {
        if (!judgeIsInit()) {
            return new StringResult(-10000, "");
        }
        if (certType == 1) {
            certType = 2;
        } else if (certType == 2) {
            certType = 5;
        } else {
            return new StringResult(-10005, "");
        }

        byte[] certId = Arithmetic.convertToFid(containNo, certType);
        byte[] certBuf = new byte[2048];
        int[] certLen = new int[2];
        int ret = getOperate().ReadCert(certId, certBuf, certLen);
        if (ret != 0) {
            return new StringResult(ret, "");
        }

        String stringCertContent = Base64.encodeBytes(certBuf, 0, certLen[0], 8);
        return new StringResult(ret, stringCertContent);
    }

    /**
     * 获取安全设备信息,这里检测安全卡的连接状况
     *
     * @param devInfo 要将获取的设备信息填充进的对象
     * @return 0：正常，其他服务错误
     */
    public int GetDevInfo(XDJA_DEVINFO devInfo) {
        if (!judgeIsInit()) {
            return -10000;
        }
        return getOperate().GetDevInfo(devInfo);
    }

    /**
     * 检测安全卡连接状态，判断能否正常使用安全卡
     *
     * @return 0：正常，其他
     */
    public int detectSafeCard() {
        // judgeIsInit runs again inside GetDevInfo; only the status code is returned and the
        // device info is thrown away.
        if (!judgeIsInit()) {
            return -10000;
        }
        XDJA_DEVINFO devInfo = new XDJA_DEVINFO();
        return GetDevInfo(devInfo);
    }

    /**
     * 验证pin码
     *
     * @param pinRole CHIP_ROLE_USER、CHIP_ROLE_MGR
     * @param pin     PIN码
     * @param pinLen  PIN码长度
     * @return 0 验证成功，其他错误
     */
    public int VerifyPIN(int pinRole, byte[] pin, int pinLen) {
        if (!judgeIsInit()) {
            return -10000;
        }
        return getOperate().VerifyPIN(pinRole, pin, pinLen);
    }

    /**
     * 修改pin码
     *
     * @param pinRole CHIP_ROLE_USER、CHIP_ROLE_MGR
     * @param oldPin  旧PIN码
     * @param oldLen  旧PIN码长度
     * @param newPin  新PIN码
     * @param newLen  新PIN码长度
     * @return 0成功
     */
    public int ChangePIN(int pinRole, byte[] oldPin, int oldLen, byte[] newPin, int newLen) {
        if (!judgeIsInit()) {
            return -10000;
        }
        return getOperate().ChangePIN(pinRole, oldPin, oldLen, newPin, newLen);
    }

    /**
     * 普通用户统一获取卡绑定的pin码
     *
     * @param role 卡权限
     * @param pin  pin码
     * @return 0：获取成功
     * -20003：参数有误
     * -20006：pin码未被绑定
     */
    public int uniteGetPin(int role, String[] pin) {
        if (!judgeIsInit()) {
            return -10000;
        }
        // Besides -10000, CardOperate may return ErrorCode.ERROR_PARAM or ERROR_PIN_NULL.
        return getOperate().uniteGetPin(role, pin);
    }


    /**
     * SM4 for covernet
     *
     * @param dataIn  数据输入块
     * @param dataLen 数据输入长度
     * @param flag    0x00为加密，0x01为解密
     * @param dataOut 数据输出块
     * @param kID     Key ID
     * @param IV      初始向量
     * @return SM4 for covernet的加解密结果
     */
    public int SM4ForCoverKey(byte[] dataIn, int dataLen, int flag, byte[] dataOut, byte kID, byte[] IV) {
        if (!judgeIsInit()) {
            return -10000;
        }
        // Unlike the other operations, CardOperate forwards this one without trying to init again.
        return getOperate().SM4ForCoverKey(dataIn, dataLen, flag, dataOut, kID, IV);
    }

    /**
     * 判断是否需要初始化,用于规避某些业务等待初始化的情况
     *
     * @return 是否已初始化
     */
    private boolean judgeIsInit() {
        // With no context there is nothing to init with, so the call fails at once.
        if (context == null) {
            Log.w("GetAll", "CKMSChip judgeIsInit context null ");
            //不能初始化，只能去依赖public返回的内容
            return false;
        } else if (getOperate().getProxy() == null) {
            Log.w("GetAll", "CKMSChip operate.getProxy() null ");
            //阻塞重新初始化。
            return reInit(context);
        } else {
            return true;
        }
    }

    private boolean reInit(Context context) {
        // The proxy is checked again under the lock, so threads that waited here reuse a proxy
        // another thread just built instead of making their own.
        synchronized (CKMSChip.class) {
            if (getOperate().getProxy() != null) {
                return true;
            }
            // Success is judged by whether a proxy now exists, not by init's return code. init
            // also registers the listener again.
            init(context, true);
            if (getOperate().getProxy() != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 暂时支持一个安全卡
     */
    private CardOperate operate = new CardOperate();

    private CardOperate getOperate() {
        return operate;
    }

    /**
     * A fresh instance has no proxy, type 0 and an empty id. Type 0 has the lowest priority, so
     * any card added while it is current counts as higher.
     */
    class CardOperate {
        private JarJniApiProxy proxy;
        private int cardType = 0;
        private String cardId = "";

        public CardOperate() {
        }

        public JarJniApiProxy getProxy() {
            return proxy;
        }

        public void setProxy(JarJniApiProxy proxy, int cardType, String cardId) {
            this.proxy = proxy;
            this.cardType = cardType;
            this.cardId = cardId;
        }

        /**
         * Each forwarding method follows this pattern: judge() tries a synchronous init when the
         * proxy is null, then the proxy is checked again. init stores the new proxy on the object
         * that getOperate() returns, which may not be this one if the listener replaced it, so
         * this proxy can still be null after a successful init.
         */
        public int GetPinTryCount(int pinRole) {
            if (!judge()) {
                return -97;
            }
            if (proxy != null) {
                return proxy.GetPinTryCount(pinRole);
            }
            // -97 covers both a failed init and a proxy that is still missing.
            return -97;

        }

        public int GetDevInfo(XDJA_DEVINFO devInfo) {
            if (!judge()) {
                return -97;
            }
            if (proxy != null) {
                return proxy.GetDevInfo(devInfo);
            }
            return -97;

        }

        public int ReadCert(byte[] fid, byte[] certBuf, int[] certLen) {
            if (!judge()) {
                return -97;
            }
            if (proxy != null) {
                return proxy.ReadCert(fid, certBuf, certLen);
            }
            return -97;

        }

        public int SM2Sign(byte[] pubfid, byte[] prifid, int dataType, byte[] dataIn, int inLen,
                           byte[] dataOut, int[] outLen) {
            if (!judge()) {
                return -97;
            }
            if (proxy != null) {
                return proxy.SM2Sign(pubfid, prifid, dataType, dataIn, inLen, dataOut, outLen);
            }
            return -97;

        }

        public int SM2SignVerify(byte[] pubfid, int dataType, XDJA_SM2_PUBKEY pubkey,
                                 byte[] dataIn, int inLen, byte[] signatureData) {
            if (!judge()) {
                return -97;
            }
            if (proxy != null) {
                return proxy.SM2SignVerify(pubfid, dataType, pubkey, dataIn, inLen, signatureData);
            }
            return -97;

        }

        public int VerifyPIN(int pinRole, byte[] pin, int pinLen) {
            if (!judge()) {
                return -97;
            }
            if (proxy != null) {
                return proxy.VerifyPIN(pinRole, pin, pinLen);
            }
            return -97;

        }

        public int ChangePIN(int pinRole, byte[] oldPin, int oldLen, byte[] newPin, int newLen) {
            if (!judge()) {
                return -97;
            }
            if (proxy != null) {
                return proxy.ChangePIN(pinRole, oldPin, oldLen, newPin, newLen);
            }
            return -97;

        }

        public int SM3(byte[] dataIn, int inLen, byte[] dataOut) {
            if (!judge()) {
                return -97;
            }
            if (proxy != null) {
                return proxy.SM3(dataIn, inLen, dataOut);
            }
            return -97;

        }

        public int SM1KEY(byte[] tmpKey, byte[] dataIn, int inLen, int flag, byte[] dataOut,
                          byte[] IV) {
            if (!judge()) {
                return -97;
            }
            if (proxy != null) {
                return proxy.SM1KEY(tmpKey, dataIn, inLen, flag, dataOut, IV);
            }
            return -97;

        }

        public int SM1(byte[] dataIn, int inLen, int flag, byte[] dataOut, byte kID, byte[] IV) {
            if (!judge()) {
                return -97;
            }
            if (proxy != null) {
                return proxy.SM1(dataIn, inLen, flag, dataOut, kID, IV);
            }
            return -97;

        }

        public int GetActivateState() {
            if (!judge()) {
                return -97;
            }
            if (proxy != null) {
                return proxy.GetActivateState();
            }
            return -97;

        }

        public int ActivateCardByURL(String url) {
            if (!judge()) {
                return -97;
            }
            if (proxy != null) {
                return proxy.ActivateCardByURL(url);
            }
            return -97;

        }

        public int GenSM2KeyPair(byte[] pubfid, byte[] prifid, XDJA_SM2_PUBKEY pubkey,
                                 XDJA_SM2_PRIKEY prikey) {
            if (!judge()) {
                return -97;
            }
            if (proxy != null) {
                return proxy.GenSM2KeyPair(pubfid, prifid, pubkey, prikey);
            }
            return -97;

        }

        public int SM4ForCoverKey(byte[] dataIn, int dataLen, int flag, byte[] dataOut, byte kID, byte[] IV) {
            // The proxy is passed as is, even when null, with no init attempt.
            return JarMultiJniApiCCManager.getInstance().SM4(proxy, dataIn, dataLen, flag, dataOut, kID, IV);
        }

        public int uniteGetPin(int role, String[] pin) {
            // Arguments are checked before init is attempted, so a bad output array never triggers
            // a rebuild.
            if (pin == null || pin.length < 1) {
                return ErrorCode.ERROR_PARAM;
            }
            if (!judge()) {
                // A failed init is reported as "PIN not bound", not as a parameter or init error.
                return ErrorCode.ERROR_PIN_NULL;
            }
            if (proxy != null) {
                //1.获得cardId
                Pair<Integer, String> cardIdPair = proxy.getCardId();
                if (cardIdPair.first != 0) {
                    return ErrorCode.ERROR_PIN_NULL;
                }
                //2.根据cardId获取绑定的pin码
                Pair<Integer, String> pinPair = MultiChipUnitePinManager
                        .getInstance().getPin(context, cardIdPair.second, role);
                if (pinPair.first != 0) {
                    return ErrorCode.ERROR_PIN_NULL;
                }
                // The PIN is returned through the caller's array slot; the return value is only a
                // status code.
                pin[0] = pinPair.second;
                return 0;
            }
            return ErrorCode.ERROR_PIN_NULL;
        }

        /**
         * init(context) without a flag is synchronous, so the proxy is in place or has failed when
         * init returns.
         */
        private boolean judge() {
            if (proxy == null) {
                // A failed init here makes the operation return -97 (or -20006 for uniteGetPin).
                int ret = init(context);
                if (ret != 0) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * One listener per instance, registered by setContext and by every init call.
     */
    CKMSMultiChipStatusListener listener = new CKMSMultiChipStatusListener();

    class CKMSMultiChipStatusListener implements JarMultiChipStatusManager.MultiChipStatusListener {

        @Override
        public void chipAdd(String cardId, int cardType) {
            // Both types must be keys in priorityMap or the lookup throws. Example: current type 4
            // (97) and added type 1 (100) give a difference of 3, so flag is 1 and the object is
            // reset.
            int flag = judgeCardTypePriority(cardType, getOperate().cardType);
            // Only resets; the next operation runs initOtherChipManager, which picks the best card
            // again. An added card of lower priority is ignored.
            if (flag > 0) {
                //新卡优先级更高，重置操作对象
                operate = new CardOperate();
            } else if (flag == 0) {
                //相等判断是否为同一卡
                if (!cardId.equals(getOperate().cardId)) {
                    // Same priority but a different id, for example a second card of type 2, also
                    // forces selection to run again.
                    operate = new CardOperate();
                }
            }
        }

        @Override
        public void chipRemove(int cardType) {
            //当前卡被移除，重置操作对象
            if (cardType == getOperate().cardType) {
                // Matches on type only, so removing any card of the current type resets, even if
                // it is not the selected card.
                operate = new CardOperate();
            }
        }

        /**
         * Service start and death events cause no reset; only chip add and remove events change
         * the current CardOperate.
         */
        @Override
        public void serviceStart() {
        }

        @Override
        public void serviceDeath() {
        }
    }

    /**
     * 比较两种卡类型的优先级
     *
     * @param firstCardType  第一个卡类型
     * @param secondCardType 第二个卡类型
     * @return -1 secondCardType 大，0:相等 1:firstCardType大
     */
    private int judgeCardTypePriority(int firstCardType, int secondCardType) {
        // Higher map value wins. Example: types 2 and 8 give 99 - 98 = 1, so the result is 1.
        int diff = priorityMap.get(firstCardType) - priorityMap.get(secondCardType);
        if (diff > 0) {
            return 1;
        } else if (diff == 0) {
            return 0;
        }
        return -1;
    }

    /**
     * Card type to priority; a higher value is preferred and 0 marks "no card". Types not listed
     * here, such as TYPE_NOT_BLUEKEY, have no entry.
     */
    private static HashMap<Integer, Integer> priorityMap = new HashMap<>();

    static {
        priorityMap.put(1, 100);
        priorityMap.put(2, 99);
        // TYPE_COVERKEY and TYPE_BLUEKEY are compile-time constants, so using them here works even
        // though they are declared later in the class.
        priorityMap.put(CKMSChip.TYPE_COVERKEY, 98);
        priorityMap.put(CKMSChip.TYPE_BLUEKEY, 97);
        priorityMap.put(0, 0);
    }

    public static final int TYPE_COVERKEY = 8;
    public static final int TYPE_BLUEKEY = 4;
    public static final int TYPE_NOT_BLUEKEY = 3;
    /**
     * Returned by getType when no proxy exists.
     */
    public static final int TYPE_NULL = -1;

}
