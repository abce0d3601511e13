// Stand-in for the action helper library's placeholder replacement: each ${Name} in a text becomes
// the value of the parameter of exactly that name, case and spaces included.
package com.ca.nolio.rdk.template.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.OutputParam;

public class ReplacementsHelper {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");

	public static String replaceInputParameters(String text, List<InputParam> inputs) {
		Map<String, String> values = new HashMap<String, String>();
		for (InputParam input : inputs) {
			values.putIfAbsent(input.getName(), input.getValue() == null ? "" : input.getValue());
		}
		return replace(text, values);
	}

	/**
	 * The actions put each output's value in its filter value.
	 */
	public static String replaceOutputParameters(String text, List<OutputParam> outputs) {
		Map<String, String> values = new HashMap<String, String>();
		for (OutputParam output : outputs) {
			values.putIfAbsent(output.getName(), output.getFilterValue() == null ? "" : output.getFilterValue());
		}
		return replace(text, values);
	}

	/**
	 * A parameter with no value gives the empty string; a placeholder that names no parameter stays
	 * as it is.
	 */
	private static String replace(String text, Map<String, String> values) {
		Matcher matcher = PLACEHOLDER.matcher(text);
		StringBuffer replaced = new StringBuffer();
		while (matcher.find()) {
			String value = values.get(matcher.group(1));
			matcher.appendReplacement(replaced, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		matcher.appendTail(replaced);
		return replaced.toString();
	}
}
