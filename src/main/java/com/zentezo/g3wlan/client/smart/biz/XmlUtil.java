/*
 * Provides two helpers: one turns a DOM document into XML text, the other reads a whole stream
 * into a string in a given charset.
 */
package com.zentezo.g3wlan.client.smart.biz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** 小区服务报文的XML工具：DOM转字符串，读取响应流为字符串 */
public class XmlUtil {

	/**
	 * DOM文档转为XML字符串，出错时返回空串
	 */
	public static String documentToString(Document document) {
		try {
			// A default transformer copies the tree unchanged and leaves output properties such as
			// indentation at their defaults.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 按给定编码读出整个流的内容，读完关闭流
	 */
	public static String generateString(InputStream in, String charset) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Collects the bytes and decodes them once at the end, so a multi-byte character split
			// across two 1024-byte reads still decodes correctly.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString(charset);
		} finally {
			in.close();
		}
	}

}
