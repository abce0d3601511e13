// Stand-in for the action helper library's REST client: one real HTTP call with
// java.net.HttpURLConnection, its URL and body filled from the action's input parameters.
package com.ca.nolio.rdk.model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.ca.nolio.rdk.dto.Authentication;
import com.ca.nolio.rdk.dto.HttpMethod;
import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.exception.ActionException;
import com.ca.nolio.rdk.template.helper.ReplacementsHelper;

public class RestClientManager {

	/**
	 * Values go into the URL as given, not URL-encoded. Returns the response body; a status of 400
	 * or more throws with the status and the body in the message.
	 */
	public String restCall(HttpMethod method, Authentication authType, List<InputParam> inputs, String urlTemplate,
			int timeoutSeconds, String charset, String contentType, String bodyTemplate,
			HashMap requestParameters, HashMap headers) throws Exception {
		String url = ReplacementsHelper.replaceInputParameters(urlTemplate, inputs);
		String body = ReplacementsHelper.replaceInputParameters(bodyTemplate, inputs);
		if (requestParameters != null && !requestParameters.isEmpty()) {
			List<String> pairs = new ArrayList<String>();
			for (Object entry : requestParameters.entrySet()) {
				Map.Entry<?, ?> parameter = (Map.Entry<?, ?>) entry;
				pairs.add(URLEncoder.encode(String.valueOf(parameter.getKey()), "UTF-8") + "="
						+ URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
			}
			url += (url.contains("?") ? "&" : "?") + StringUtils.join(pairs, "&");
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method.name());
		connection.setConnectTimeout(timeoutSeconds * 1000);
		connection.setReadTimeout(timeoutSeconds * 1000);
		String user = valueOf(inputs, "user");
		if (authType == Authentication.BASIC && StringUtils.isNotEmpty(user)) {
			String password = StringUtils.defaultString(valueOf(inputs, "password"));
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
		if (headers != null) {
			for (Object entry : headers.entrySet()) {
				Map.Entry<?, ?> header = (Map.Entry<?, ?>) entry;
				connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
			}
		}
		if (StringUtils.isNotEmpty(body)) {
			List<String> type = new ArrayList<String>();
			if (StringUtils.isNotEmpty(contentType)) {
				type.add(contentType);
			}
			if (StringUtils.isNotEmpty(charset)) {
				type.add("charset=" + charset);
			}
			if (!type.isEmpty()) {
				connection.setRequestProperty("Content-Type", StringUtils.join(type, "; "));
			}
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(StringUtils.isEmpty(charset) ? "UTF-8" : charset));
			out.close();
		}

		int status = connection.getResponseCode();
		String response = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
		connection.disconnect();
		if (status >= 400) {
			throw new ActionException("HTTP " + status + " from " + method + " " + url + ": " + response, null);
		}
		return response;
	}

	private static String valueOf(List<InputParam> inputs, String name) {
		for (InputParam input : inputs) {
			if (input.getName().equals(name)) {
				return input.getValue();
			}
		}
		return null;
	}

	private static String read(InputStream in) throws Exception {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
