/*
 * Computes MD5 and SHA-1 digests of strings (UTF-8) or byte arrays, a Base16 MD5 of a string, and
 * Unix MD5-crypt strings of the form $1$salt$hash. The string overloads encode to UTF-8 and
 * delegate to the byte overloads. Failures from a missing charset or digest algorithm are logged
 * or swallowed, and null is returned. The MD5-crypt routine chains several MD5 contexts over
 * password, magic and salt. It then runs 1000 extra rounds and encodes the 16 result bytes with a
 * 64-character alphabet through appendBase64.
 */
package com.zalrelix.commonutil.security;

import com.zalrelix.commonutil.dev.Logging;
import com.zalrelix.commonutil.lang.string.StringCodecUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 加密工具。
 * 
 */
public final class CryptUtil {

    private static final String MD5_MAGIC = "$1$";
    /**
     * Byte form of the "$1$" prefix, hashed into the first MD5 context; ITOA64_BYTES is the
     * 64-symbol output alphabet indexed by 6-bit values.
     */
    private static final byte[] MD5_MAGIC_BYTES;
    private static final byte[] ITOA64_BYTES;

    static {
        // If UTF-8 were missing, class initialisation would fail here, so the later methods can
        // read both arrays without checks.
        try {
            MD5_MAGIC_BYTES = MD5_MAGIC.getBytes("UTF-8");
            ITOA64_BYTES = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
                    .getBytes("UTF-8");
        } catch (final UnsupportedEncodingException eBadCharset) {
            throw new RuntimeException("UTF-8 charset not available", eBadCharset);
        }
    }

    /**
     * 使用MD5加密文本内容
     * 
     * @param strContent 文本内容
     * @return 加密后的数据
     * @throws NullPointerException 当strContent == null时抛出
     */
    public static byte[] encryptMD5(final String strContent) {
        if (null == strContent) {
            throw new NullPointerException("buffer");
        }

        // Returns null rather than throwing when UTF-8 encoding fails.
        try {
            return encryptMD5(strContent.getBytes("UTF-8"));
        } catch (final UnsupportedEncodingException eBadCharset) {
            Logging.getLogger().traceWarn("Security",
                    "UTF-8 charset not available", eBadCharset);
            return null;
        }
    }

    /**
     * 使用MD5加密二进制块
     * 
     * @param buffer 二进制块
     * @return 加密后的数据
     * @throws NullPointerException 当buffer == null时抛出
     */
    public static byte[] encryptMD5(final byte[] buffer) {
        if (null == buffer) {
            throw new NullPointerException("buffer");
        }

        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            // MD5 yields 16 bytes; a missing MD5 provider is logged and null is returned.
            return md.digest(buffer);
        } catch (final NoSuchAlgorithmException eNumFormat) {
            Logging.getLogger().traceWarn("Security",
                    "wrong number format", eNumFormat);
            return null;
        }
    }

    /**
     * 使用SHA1加密文本内容
     * 
     * @param strContent 文本内容
     * @return 加密后的数据
     * @throws NullPointerException 当strContent == null时抛出
     */
    public static byte[] encryptSHA1(final String strContent) {
        if (null == strContent) {
            throw new NullPointerException("buffer");
        }

        try {
            return encryptSHA1(strContent.getBytes("UTF-8"));
        } catch (final UnsupportedEncodingException eBadCharset) {
            Logging.getLogger().traceWarn("Security",
                    "UTF-8 charset not available", eBadCharset);
            return null;
        }
    }

    /**
     * 使用SHA1加密二进制块
     * 
     * @param buffer 二进制块
     * @return 加密后的数据
     * @throws NullPointerException 当buffer == null时抛出
     */
    public static byte[] encryptSHA1(final byte[] buffer) {
        if (null == buffer) {
            throw new NullPointerException("buffer");
        }

        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            // SHA-1 yields 20 bytes; null is returned if the algorithm is unavailable.
            return md.digest(buffer);
        } catch (final NoSuchAlgorithmException eNumFormat) {
            Logging.getLogger().traceWarn("Security",
                    "wrong number format", eNumFormat);
            return null;
        }
    }

    /**
     * Convert some number to a string of characters from the crypt alphabet,
     * 6 bits at a time, lowest bits first.
     * 
     * @param sbuff buffer to add it to
     * @param value the value to put in
     * @param n number of characters that should be in the result
     */
    private static void appendBase64(final StringBuffer sbuff, int value,
            int n) {
        // Emits exactly n symbols from the low 6 bits upward, padding with '.' once value is used
        // up: value 2 with n=2 appends "0.".
        while (--n >= 0) {
            sbuff.append((char) ITOA64_BYTES[value & 0x3f]);
            value >>= 6;
        }
    }

    /**
     * 使用Unix形式的MD5密码串来加密字符串，产生形如`$1$<salt>$<22 chars of
     * encrypted password>的形式。
     * 
     * @param strPassword 用于加密的密码
     * @param strSalt 用于加密时混淆的干扰字符串
     * @return Unix格式加密后的数据
     */
    public static String encryptMD5Unix(final String strPassword,
            final String strSalt) {
        if (null == strPassword) {
            throw new NullPointerException("strPassword");
        }

        if (null == strSalt) {
            throw new NullPointerException("strSalt");
        }

        // Both strings are hashed as UTF-8 bytes; null comes back only if that encoding fails.
        try {
            return encryptMD5Unix(strPassword.getBytes("UTF-8"),
                    strSalt.getBytes("UTF-8"));
        } catch (final UnsupportedEncodingException eBadCharset) {
            Logging.getLogger().traceWarn("Security",
                    "UTF-8 charset not available", eBadCharset);
            return null;
        }
    }

    /**
     * 使用Unix形式的MD5密码串加密二进制密码
     * 
     * @param password 密码
     * @param salt 盐值
     * @return 加密后
     */
    public static String encryptMD5Unix(final byte[] password,
            final byte[] salt) {
        if (null == password) {
            throw new NullPointerException("buffer");
        }

        if (null == salt) {
            throw new NullPointerException("salt");
        }

        MessageDigest ctx = null;
        MessageDigest ctx1 = null;

        try {
            // Main context, fed password, then "$1$", then salt.
            ctx = MessageDigest.getInstance("MD5");
            ctx.update(password);
            ctx.update(MD5_MAGIC_BYTES);
            ctx.update(salt);

            // Alternate digest of password+salt+password, whose bytes are mixed into the main
            // context next.
            ctx1 = MessageDigest.getInstance("MD5");
            ctx1.update(password);
            ctx1.update(salt);
            ctx1.update(password);

            byte[] finalState = ctx1.digest();

            // Feeds as many alternate-digest bytes as the password is long, 16 at a time: a
            // 20-byte password adds 16 then 4.
            for (int pl = password.length; pl > 0; pl -= 16) {
                ctx.update(finalState, 0, pl > 16 ? 16 : pl);
            }

            // Reused as a 16-byte zero array for the bit loop below.
            finalState = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0 };

            // For each bit of the password length, lowest first, it adds one zero byte when the
            // bit is 1, else the first password byte, since j stays 0; an empty password adds
            // nothing.
            for (int j = 0, i = password.length; i != 0; i >>>= 1) {
                if ((i & 1) == 1) {
                    ctx.update(finalState, j, 1);
                } else {
                    ctx.update(password, j, 1);
                }
            }

            // Output prefix "$1$<salt>$"; the salt bytes are turned back into text with the
            // platform default charset.
            final StringBuffer strbTmpPassword = new StringBuffer();
            strbTmpPassword.append(MD5_MAGIC);
            strbTmpPassword.append(new String(salt));
            strbTmpPassword.append('$');
            finalState = ctx.digest();

            // Calculate a final intermediate digest
            for (int i = 0; i < 1000; i++) {
                ctx1 = MessageDigest.getInstance("MD5");
                if ((i & 1) != 0) {
                    ctx1.update(password);
                } else {
                    ctx1.update(finalState);
                }
                if (i % 3 != 0) {
                    ctx1.update(salt);
                }
                if (i % 7 != 0) {
                    ctx1.update(password);
                }
                if ((i & 1) != 0) {
                    ctx1.update(finalState);
                } else {
                    ctx1.update(password);
                }
                finalState = ctx1.digest();
            }

            // Now make the output string from the unsigned digest bytes
            final int[] unsigned = new int[finalState.length];
            for (int i = 0; i < unsigned.length; i++) {
                unsigned[i] = finalState[i] & 0xff;
            }
            // Five 3-byte groups and one final byte cover all 16 digest bytes exactly once, giving
            // 5×4+2 = 22 output characters.
            appendBase64(strbTmpPassword,
                    unsigned[0] << 16 | unsigned[6] << 8 | unsigned[12], 4);
            appendBase64(strbTmpPassword,
                    unsigned[1] << 16 | unsigned[7] << 8 | unsigned[13], 4);
            appendBase64(strbTmpPassword,
                    unsigned[2] << 16 | unsigned[8] << 8 | unsigned[14], 4);
            appendBase64(strbTmpPassword,
                    unsigned[3] << 16 | unsigned[9] << 8 | unsigned[15], 4);
            appendBase64(strbTmpPassword,
                    unsigned[4] << 16 | unsigned[10] << 8 | unsigned[5], 4);
            appendBase64(strbTmpPassword, unsigned[11], 2);

            return strbTmpPassword.toString();
        } catch (final NoSuchAlgorithmException ignore) {
            // nop
        }

        // Reached only when MD5 is unavailable, in which case no crypt string is produced.
        return null;
    }

    /**
     * 对密码字符串进行MD5加密，并以Base16编码输出。
     */
    public static final String encryptMD5Base16(final String strPlainPass) {
        if (strPlainPass == null) {
            throw new NullPointerException("plainPass");
        }

        // Hex-encodes the 16-byte MD5 of the UTF-8 text.
        return StringCodecUtil.toBase16(encryptMD5(strPlainPass));
    }
}
