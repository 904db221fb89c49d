/*
 * A Volley request whose body is multipart/form-data: getParams() as text parts and getByteData()
 * as file parts. Subclasses parse the response.
 */
package nl.renmelix.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public abstract class VolleyMultipartRequest<T> extends Request<T> {
	/**
	 * Made once per request, so the header from getBodyContentType and the separators in getBody
	 * match. It must not occur inside any part's text or bytes.
	 */
	private final String boundary = "volley-" + System.currentTimeMillis();
	private final Response.Listener<T> mListener;

	public VolleyMultipartRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
	}

	@Override
	protected void deliverResponse(T response) {
		mListener.onResponse(response);
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data;boundary=" + boundary;
	}

	/**
	 * Subclasses override this for file parts; each key becomes a field name. The default null
	 * means text parts only.
	 */
	protected Map<String, DataPart> getByteData() throws AuthFailureError {
		return null;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			Map<String, String> params = getParams();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					writeText(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n");
				}
			}
			Map<String, DataPart> data = getByteData();
			if (data != null) {
				for (Map.Entry<String, DataPart> entry : data.entrySet()) {
					DataPart part = entry.getValue();
					writeText(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + part.fileName + "\"\r\n"
							+ "Content-Type: " + part.type + "\r\n\r\n");
					// A part with null content is still sent, with headers and an empty body.
					if (part.content != null) {
						body.write(part.content);
					}
					writeText(body, "\r\n");
				}
			}
			writeText(body, "--" + boundary + "--\r\n");
		} catch (IOException e) {
			// Writing to the in-memory stream declares IOException, and getBody may only throw
			// AuthFailureError, so the error is wrapped.
			throw new AuthFailureError(e.getMessage(), e);
		}
		return body.toByteArray();
	}

	private static void writeText(ByteArrayOutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Read only by getBody, which writes fileName and type into the part headers and content as
	 * the raw bytes.
	 */
	public static class DataPart {
		private final String fileName;
		private final byte[] content;
		private final String type;

		public DataPart(String fileName, byte[] content, String type) {
			this.fileName = fileName;
			this.content = content;
			this.type = type;
		}
	}
}
