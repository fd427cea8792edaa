/*
 * Uses the RC4 scheme: the key sets up a 256-byte permutation, and process XORs each byte with the
 * next keystream byte. sbox, i and j carry over between calls, so decrypting needs a new instance
 * with the same key, fed the same byte order.
 */
package com.zalrelix.eim.util;

public class RC4Cipher {
	private byte[] sbox=new byte[256];
	private int i,j;
	
	public RC4Cipher(String key) {
		this(key.getBytes());
	}
	
	public RC4Cipher(byte[] key) {
		if(key==null)
			throw new NullPointerException("key");
		if(key.length<=0||key.length>2048)
			throw new IllegalArgumentException("key length");
		
		for(int i=0;i<256;i++)
			sbox[i]=(byte)i;
		i=0;
		j=0;
		
		int k=0,t=0,tmp;
		for(int n=0;n<256;n++) {
			// Addition binds tighter than &, so the whole sum wraps to 0..255; k cycles through
			// the key bytes.
			t=(key[k]&0xff)+(sbox[n]&0xff)+t&0xff;
			tmp=sbox[n];
			sbox[n]=sbox[t];
			sbox[t]=(byte)tmp;
			k=(k+1)%key.length;
		}
	}
	
	public byte[] process(String input) {
		if(input==null)
			return null;
		return process(input.getBytes());
	}
	
	public byte[] process(byte[] text) {
		if(text==null)
			return null;
		byte[] result=new byte[text.length];
		
		for(int k=0,tmp;k<text.length;k++) {
			i=i+1&0xff;
			j=(sbox[i]&0xff)+j&0xff;
			tmp=sbox[i];
			sbox[i]=sbox[j];
			sbox[j]=(byte)tmp;
			int t=(sbox[i]&0xff)+(sbox[j]&0xff)&0xff;
			result[k]=(byte)(text[k]^sbox[t]);
		}
		return result;
	}
}
