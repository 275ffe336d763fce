/*
 * Part of the stand-in for the app's backend server (see BackendServer): reads the fields of one
 * request body, form-urlencoded or multipart/form-data (as httpmime's MultipartEntity writes it).
 */
package backend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class Form {

	final Map<String, String> fields = new HashMap<String, String>();
	/** file parts: field name -> bytes; fileNames: field name -> the part's filename */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, String> fileNames = new HashMap<String, String>();

	Form(String contentType, byte[] body) throws UnsupportedEncodingException {
		String type = contentType == null ? "" : contentType;
		if (type.toLowerCase().startsWith("multipart/form-data")) {
			readMultipart(param(type, "boundary"), body);
		} else {
			String charset = param(type, "charset");
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String pair : text.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(decode(name, charset), decode(value, charset));
			}
		}
	}

	String get(String name) {
		return fields.get(name);
	}

	int getInt(String name) {
		return Integer.parseInt(fields.get(name).trim());
	}

	private static String decode(String encoded, String charset) throws UnsupportedEncodingException {
		if (charset != null)
			return URLDecoder.decode(encoded, charset);
		return text(URLDecoder.decode(encoded, "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Text sent without a charset: Apache's UrlEncodedFormEntity and StringBody (the app) write
	 * ISO-8859-1 without saying so, other clients UTF-8. Bytes that are valid UTF-8 are read as
	 * UTF-8, others as ISO-8859-1.
	 */
	private static String text(byte[] bytes) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	/** value of a parameter such as boundary=... or charset=... in a header, quotes removed */
	private static String param(String header, String name) {
		for (String piece : header.split(";")) {
			piece = piece.trim();
			if (piece.toLowerCase().startsWith(name + "=")) {
				String value = piece.substring(name.length() + 1).trim();
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1)
					value = value.substring(1, value.length() - 1);
				return value;
			}
		}
		return null;
	}

	// The body is handled as ISO-8859-1 text, which maps each byte to one char and back.
	private void readMultipart(String boundary, byte[] body) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = text.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			if (text.startsWith("--", start))
				break; // closing delimiter
			start = text.indexOf("\r\n", start) + 2;
			int next = text.indexOf("\r\n" + delimiter, start);
			if (next < 0)
				break;
			String part = text.substring(start, next);
			int headerEnd = part.indexOf("\r\n\r\n");
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4);
			String name = null, fileName = null;
			for (String header : headers.split("\r\n")) {
				if (header.toLowerCase().startsWith("content-disposition:")) {
					name = param(header, "name");
					fileName = param(header, "filename");
				}
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (fileName != null) {
				files.put(name, bytes);
				fileNames.put(name, fileName);
			} else {
				fields.put(name, text(bytes));
			}
			pos = next + 2;
		}
	}
}
