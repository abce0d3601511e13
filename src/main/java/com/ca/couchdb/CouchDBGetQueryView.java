/*
 * Runs a CouchDB view query with an extra query-string term as a platform action over HTTP GET,
 * and returns the raw reply as its output parameter. The annotated fields hold the user's inputs.
 * execute first calls getInput, which copies them once into a cached InputParam list, and passes
 * that list to RestClientManager.restCall with a URL template whose ${...} placeholders spell the
 * same parameter names. populateOutputParameters stores the reply in executionOutput; only after
 * that does getActionResult call getOutput, which caches an OutputParam built from that field.
 * Both lists are built on first use and then reused, so field changes made after the first execute
 * call do not reach later calls.
 */
package com.ca.couchdb;

import com.ca.nolio.rdk.dto.Authentication;
import com.ca.nolio.rdk.dto.FilterType;
import com.ca.nolio.rdk.dto.HttpMethod;
import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.OutputParam;
import com.ca.nolio.rdk.dto.VarType;
import com.ca.nolio.rdk.dto.exception.ActionException;
import com.ca.nolio.rdk.model.RestClientManager;
import com.ca.nolio.rdk.template.helper.ReplacementsHelper;
import com.nolio.platform.shared.api.ActionDescriptor;
import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.api.ParameterDescriptor;
import com.nolio.platform.shared.datamodel.Action;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@ActionDescriptor(name = "CouchDB - Get Query View", description = "Retrieve a CouchDB Query View from a database.", category = "CouchDB")
public class CouchDBGetQueryView extends Action {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(CouchDBGetQueryView.class);

	private static final String SCAPE_CHAR = "\\";
	private static final String CHAR_SET = "UTF-8";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String ENCODING = "Accept-Encoding";
	private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";

	/**
	 * Both lists start null, are filled on first use by getInput and getOutput, and are returned
	 * unchanged afterwards, so they keep the field values read at that first call.
	 */
	private List<InputParam> inputParameters = null;
	private List<OutputParam> outputParameters = null;

	// @formatter:off
	
	@ParameterDescriptor(name = "user", 
			description = "The user to use in order to authenticate with CouchDB.", 
			out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
	private String user;
	
	@ParameterDescriptor(name = "password", 
			description = "The password to use in order to authenticate with CouchDB.", 
			out = false, in = true, nullable = true, order = 20, defaultValueAsString = "")
	private String password;
	
	/**
	 * Field initializers repeat each descriptor's defaultValueAsString (http, localhost, 5984), so
	 * an instance with nothing injected still yields those connection values.
	 */
	@ParameterDescriptor(name = "Protocol", 
			description = "Connection protocol to the CouchDB server.", 
			out = false, in = true, nullable = true, order = 30, defaultValueAsString = "http")
	private String protocol = "http";
	
	@ParameterDescriptor(name = "Host", 
			description = "The host to connect to CouchDB on.", 
			out = false, in = true, nullable = true, order = 40, defaultValueAsString = "localhost")
	private String host = "localhost";
	
	/**
	 * Port is an Integer and may be null; getInput then adds the Port entry without a value.
	 */
	@ParameterDescriptor(name = "Port", 
			description = "The numeric port that CouchDB is running on.", 
			out = false, in = true, nullable = true, order = 50, defaultValueAsString = "5984")
	private Integer port = 5984;
	
	@ParameterDescriptor(name = "Database Name", 
			description = "The name of the database.", 
			out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
	private String databaseName;
	
	@ParameterDescriptor(name = "Application", 
			description = "The name of the database.",
			out = false, in = true, nullable = true, order = 70, defaultValueAsString = "")
	private String application;
	
	@ParameterDescriptor(name = "View Name", 
			description = "The name of the database.", 
			out = false, in = true, nullable = true, order = 80, defaultValueAsString = "")
	private String viewName;

	/**
	 * Term and Value are named only by the URL template's query string ?${Term}=${Value} in
	 * execute, after the view path.
	 */
	@ParameterDescriptor(name = "Term", 
			description = "The name of the database.", 
			out = false, in = true, nullable = true, order = 90, defaultValueAsString = "")
	private String term;

	@ParameterDescriptor(name = "Value", 
			description = "The name of the database.", 
			out = false, in = true, nullable = true, order = 100, defaultValueAsString = "")
	private String value;

	/**
	 * authType goes straight to restCall as its own argument rather than through the InputParam
	 * list; it starts as BASIC.
	 */
	@ParameterDescriptor(name = "authType", 
			description = "Authenthication type.", 
			out = false, in = true, nullable = true, defaultValueAsString = "Authentication.BASIC", order = 110)
	private Authentication authType = Authentication.BASIC;

	
	/**
	 * This is the only output field. populateOutputParameters writes the response text here, and
	 * getOutput copies it into the Execution Output parameter's filter value.
	 */
	@ParameterDescriptor(name = "Execution Output", 
			description = "Standard out from the command execution.", 
			out = true, in = false)
	private String executionOutput;

	// @formatter:on

	public String getuser1() {
		return this.user;
	}

	public void setuser1(String user) {
		this.user = user;
	}
	
	public String getpassword2() {
		return this.password;
	}

	public void setpassword2(String password) {
		this.password = password;
	}

	public String getprotocol3() {
		return this.protocol;
	}

	public void setprotocol3(String protocol) {
		this.protocol = protocol;
	}

	public String gethost4() {
		return this.host;
	}

	public void sethost4(String host) {
		this.host = host;
	}

	public Integer getport5() {
		return this.port;
	}

	public void setport5(Integer port) {
		this.port = port;
	}

	public String getdatabasename6() {
		return this.databaseName;
	}

	public void setdatabasename6(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getapplication7() {
		return this.application;
	}

	public void setapplication7(String application) {
		this.application = application;
	}

	public String getviewname8() {
		return this.viewName;
	}

	public void setviewname8(String viewName) {
		this.viewName = viewName;
	}

	public String getterm9() {
		return this.term;
	}

	public void setterm9(String term) {
		this.term = term;
	}

	public String getvalue10() {
		return this.value;
	}

	public void setvalue10(String value) {
		this.value = value;
	}

	public String getexecutionoutput1() {
		return this.executionOutput;
	}

	public void setexecutionoutput1(String executionOutput) {
		this.executionOutput = executionOutput;
	}

	@Override
	public ActionResult execute() {
		// On success, restCall's return value replaces this text. On any exception the method
		// returns before response is read.
		String response = "NO RESPONSE";
		try {
			log.debug("A call was received to execute a Restful Action: CouchDB - Get Query View");

			// The template's placeholders are the Name values set in getInput: Protocol, Host,
			// Port, Database Name, Application, View Name, Term and Value. This is the first
			// getInput call, so it fixes the cached values. The number 30 and the three empty
			// strings are passed as given, along with the null maps from getRequestParameters and
			// getHeaders.
			response = new RestClientManager().restCall(HttpMethod.GET, authType, getInput(),
					"${Protocol}://${Host}:${Port}/${Database Name}/_design/${Application}/_view/${View Name}?${Term}=${Value}", 30, "", "", "", getRequestParameters(),
					getHeaders());

			log.debug("REST call response: " + response);

		} catch (Exception e) {
			String logError = "There was an error trying to execute a REST Call Action: 'CouchDB - Get Query View' for Action Pack: ";
			log.error(logError, e);
			return new ActionResult(false, logError + e.getMessage());
		}
		// This must run before getActionResult, because getOutput builds and caches its
		// OutputParam from executionOutput on its first call there.
		populateOutputParameters(response);

		return getActionResult();

	}

	private void populateOutputParameters(String response) {
		// A null, empty or whitespace-only response leaves executionOutput unchanged, which is
		// null on a fresh instance.
		if (StringUtils.isBlank(response)) {
			log.debug("Output is empty");
			return;
		}

		try {

			// The class [\s\S] matches every character, including line breaks, and find starts at
			// index 0 and is greedy, so the group is the whole response: a reply of {"rows":[]}
			// spread over two lines is stored as those same two lines.
			Pattern pattern = Pattern.compile("[\\s\\S]*");
			Matcher matcher = pattern.matcher(response);
			String resultExecutionOutput = null;
			if (matcher.find()) {
				resultExecutionOutput = matcher.group();
			}
			// This pattern can match the empty string, so find always succeeds. The value is
			// therefore never null here, and String.valueOf never produces the text null.
			executionOutput = String.valueOf(resultExecutionOutput);
		} catch (PatternSyntaxException pse) {
			log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
		} catch (Exception e) {
			log.error("Caught exception during populating output parameter: Execution Output", e);
		}
	}

	/**
	 * Passes the fixed text Execution succeeded. through ReplacementsHelper.replaceInputParameters
	 * with the input list, then through replaceOutputParameters with the output list. If either
	 * helper throws, the result becomes a failure carrying the exception message.
	 */
	private ActionResult getActionResult() {
		ActionResult result = null;
		try {
			// getOutput is first called here, after populateOutputParameters, so its cached entry
			// holds the response.
			result = new ActionResult(true,
					ReplacementsHelper.replaceOutputParameters(
							ReplacementsHelper.replaceInputParameters("Execution succeeded.", getInput()),
							getOutput()));
		} catch (Exception e) {
			log.error("There was an error on the replacement of parameters", e);
			result = new ActionResult(false, "There was an error on the replacement of parameters: " + e.getMessage());
		}
		return result;
	}

	/*
	 * Writes the given text to the web service output file inside the given
	 * location, creating the location if it does not exist.
	 * 
	 * @param replaceOutputLoc
	 * 
	 * @param replaceOutputString
	 * 
	 * @throws ActionException
	 */
	private void createOutputLocationFile(String replaceOutputLoc, String replaceOutputString) throws ActionException {

		// The location is treated as a directory. If it is absent, mkdirs creates it along with
		// any missing parents; a SecurityException is wrapped in ActionException.
		File file = new File(replaceOutputLoc);
		if (!file.exists()) {
			try {
				file.mkdirs();
			} catch (SecurityException se) {
				log.error("Caught security exception while creating output location: " + replaceOutputLoc);
				throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
			}
		}
		// The file name is fixed, so for location /tmp/out on a Unix-like system the target is
		// /tmp/out/rdkWebserviceOutput.txt.
		String outputFile = replaceOutputLoc + File.separator + WEBSERVICE_OUTPUT;
		try {
			// FileWriter opened without an append flag truncates an existing file, so each call
			// replaces earlier content. Write failures surface as ActionException.
			FileWriter writer = new FileWriter(outputFile);
			writer.write(replaceOutputString);
			writer.flush();
			writer.close();
		} catch (IOException ioe) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException("IO exception during writing to file: " + ioe.getMessage(), ioe);
		}
	}

	/**
	 * Builds the list once, in a fixed order. Each entry gets a display name that matches a URL
	 * placeholder, a lower-case variable name and a type, and its value is read from the field at
	 * that moment.
	 */
	private List<InputParam> getInput() {
		if (inputParameters == null) {
			inputParameters = new ArrayList<>();
			InputParam inputParam = null;

			inputParam = new InputParam();
			inputParam.setName("user");
			inputParam.setVariableName("user");
			inputParam.setType(VarType.String);
			inputParam.setValue(user);
			inputParameters.add(inputParam);
			
			inputParam = new InputParam();
			inputParam.setName("password");
			inputParam.setVariableName("password");
			inputParam.setType(VarType.String);
			inputParam.setValue(password);
			inputParameters.add(inputParam);
			
			inputParam = new InputParam();
			inputParam.setName("Protocol");
			inputParam.setVariableName("protocol");
			inputParam.setType(VarType.String);
			inputParam.setValue(protocol);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Host");
			inputParam.setVariableName("host");
			inputParam.setType(VarType.String);
			inputParam.setValue(host);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Port");
			inputParam.setVariableName("port");
			inputParam.setType(VarType.Integer);
			// Port is the only Integer entry. Its value is stored as text, so 5984 becomes "5984";
			// a null port leaves the value unset.
			if (port != null) {
				inputParam.setValue(port.toString());
			}
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Database Name");
			inputParam.setVariableName("databasename");
			inputParam.setType(VarType.String);
			inputParam.setValue(databaseName);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Application");
			inputParam.setVariableName("application");
			inputParam.setType(VarType.String);
			inputParam.setValue(application);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("View Name");
			inputParam.setVariableName("viewname");
			inputParam.setType(VarType.String);
			inputParam.setValue(viewName);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Term");
			inputParam.setVariableName("term");
			inputParam.setType(VarType.String);
			inputParam.setValue(term);
			inputParameters.add(inputParam);

			inputParam = new InputParam();
			inputParam.setName("Value");
			inputParam.setVariableName("value");
			inputParam.setType(VarType.String);
			inputParam.setValue(value);
			inputParameters.add(inputParam);

		}

		return inputParameters;
	}

	/**
	 * Builds one OutputParam with filter type REGEX, whose filter value is executionOutput as it
	 * stands at the first call. That snapshot is reused afterwards.
	 */
	private List<OutputParam> getOutput() {
		if (outputParameters == null) {
			outputParameters = new ArrayList<>();
			OutputParam outputParam = null;

			outputParam = new OutputParam();
			outputParam.setName("Execution Output");
			outputParam.setVariableName("executionoutput");
			outputParam.setType(VarType.String);
			outputParam.setFilterType(FilterType.REGEX);
			outputParam.setFilterValue(executionOutput);
			outputParameters.add(outputParam);

		}

		return outputParameters;
	}

	/**
	 * Returns null; execute passes this as restCall's request-parameter argument.
	 */
	public HashMap getRequestParameters() {
		return null;
	}

	/**
	 * Returns null; execute passes this as restCall's header argument.
	 */
	public HashMap getHeaders() {
		return null;
	}
}
