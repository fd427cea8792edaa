/*
 * Pairs an algorithm code with the checksum text it produced. createFromData computes that text
 * from bytes for a chosen code and rejects unknown codes, while the constructor accepts any pair
 * as given. equals(Object) needs both fields to match, but equals(String) checks only the text.
 */
package com.zalrelix.eim.util;

import com.zalrelix.commonutil.codec.base.Base64;
import com.zalrelix.commonutil.security.CryptUtil;
import com.zalrelix.eim.dev.EIMLogger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksum from bytes.
 */
public class EIMChecksum {
	/**
	 * ALGORITHM_UNKNOWN is rejected by createFromData, and ALGORITHM_DEFAULT is the same value as
	 * ALGORITHM_MD5.
	 */
	public static final int
							ALGORITHM_UNKNOWN		= 0,
							ALGORITHM_MD5			= 1,
							ALGORITHM_SHA1_BASE64	= 2,
							ALGORITHM_HASH			= 3,
							ALGORITHM_RJW			= 4,
							ALGORITHM_SHA1_BASE16	= 5,
							ALGORITHM_DEFAULT   	= ALGORITHM_MD5;
	private final int algorithm;
	
	private final String checksum;
	
	public static EIMChecksum createFromData(byte[] data,int algorithm) {
		if(null == data)
			throw new NullPointerException("data");
		String checksum;
		switch(algorithm) {
		case ALGORITHM_HASH:
			try {
				// ISO-8859-1 maps each byte to exactly one char, so every byte feeds the hash; the
				// decimal result can be negative.
				checksum=String.valueOf(new String(data,"ISO-8859-1").hashCode());
			}
			catch(UnsupportedEncodingException ex) {
				throw new IllegalStateException(ex);
			}
			break;
		case ALGORITHM_MD5:
			checksum=new String(CryptUtil.encryptMD5(data));
			break;
		case ALGORITHM_SHA1_BASE64:
			checksum=Base64.getInstance(1).encodeToString(
					CryptUtil.encryptSHA1(data),false);
			break;
		case ALGORITHM_SHA1_BASE16:
			checksum=StringUtils.toHex(
					CryptUtil.encryptSHA1(data),false);
			break;
		case ALGORITHM_RJW:
			checksum=String.valueOf(calculateRJW(data));
			break;
		default:
			throw new IllegalArgumentException("Cannnot create checksum with algorithm "+algorithm);
		}
		return new EIMChecksum(algorithm,checksum);
	}

	/**
	 * No validation here, so a null checksum or an unknown algorithm is kept, and equals(Object)
	 * tolerates a null checksum.
	 */
	public EIMChecksum(int algorithm,String checksum) {
		this.algorithm=algorithm;
		this.checksum=checksum;
	}
	
	public int getAlgorithm() {
		return algorithm;
	}

	/**
	 * @return the checksum
	 */
	public String getChecksum() {
		return checksum;
	}

	@Override
	public boolean equals(Object o) {
		if(this==o)
			return true;
		if(o==null||getClass() != o.getClass())
			return false;
		final EIMChecksum other = (EIMChecksum)o;
		return this.algorithm==other.algorithm&&
			(this.checksum!=null ? this.checksum.equals(other.checksum):other.checksum==null);
	}

	/**
	 * The algorithm is ignored here, and a null argument throws NullPointerException.
	 */
	public boolean equals(String serializedChecksum) {
		return serializedChecksum.equals(checksum);
	}
	
	@Override
	public String toString() {
		return '\''+checksum+"' [algorithm="+algorithm+']';
	}

	/**
	 * RJW hash.
	 */
	public final static long calculateRJW(byte[] data) {
		long hash=0;
		for(int i=0;i<data.length;i++) {
			// Shifts left 4 and adds the byte as unsigned; set bits 28-31 are XORed back in 23
			// places lower and then cleared, so the hash stays below 2^28.
			hash=(hash<<4)+(data[i] & 0xff);
			long x=hash & 0xF0000000L;
			if(x!=0)
				hash^=(x>>23);
			hash&=~x;
		}
		return hash;
	}
	
	/**
	 * MD5 based hash of data and salt, folded to the first four digest bytes.
	 * @param data picture bytes
	 * @param salt ascii string appended to the data
	 */
	public final static long calculateHash(byte[] data,String salt) {
		try {
			MessageDigest digest=MessageDigest.getInstance("MD5");
			digest.update(data,0,data.length);
			digest.update((salt+'\0').getBytes("US-ASCII"));
			byte[] hash=digest.digest();
			// Reads the first four digest bytes little-endian in int arithmetic, so a fourth byte
			// of 0x80 or more gives a negative long.
			return (hash[0]&0xff)+((hash[1]&0xff)<<8)+((hash[2]&0xff)<<16)+((hash[3]&0xff)<<24);
		}
		catch(NoSuchAlgorithmException ex) {
			// When MD5 is unavailable the result is 0, which cannot be told apart from a real hash
			// of 0.
			EIMLogger.getLogger().traceErr(EIMLogger.Loc.PICT,ex);
			return 0;
		}
		catch(UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
