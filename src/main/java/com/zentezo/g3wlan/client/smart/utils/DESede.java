/*
 * Encrypts and decrypts text with Triple DES using a key derived from a password string. The
 * String methods wrap the byte methods: encrypt turns GB2312 bytes into ciphertext and then into
 * Base64, and decrypt reverses this. Every public method catches its own exceptions and returns
 * its input instead. main only demonstrates both directions.
 */
package com.zentezo.g3wlan.client.smart.utils;

import java.net.URLDecoder;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DESede
{
	/**
	 * The same charset encodes the key, the plaintext and the decrypted result, so both sides must
	 * use it or the derived key and the text will differ.
	 */
	private static String STR_ENCODE = "GB2312";

	// 生成密钥
	private static Key getKey(String strKey) throws Exception
	{
		// The public methods catch this exception, so a null key makes them return their input
		// unchanged.
		if (strKey == null) throw new Exception("Key must be provided!");

		byte[] arrBTmp = strKey.getBytes(STR_ENCODE);

		//密码长度过长的话，截取前24位，不足则补0
		byte[] arrB = new byte[24];
		// A 12-byte key fills arrB[0..11] and leaves arrB[12..23] as zero; a 30-byte key keeps
		// only its first 24 bytes.
		for (int i = 0; (i < arrBTmp.length) && (i < arrB.length); i++)
		{
			arrB[i] = arrBTmp[i];
		}
		// 生成密钥
		Key key = new SecretKeySpec(arrB, "DESede");

		return key;
	}

	/**
	 * 把加密后的密文按照Base64编码
	 * @param inputText	要加密的明码
	 * @param strKey	密码
	 * @return	返回编码后的密文，按照Base64编码；出错时返回原文
	 */
	public static String encrypt(String strKey, String inputText)
	{
		String result = inputText;
		try
		{
			// If the byte-level encrypt fails, it returns the plaintext bytes, and those are then
			// Base64-encoded here. A null inputText throws inside the try, so null is returned.
			byte[] byteEncrypt = encrypt(strKey, inputText.getBytes(STR_ENCODE));
			//把密文按照Base64编码
			char[] c = Base64Coder.encode(byteEncrypt);
			result = new String(c);
		}catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * 加密以byte格式输入,byte格式输出
	 * @param strKey	密码
	 * @param inputText	要加密的明文
	 * @return			返回加密后的密文；出错时返回原文
	 */
	public static byte[] encrypt(String strKey, byte[] inputText)
	{
		byte[] result = inputText;
		try
		{
			Key key = getKey(strKey);
			//Cipher.getInstance()获取给定转换的Cipher对象,即指定加密算法
			Cipher encryptCipher = Cipher.getInstance("DESede");
			//初始化Cipher对象,即指定Key和模式
			encryptCipher.init(Cipher.ENCRYPT_MODE, key);
			//加密,输出密文
			result = encryptCipher.doFinal(inputText);
		} catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * 把密文解码再解密
	 * @param inputText：要解密的密文,按照Base64编码
	 * @param strKey：密码
	 * @return 返回解密后的明文；出错时返回原密文
	 */
	public static String decrypt(String strKey, String inputText)
	{
		String result = inputText;
		try
		{
			// If the byte-level decrypt fails, it returns the Base64-decoded bytes, which are
			// still turned into a string here. Only an exception in this block returns inputText
			// unchanged.
			byte[] byteDecrypt = decrypt(strKey, Base64Coder.decode(inputText));
			result = new String(byteDecrypt, STR_ENCODE);
		}catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * 解密，密文以byte格式输入，明文以byte格式输出
	 * @param strKey	密码
	 * @param inputText	要解密的密文
	 * @return	返回解密后的明文；出错时返回原密文
	 */
	public static byte[] decrypt(String strKey,byte[] inputText)
	{
		byte[] result = inputText;
		try
		{
			// 返回密钥
			Key key = getKey(strKey);
			// 返回实现指定转换的 Cipher 对象
			Cipher decryptCiper = Cipher.getInstance("DESede");
			// 用密钥初始化 Cipher 对象
			decryptCiper.init(Cipher.DECRYPT_MODE, key);
			// 解密
			result = decryptCiper.doFinal(inputText);
		}
		catch (Exception e)
		{
		}

		return result;

	}

	public static void main(String[] args) throws Exception
	{
		String strOriginal = "740394460005739873458374";

		System.out.println("Original data : " + strOriginal);
		System.out.println("Length: " + strOriginal.length());

		String key = "460005739873";
		String strEncrypt = encrypt(key, strOriginal);
		System.out.println("Encrypted data: " + strEncrypt);
		System.out.println("Length: " + strEncrypt.length());

		System.out.println("Encrypted data: " + strEncrypt);
		
		strEncrypt = "FR3ukFg%2BUELvA1C3F3Ppo8Wk%2FzOXt%2BfA6oh8A7X4Pfk%3D";
		key = "32917985";
		System.out.println("source code="+strEncrypt);
		// Percent escapes from query-string transport must be undone before Base64 decoding, or
		// the escaped characters would not decode.
		strEncrypt = URLDecoder.decode(strEncrypt,"UTF-8");
		System.out.println("url decode: "+strEncrypt);
		String strDecrypt = decrypt(key, strEncrypt);
		System.out.println("des decode data: " + strDecrypt);
		
	}
}
