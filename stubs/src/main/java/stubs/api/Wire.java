/*
 * Part of the stand-in for the app's API server (see ApiServer): reading request bodies
 * (application/x-www-form-urlencoded and multipart/form-data, UTF-8) and writing and reading JSON.
 * Only the JDK is used.
 */
package stubs.api;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Wire {

	private Wire() {
	}

	/** The fields of one request: text fields by name, and uploaded files by field name. */
	static final class Form {
		final Map<String, String> fields = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();

		/** The field's value, trimmed; "" when it was not sent. */
		String get(String name) {
			String value = fields.get(name);
			return value == null ? "" : value.trim();
		}

		boolean has(String name) {
			return fields.containsKey(name);
		}
	}

	/** Parses a request body of the given Content-Type; a query string's fields are added too. */
	static Form parseForm(String contentType, byte[] body, String query) {
		Form form = new Form();
		if (query != null) {
			parseUrlEncoded(query, form);
		}
		String type = contentType == null ? "" : contentType.toLowerCase();
		if (type.startsWith("multipart/form-data")) {
			String boundary = headerParameter(contentType, "boundary");
			if (boundary != null) {
				parseMultipart(body, boundary, form);
			}
		} else if (body.length > 0) {
			parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
		}
		return form;
	}

	private static void parseUrlEncoded(String text, Form form) {
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.fields.put(urlDecode(name), urlDecode(value));
		}
	}

	private static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/**
	 * Splits a multipart/form-data body at its boundary. A part with a filename in its
	 * Content-Disposition is a file, the others are UTF-8 text fields.
	 */
	private static void parseMultipart(byte[] body, String boundary, Form form) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			pos += delimiter.length;
			// "--" after the boundary closes the body
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
				break;
			}
			if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
				pos += 2;
			}
			int headersEnd = indexOf(body, headerEnd, pos);
			if (headersEnd < 0) {
				break;
			}
			String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
			int dataStart = headersEnd + headerEnd.length;
			int dataEnd = indexOf(body, nextDelimiter, dataStart);
			if (dataEnd < 0) {
				break;
			}
			String disposition = null;
			for (String line : headers.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-disposition:")) {
					disposition = line.substring(line.indexOf(':') + 1);
				}
			}
			if (disposition != null) {
				String name = headerParameter(disposition, "name");
				String filename = headerParameter(disposition, "filename");
				if (name != null) {
					byte[] data = new byte[dataEnd - dataStart];
					System.arraycopy(body, dataStart, data, 0, data.length);
					if (filename != null) {
						form.files.put(name, data);
					} else {
						form.fields.put(name, new String(data, StandardCharsets.UTF_8));
					}
				}
			}
			pos = dataEnd + 2;
		}
	}

	/** The value of a "; key=value" or "; key="value"" parameter of a header, or null. */
	private static String headerParameter(String header, String key) {
		for (String part : header.split(";")) {
			String p = part.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
				String value = p.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Writes maps (objects), lists (arrays), strings, numbers, booleans and null as JSON. */
	static String toJson(Object value) {
		StringBuilder out = new StringBuilder();
		writeJson(value, out);
		return out.toString();
	}

	private static void writeJson(Object value, StringBuilder out) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof Boolean || value instanceof Number) {
			out.append(value.toString());
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (!first) {
					out.append(',');
				}
				first = false;
				writeString(String.valueOf(entry.getKey()), out);
				out.append(':');
				writeJson(entry.getValue(), out);
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			boolean first = true;
			for (Object item : (List<?>) value) {
				if (!first) {
					out.append(',');
				}
				first = false;
				writeJson(item, out);
			}
			out.append(']');
		} else {
			writeString(value.toString(), out);
		}
	}

	private static void writeString(String s, StringBuilder out) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.append("\\\""); break;
			case '\\': out.append("\\\\"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		out.append('"');
	}

	/** Reads JSON text into maps, lists, strings, numbers (Long or Double), booleans and null. */
	static Object parseJson(String text) {
		JsonReader reader = new JsonReader(text);
		Object value = reader.readValue();
		reader.skipSpace();
		if (reader.pos != text.length()) {
			throw reader.error("trailing text");
		}
		return value;
	}

	private static final class JsonReader {
		final String text;
		int pos;

		JsonReader(String text) {
			this.text = text;
		}

		IllegalArgumentException error(String what) {
			return new IllegalArgumentException("JSON: " + what + " at " + pos);
		}

		void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		void expect(char c) {
			skipSpace();
			if (pos >= text.length() || text.charAt(pos) != c) {
				throw error("expected '" + c + "'");
			}
			pos++;
		}

		Object readValue() {
			skipSpace();
			if (pos >= text.length()) {
				throw error("unexpected end");
			}
			char c = text.charAt(pos);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				pos++;
				skipSpace();
				if (pos < text.length() && text.charAt(pos) == '}') {
					pos++;
					return map;
				}
				while (true) {
					skipSpace();
					String key = readString();
					expect(':');
					map.put(key, readValue());
					skipSpace();
					if (pos < text.length() && text.charAt(pos) == ',') {
						pos++;
					} else {
						expect('}');
						return map;
					}
				}
			} else if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				pos++;
				skipSpace();
				if (pos < text.length() && text.charAt(pos) == ']') {
					pos++;
					return list;
				}
				while (true) {
					list.add(readValue());
					skipSpace();
					if (pos < text.length() && text.charAt(pos) == ',') {
						pos++;
					} else {
						expect(']');
						return list;
					}
				}
			} else if (c == '"') {
				return readString();
			} else if (text.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			} else if (text.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			} else if (text.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			int start = pos;
			while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
			String number = text.substring(start, pos);
			if (number.length() == 0) {
				throw error("unexpected '" + c + "'");
			}
			try {
				if (number.matches("-?\\d+")) {
					return Long.valueOf(number);
				}
				return Double.valueOf(number);
			} catch (NumberFormatException e) {
				throw error("bad number " + number);
			}
		}

		String readString() {
			if (pos >= text.length() || text.charAt(pos) != '"') {
				throw error("expected a string");
			}
			pos++;
			StringBuilder out = new StringBuilder();
			while (pos < text.length()) {
				char c = text.charAt(pos++);
				if (c == '"') {
					return out.toString();
				}
				if (c != '\\') {
					out.append(c);
					continue;
				}
				if (pos >= text.length()) {
					break;
				}
				char e = text.charAt(pos++);
				switch (e) {
				case 'n': out.append('\n'); break;
				case 'r': out.append('\r'); break;
				case 't': out.append('\t'); break;
				case 'b': out.append('\b'); break;
				case 'f': out.append('\f'); break;
				case 'u':
					if (pos + 4 > text.length()) {
						throw error("bad escape");
					}
					out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default: out.append(e);
				}
			}
			throw error("unterminated string");
		}
	}
}
