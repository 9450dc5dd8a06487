/*
 * Collects string, stream and byte-array parameters and serializes them into a POST body. The body
 * is URL-encoded form text when only strings are present, and multipart/form-data once any stream
 * or byte parameter is added. getContentType decides the format, getParams builds the bytes to
 * match, and getBoundary gives the boundary the caller must put in the Content-Type header.
 * Multipart parts are appended to the shared out buffer in the order strings, streams, then byte
 * arrays.
 */
package com.valberel.util.http;

import com.valberel.util.MyByteArrayOutputStream;
import com.valberel.util.URLEncodedUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class RequestParams {

	public static final String genic_form = "application/x-www-form-urlencoded";
	public static final String multi_form = "multipart/form-data";

	/**
	 * Each map is created on the first put of its kind; a repeated key replaces the earlier value
	 * of the same kind.
	 */
	private Map<String, String> strParams;
	private Map<String, StreamWrapper> streamParams;
	private Map<String, BytesWrapper> bytesParams;

	private final String STR_CR_LF = "\r\n";
	private final byte[] CR_LF = STR_CR_LF.getBytes();

	/**
	 * This is the header boundary; the body lines add a leading "--", and the closing line also
	 * adds a trailing "--", as multipart framing requires.
	 */
	private final String boundary = "----WebKitFormBoundaryKBAoWUddKynhXbcp";
	private final byte[] boundaryLine = "------WebKitFormBoundaryKBAoWUddKynhXbcp\r\n"
			.getBytes();
	private final byte[] boundaryEnd = "------WebKitFormBoundaryKBAoWUddKynhXbcp--\r\n"
			.getBytes();

	private final String APPLICATION_OCTET_STREAM = "application/octet-stream";
	private final byte[] TRANSFER_ENCODING_BINARY = "Content-Transfer-Encoding: binary\r\n"
			.getBytes();

	/**
	 * Charset for encoding form text, multipart header lines and string values; change it with
	 * setContentEncoding before calling getParams.
	 */
	private String contentEncoding = "UTF-8";

	private MyByteArrayOutputStream out;

	public RequestParams() {
		this.out = new MyByteArrayOutputStream();
	}

	public void put(String key, String value) {
		if (strParams == null) {
			strParams = new HashMap<String, String>();
		}
		strParams.put(key, value);
	}

	/**
	 * The short stream overloads pass an empty filename and autoClose true, so the stream is
	 * closed after it is copied into the body.
	 */
	public void put(String key, InputStream inputStream) {
		put(key, inputStream, "", null, true);
	}

	public void put(String key, InputStream inputStream, String contentType) {
		put(key, inputStream, "", contentType, true);
	}

	public void put(String key, InputStream inputStream, String streamName,
			String contentType, boolean autoClose) {
		if (streamParams == null) {
			streamParams = new HashMap<String, StreamWrapper>();
		}
		streamParams.put(key, new StreamWrapper(streamName, inputStream,
				contentType, autoClose));
	}

	public void put(String key, byte[] bytes) {
		put(key, bytes, null, null);
	}

	public void put(String key, byte[] bytes, String bytesName) {
		put(key, bytes, bytesName, null);
	}

	public void put(String key, byte[] bytes, String bytesName,
			String contentType) {
		if (bytesParams == null) {
			bytesParams = new HashMap<String, BytesWrapper>();
		}
		bytesParams.put(key, new BytesWrapper(bytesName, bytes, contentType));
	}

	public byte[] getParams() throws IOException {
		// Serializes in the format getContentType reports, so the body matches the header the
		// caller sets from that method.
		if (getContentType().equals(multi_form)) {
			return this.createMultipartParams();
		} else {
			return this.createFormParams();
		}
	}

	private byte[] createFormParams() throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();

		if (strParams != null) {
			// Writes "&" before every pair but the first, so two pairs come out as
			// key1=value1&key2=value2 with both sides encoded, in HashMap order, which is
			// unspecified. With no string parameters the body is empty.
			for (Map.Entry<String, String> entry : strParams.entrySet()) {
				if (result.length() > 0) {
					result.append("&");
				}

				result.append(URLEncodedUtils.encode(entry.getKey(),
						contentEncoding));
				result.append("=");
				result.append(URLEncodedUtils.encode(entry.getValue(),
						contentEncoding));
			}
		}
		return result.toString().getBytes();
	}

	private byte[] createMultipartParams() throws IOException {

		if (strParams != null) {
			for (Map.Entry<String, String> entry : strParams.entrySet()) {
				addPart(entry.getKey(), entry.getValue());
			}
		}

		if (streamParams != null && streamParams.size() > 0) {
			for (Map.Entry<String, StreamWrapper> entry : this.streamParams
					.entrySet()) {
				addPart(entry.getKey(), entry.getValue());
			}
		}

		if (bytesParams != null && bytesParams.size() > 0) {
			for (Map.Entry<String, BytesWrapper> entry : this.bytesParams
					.entrySet()) {
				addPart(entry.getKey(), entry.getValue());
			}
		}

		// Only one closing boundary is written, after all parts; each part began with its own
		// boundaryLine.
		out.write(boundaryEnd);

		return out.toByteArray();
	}

	private void addPart(String key, String value) {
		addPart(key, value, "text/plain");
	}

	private void addPart(String key, String value, String contentType) {
		try {
			out.write(boundaryLine);
			out.write(createContentDisposition(key));
			out.write(createContentType(contentType));
			// The lone CR_LF ends the part headers; the value follows, then a CR_LF before the
			// next boundary.
			out.write(CR_LF);
			out.write(value.getBytes(contentEncoding));
			out.write(CR_LF);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addPart(String key, StreamWrapper wraper) throws IOException {
		out.write(boundaryLine);
		out.write(createContentDisposition(key, wraper.streamName));
		out.write(createContentType(wraper.contentType));
		out.write(TRANSFER_ENCODING_BINARY);
		out.write(CR_LF);

		byte[] tmp = new byte[4096];
		int l;
		// Copies the stream to its end in 4096-byte chunks, so the whole stream ends up held in
		// memory inside out.
		while ((l = wraper.inputStream.read(tmp)) != -1) {
			out.write(tmp, 0, l);
		}
		out.write(CR_LF);
		out.flush();
		// The stream is closed only after a full copy; if reading throws, the exception propagates
		// and the stream stays open.
		if (wraper.autoClose) {
			wraper.inputStream.close();
		}
	}

	public void addPart(String key, BytesWrapper wraper) throws IOException {
		out.write(boundaryLine);
		out.write(createContentDisposition(key, wraper.bytesName));
		out.write(createContentType(wraper.contentType));
		out.write(TRANSFER_ENCODING_BINARY);
		out.write(CR_LF);

		out.write(wraper.bytes);
		out.write(CR_LF);
		out.flush();
	}

	private byte[] createContentDisposition(String key)
			throws UnsupportedEncodingException {
		return ("Content-Disposition: form-data; name=\"" + key + "\""
				+ STR_CR_LF).getBytes(contentEncoding);
	}

	private byte[] createContentDisposition(String key, String streamName)
			throws UnsupportedEncodingException {
		return ("Content-Disposition: form-data; name=\"" + key + "\"; " +
				"filename=\"" + streamName + "\"" + STR_CR_LF)
				.getBytes(contentEncoding);
	}

	private byte[] createContentType(String type) {
		String result = "Content-Type: " + normalizeContentType(type)
				+ STR_CR_LF;
		return result.getBytes();
	}

	private String normalizeContentType(String type) {
		// Parts without an explicit type, such as byte arrays put without one, are labelled
		// application/octet-stream; string parts always pass text/plain.
		return ((type == null) ? APPLICATION_OCTET_STREAM : type);
	}

	public String getContentType() {
		// Any non-empty stream or byte map switches to multipart. For example, two strings alone
		// give form encoding, but adding one byte array sends all three as multipart parts.
		if ((streamParams != null && streamParams.size() > 0)
				|| (bytesParams != null && bytesParams.size() > 0)) {
			return multi_form;
		} else {
			return genic_form;
		}
	}

	public String getBoundary() {
		return boundary;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	private class StreamWrapper {
		public InputStream inputStream;
		public String streamName;
		public String contentType;
		boolean autoClose;

		public StreamWrapper(String streamName, InputStream inputStream,
				String contentType, boolean autoClose) {
			this.inputStream = inputStream;
			this.streamName = streamName;
			this.contentType = contentType;
			this.autoClose = autoClose;
		}
	}

	private class BytesWrapper {
		public String bytesName;
		public byte[] bytes;
		public String contentType;

		public BytesWrapper(String bytesName, byte[] bytes, String contentType) {
			this.bytesName = bytesName;
			this.bytes = bytes;
			this.contentType = contentType;
		}
	}
}
