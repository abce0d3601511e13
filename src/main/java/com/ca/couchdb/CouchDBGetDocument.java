/*
 * Fetches one CouchDB document, chosen by database name and Id, with an HTTP GET and hands the
 * body back through the Execution Output parameter. execute() passes authType, the seven-entry
 * input list from getInput() and a URL template to RestClientManager. It then stores the body in
 * executionoutput1 through populateOutputParameters, and getActionResult() fills input and output
 * placeholders into the success message. getInput() and getOutput() cache their lists in fields on
 * first use, so later field changes are not seen. populateOutputParameters must therefore run
 * before getOutput() is first called.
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

/**
 * An Action to retrieve a CouchDB Document.
 */
@ActionDescriptor(
		name = "CouchDB - Get Document",
		description = "Dump a databases documents into  an output file.",
		category = "CouchDB")
public class CouchDBGetDocument extends Action {
	
	/**
	 * Returns null, and execute() passes this result straight to restCall as its request-parameter
	 * argument.
	 */
	public HashMap getRequestParameters(){
		return null;
	}
	/**
	 * Also returns null and is passed to restCall as the header argument.
	 */
	public HashMap getHeaders (){
		return null;
	}

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(CouchDBGetDocument.class);
	private static final String SCAPE_CHAR = "\\";
	private static final String CHAR_SET = "UTF-8";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String ENCODING = "Accept-Encoding";
	/**
	 * File name that createOutputLocationFile joins to its directory argument with File.separator.
	 */
	private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";

	/**
	 * Stays null until the first getInput() call builds the list, which is then reused on every
	 * later call.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Filled by the first getOutput() call, which captures the current executionoutput1 as the
	 * filter value.
	 */
	private List<OutputParam> outputParameters = null;


	/**
	 * The user to use in order to authenticate with CouchDB.
	 */
	@ParameterDescriptor(
			name = "user",
			description = "The user to use in order to authenticate with CouchDB.",
			out = false,
			in = true,
			nullable = true,
			order = 10,
			defaultValueAsString = "")
	private String user1;

	/**
	 * The password to use in order to authenticate with CouchDB.
	 */
	@ParameterDescriptor(
			name = "password",
			description = "The password to use in order to authenticate with CouchDB.",
			out = false,
			in = true,
			nullable = true,
			order = 20,
			defaultValueAsString = "")
	private String password2;

	/**
	 * Connection protocol to the CouchDB server.
	 */
	@ParameterDescriptor(
			name = "Protocol",
			description = "Connection protocol to the CouchDB server.",
			out = false,
			in = true,
			nullable = true,
			order = 30,
			defaultValueAsString = "http")
	private String protocol3 = "http";

	/**
	 * The host to connect to CouchDB on.
	 */
	@ParameterDescriptor(
			name = "Host",
			description = "The host to connect to CouchDB on.",
			out = false,
			in = true,
			nullable = true,
			order = 40,
			defaultValueAsString = "localhost")
	private String host4 = "localhost";

	/**
	 * The numeric port that CouchDB is running on.
	 */
	@ParameterDescriptor(
			name = "Port",
			description = "The numeric port that CouchDB is running on.",
			out = false,
			in = true,
			nullable = true,
			order = 50,
			defaultValueAsString = "5984")
	private Integer port5 = 5984;

	/**
	 * The name of the database.
	 */
	@ParameterDescriptor(
			name = "Database Name",
			description = "The name of the database.",
			out = false,
			in = true,
			nullable = true,
			order = 60,
			defaultValueAsString = "")
	private String databasename6;

	/**
	 * The Id of the document to retrieve.
	 */
	@ParameterDescriptor(
			name = "Id",
			description = "The Id of the document to retrieve.",
			out = false,
			in = true,
			nullable = true,
			order = 70,
			defaultValueAsString = "")
	private String id7;
	
	
	/** Authentication type the action will call the RestClientManager with */
	@ParameterDescriptor(name = "authType",
			description = "Authenthication type.",
			out = false,
			in = true,
			nullable = true,
			defaultValueAsString = "Authentication.BASIC",
			order = 80
	)
	private Authentication authType = Authentication.BASIC;

	/**
	 * Standard out from the command execution.
	 */
	@ParameterDescriptor(
			name = "Execution Output",
			description = "Standard out from the command execution.",
			out = true,
			in = false
	)
	private String executionoutput1;

	public String getuser1() {
		return user1;
	}

	/**
	 * The setters change only the field. After getInput() has cached its list, new values set here
	 * do not reach the InputParam entries.
	 */
	public void setuser1(String user1) {
		this.user1 = user1;
	}

	public String getpassword2() {
		return password2;
	}

	public void setpassword2(String password2) {
		this.password2 = password2;
	}

	public String getprotocol3() { return protocol3; }

	public void setprotocol3(String protocol3) {
		this.protocol3 = protocol3;
	}

	public String gethost4() {
		return host4;
	}

	public void sethost4(String host4) {
		this.host4 = host4;
	}

	public Integer getport5() {
		return port5;
	}

	/**
	 * A null port is accepted; getInput() then adds the Port entry without a value.
	 */
	public void setport5(Integer port5) {
		this.port5 = port5;
	}

	public String getdatabasename6() { return databasename6; }

	public void setdatabasename6(String databasename6) {
		this.databasename6 = databasename6;
	}

	public String getid7() {
		return id7;
	}

	/**
	 * The Id becomes the last path segment of the request URL, so an empty Id leaves the URL
	 * ending in the database name followed by a slash.
	 */
	public void setid7(String id7) {
		this.id7 = id7;
	}

	public String getexecutionoutput1() {
		return executionoutput1;
	}

	/**
	 * populateOutputParameters assigns this field after a non-blank response. getOutput() reads it
	 * only while first building its list.
	 */
	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}

	@Override
	public ActionResult execute() {
		// Declared outside the try because the catch returns early, so a value is always assigned
		// once execution passes the try.
		String response;
		try {
			log.debug("A call was received to execute a Restful Action: CouchDB - Get Document");

			RestClientManager restClientManager = new RestClientManager();

			// The ${...} keys in this template use the names set in getInput(), so keep both sides
			// in step when renaming either one.
			response = restClientManager.restCall(HttpMethod.GET, authType, getInput(), "${Protocol}://${Host}:${Port}/${Database Name}/${Id}",
					30, "", "", "", getRequestParameters(), getHeaders());
			
			log.debug("REST call response: " + response);

		} catch (Exception e) {
			// Any exception from building the inputs or from the REST call ends the action here.
			// The failed result carries this text plus the exception message, and executionoutput1
			// keeps its old value.
			String errorMessage = "There was an error trying to execute a REST Call Action: " +
					"'CouchDB - Get Document' for Action Pack: ";
			log.error(errorMessage, e);
			return new ActionResult(false, errorMessage + e.getMessage());
		}


		// Runs before getActionResult() because getOutput(), called inside it, snapshots
		// executionoutput1 the first time it runs.
		populateOutputParameters(response);		
		return getActionResult();
		}

	
	/**
	 * Handles error/success of command response by binding the result to an output parameter
	 * @param output
	 */
	private void populateOutputParameters(String output) {
		// A null, empty or whitespace-only body leaves executionoutput1 unchanged, while execute()
		// still returns a success result.
		if (StringUtils.isBlank(output)) {
			log.debug("Output is empty");
			return;
		}

		try {
			// [\s\S]* matches any characters including line breaks, and find() starts at index 0,
			// so the match is the whole body. A multi-line document, for example, is kept with
			// every line.
			Pattern pattern = Pattern.compile("[\\s\\S]*");
			Matcher matcher = pattern.matcher(output);
			String filteredOutput = null;
			// Because * can match the empty string, find() returns true for any input, so
			// filteredOutput is assigned before String.valueOf sees it.
			if(matcher.find()){
				filteredOutput = matcher.group();
			}

			executionoutput1 = String.valueOf(filteredOutput);
		} catch (PatternSyntaxException e) {
			// The pattern is a constant, so this branch covers only Pattern.compile failing. Both
			// catches only log, so the action still reports success with executionoutput1
			// unchanged.
			log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
		} catch (Exception e) {
			log.error("Caught exception during populating output parameter: Execution Output", e);
		}
	}

	/**
	 * Builds the action result after the action has executed
	 * @return ActionResult
	 */
	private ActionResult getActionResult() {
		// Input placeholders are replaced before output ones. If either replacement throws, the
		// error is logged and a failed result is returned.
		ActionResult actionResult = null;
		try {
			// getInput() returns the cached list that was already used for the REST call. This is
			// the first getOutput() call on execute()'s path, so the filter value is the body
			// stored just before.
			actionResult = new ActionResult(true,
					ReplacementsHelper.replaceOutputParameters(
							ReplacementsHelper.replaceInputParameters("Execution succeeded.", getInput()), getOutput()));
		} catch (Exception e) {
			log.error("There was an error on the replacement of parameters", e);
			actionResult = new ActionResult(false, "There was an error on the replacement of parameters: " + e.getMessage());
		}
		return actionResult;
	}

	/** Method responsible for creating an output Location file to the server's desired local directory
	 *
	 * @param outputLocation local directory to be created for the file
	 * @param resultsFilePayload response received from the webservice execution
	 * @throws ActionException
	 */
	private void createOutputLocationFile(
		String outputLocation,
		String resultsFilePayload)
		throws ActionException {

		//check if the outputLocation place does not exist
		File outputLocPath = new File(outputLocation);

		// mkdirs creates any missing parent directories as well. A path that already exists is
		// used without change.
		if (!outputLocPath.exists()) {
			try {
				outputLocPath.mkdirs();
			} catch (SecurityException se) {
				log.error("Caught security exception while creating output location: " + outputLocation);
				
				// The SecurityException is rethrown as an ActionException, with the original kept
				// as its cause.
				throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
			}
		}

		// For an outputLocation of /tmp/out on a Unix system this yields
		// /tmp/out/rdkWebserviceOutput.txt.
		String outputFilePath = outputLocation + File.separator + WEBSERVICE_OUTPUT;

		try {
			// FileWriter(String) truncates any existing file at this path and encodes the text
			// with the platform default charset.
			FileWriter out = new FileWriter(outputFilePath);

			out.write(resultsFilePayload);
			out.flush();
			out.close();
		} catch (IOException ioe) {
			log.error("Caught IO exception during writing to file");

			// Opening or writing failures are wrapped in an ActionException, with the IOException
			// kept as its cause.
			throw new ActionException("IO exception during writing to file: " + ioe.getMessage(), ioe);
		}
	}




	//Binds variable values to their respective input parameters.
	private List<InputParam> getInput() {
		// Built once per instance. execute() and getActionResult() both call this method and get
		// the same seven entries in the same order.
		if (inputParameters == null) {

			inputParameters = new ArrayList<>();
			
			InputParam inputParam = null;

			//user
			inputParam = new InputParam();
			// The names Protocol, Host, Port, Database Name and Id match the ${...} keys of
			// execute()'s URL template. user and password have no key there and travel only in
			// this list, next to authType.
			inputParam.setName("user");
			inputParam.setVariableName("user");
			inputParam.setType(VarType.String);
			inputParam.setValue(user1);
			inputParameters.add(inputParam);

			//password
			inputParam = new InputParam();
			inputParam.setName("password");
			inputParam.setVariableName("password");
			inputParam.setType(VarType.String);
			inputParam.setValue(password2);
			inputParameters.add(inputParam);
			
			//protocol
			inputParam = new InputParam();
			inputParam.setName("Protocol");
			inputParam.setVariableName("protocol");
			inputParam.setType(VarType.String);
			inputParam.setValue(protocol3);
			inputParameters.add(inputParam);
			
			//host
			inputParam = new InputParam();
			inputParam.setName("Host");
			inputParam.setVariableName("host");
			inputParam.setType(VarType.String);
			inputParam.setValue(host4);
			inputParameters.add(inputParam);
			
			//port
			inputParam = new InputParam();
			inputParam.setName("Port");
			inputParam.setVariableName("port");
			// Port is typed Integer but its value is stored as text, so 5984 becomes the string
			// 5984.
			inputParam.setType(VarType.Integer);
			// When port5 is null setValue is skipped, so the Port entry is still added but carries
			// no value.
			if (port5 != null) {
				inputParam.setValue(port5.toString());
			}
			inputParameters.add(inputParam);
			
			//databasename
			inputParam = new InputParam();
			inputParam.setName("Database Name");
			inputParam.setVariableName("databasename");
			inputParam.setType(VarType.String);
			inputParam.setValue(databasename6);
			inputParameters.add(inputParam);

			//id
			inputParam = new InputParam();
			// Id is added last, matching its place as the final segment of the URL template.
			inputParam.setName("Id");
			inputParam.setVariableName("id");
			inputParam.setType(VarType.String);
			inputParam.setValue(id7);
			inputParameters.add(inputParam);
		}
		return inputParameters;
	}
	
		/**
		 * Builds the single Execution Output entry once, with a REGEX filter. The filter value is
		 * executionoutput1 at that moment, which in execute() is the body or null when no
		 * non-blank response was ever stored.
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
			outputParam.setFilterValue(executionoutput1);
			outputParameters.add(outputParam);
		}
		return outputParameters;
	}
}
