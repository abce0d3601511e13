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
 * Updates a CouchDB document with an HTTP PUT to /database/id. It sends the given revision and
 * fields as a JSON body and exposes the response as Execution Output.
 */
@ActionDescriptor(name = "CouchDB - Update Document", description = "Update a document in a CouchDB database.", category="CouchDB")
public class CouchDBUpdateDocument extends Action {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(CouchDBUpdateDocument.class);
	private static final String SCAPE_CHAR = "\\";
	private static final String CHAR_SET = "UTF-8";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String ENCODING = "Accept-Encoding";
	private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";
	private List<InputParam> inputParameters = null;
	private List<OutputParam> outputParameters = null;
	
	@ParameterDescriptor(
			name = "user",
			description = "The user to use in order to authenticate with CouchDB.",
			out = false,
			in = true,
			nullable = true,
			order = 10,
			defaultValueAsString = ""
	)
	private String user1;

	/**
	 * Getter for parameter user1
	 * @return a String representing the value for user1
	 */
	public String getuser1() {
		return user1;
	}
	/**
	 * Setter for parameter user1
	 * @param user1 a String representing the value for user1
	 */
	public void setuser1(String user1) {
		this.user1 = user1;
	}

	
	@ParameterDescriptor(
			name = "password",
			description = "The password to use in order to authenticate with CouchDB.",
			out = false,
			in = true,
			nullable = true,
			order = 20,
			defaultValueAsString = ""
	)
	private String password2;

	/**
	 * Getter for parameter password2
	 * @return a String representing the value for password2
	 */
	public String getpassword2() {
		return password2;
	}
	/**
	 * Setter for parameter password2
	 * @param password2 a String representing the value for password2
	 */
	public void setpassword2(String password2) {
		this.password2 = password2;
	}

	
	@ParameterDescriptor(
			name = "Protocol",
			description = "Connection protocol to the CouchDB server.",
			out = false,
			in = true,
			nullable = true,
			order = 30,
			defaultValueAsString = "http"
	)
	private String protocol3 = "http";

	/**
	 * Getter for parameter protocol3
	 * @return a String representing the value for protocol3
	 */
	public String getprotocol3() {
		return protocol3;
	}
	/**
	 * Setter for parameter protocol3
	 * @param protocol3 a String representing the value for protocol3
	 */
	public void setprotocol3(String protocol3) {
		this.protocol3 = protocol3;
	}

	
	@ParameterDescriptor(
			name = "Host",
			description = "The host to connect to CouchDB on.",
			out = false,
			in = true,
			nullable = true,
			order = 40,
			defaultValueAsString = "localhost"
	)
	private String host4 = "localhost";

	/**
	 * Getter for parameter host4
	 * @return a String representing the value for host4
	 */
	public String gethost4() {
		return host4;
	}
	/**
	 * Setter for parameter host4
	 * @param host4 a String representing the value for host4
	 */
	public void sethost4(String host4) {
		this.host4 = host4;
	}

	
	@ParameterDescriptor(
			name = "Port",
			description = "The numeric port that CouchDB is running on.",
			out = false,
			in = true,
			nullable = true,
			order = 50,
			defaultValueAsString = "5984"
	)
	private Integer port5 = 5984;

	/**
	 * Getter for parameter port5
	 * @return an Integer representing the value for port5
	 */
	public Integer getport5() {
		return port5;
	}
	/**
	 * Setter for parameter port5
	 * @param port5 an Integer representing the value for port5
	 */
	public void setport5(Integer port5) {
		this.port5 = port5;
	}

	
	@ParameterDescriptor(
			name = "Database Name",
			description = "The name of the database to update.",
			out = false,
			in = true,
			nullable = true,
			order = 60,
			defaultValueAsString = ""
	)
	private String databasename6;

	/**
	 * Getter for parameter databasename6
	 * @return a String representing the value for databasename6
	 */
	public String getdatabasename6() {
		return databasename6;
	}
	/**
	 * Setter for parameter databasename6
	 * @param databasename6 a String representing the value for databasename6
	 */
	public void setdatabasename6(String databasename6) {
		this.databasename6 = databasename6;
	}

	
	@ParameterDescriptor(
			name = "Id",
			description = "The Id of the document to update.",
			out = false,
			in = true,
			nullable = true,
			order = 70,
			defaultValueAsString = ""
	)
	private String id7;

	/**
	 * Getter for parameter id7
	 * @return a String representing the value for id7
	 */
	public String getid7() {
		return id7;
	}
	/**
	 * Setter for parameter id7
	 * @param id7 a String representing the value for id7
	 */
	public void setid7(String id7) {
		this.id7 = id7;
	}

	
	@ParameterDescriptor(
			name = "Revision",
			description = "Revision of the document to update.",
			out = false,
			in = true,
			nullable = true,
			order = 80,
			defaultValueAsString = ""
	)
	private String revision8;

	/**
	 * Getter for parameter revision8
	 * @return a String representing the value for revision8
	 */
	public String getrevision8() {
		return revision8;
	}
	/**
	 * Setter for parameter revision8
	 * @param revision8 a String representing the value for revision8
	 */
	public void setrevision8(String revision8) {
		this.revision8 = revision8;
	}

	
	@ParameterDescriptor(
			name = "Fields",
			description = "Comma separated array of fields with their values (e.g. \"name\": \"value\").",
			out = false,
			in = true,
			nullable = true,
			order = 90,
			defaultValueAsString = ""
	)
	private String fields9;

	/**
	 * Getter for parameter fields9
	 * @return a String representing the value for fields9
	 */
	public String getfields9() {
		return fields9;
	}
	/**
	 * Setter for parameter fields9
	 * @param fields9 a String representing the value for fields9
	 */
	public void setfields9(String fields9) {
		this.fields9 = fields9;
	}

	
	@ParameterDescriptor(
			name = "authType",
			description = "Authenthication type.",
			out = false,
			in = true,
			nullable = true,
			defaultValueAsString = "Authentication.BASIC",
			order = 100
	)
	private Authentication authType = Authentication.BASIC;

	/**
	 * Always returns null. The value is passed unchanged to restCall as the headers argument, and
	 * getRequestParameters() likewise supplies the request parameters.
	 */
	public HashMap getHeaders() {
		return null;
	}
	public HashMap getRequestParameters() {
		return null;
	}
	
	@ParameterDescriptor(
			name = "Execution Output",
			description = "Standard out from the command execution.",
			out = true,
			in = false
	)
	private String executionoutput1;

	/**
	 * Getter for parameter executionoutput1
	 * @return a String representing the value for executionoutput1
	 */
	public String getexecutionoutput1() {
		return executionoutput1;
	}
	/**
	 * Setter for parameter executionoutput1
	 * @param executionoutput1 a String representing the value for executionoutput1
	 */
	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}
	
	@Override
	public ActionResult execute()
	{
		// Any return from restCall replaces this value, including null. populateOutputParameters
		// skips null or blank responses.
		String responseString = "NO RESPONSE";
		try {
			log.debug("A call was received to execute a Restful Action: CouchDB - Update Document");
			// The URL and the body use the names set in getInput() (${Database Name}, ${Revision},
			// ${Fields}). Both must stay in step with getInput().
			// With revision 1-a and fields "x": 1 the body becomes {"_rev":"1-a", "x": 1}.
			responseString = new RestClientManager().restCall(
					HttpMethod.PUT,
					authType,
					getInput(),
					"${Protocol}://${Host}:${Port}/${Database Name}/${Id}",
					30,
					"utf-8",
					"application/json",
					"{\"_rev\":\"${Revision}\", ${Fields}}",
					getRequestParameters(),
					getHeaders());
			log.debug("REST call response: "+responseString);
		} catch (Exception e) {
			// The exception message is appended directly after "for Action Pack: ".
			final String errorMessage = "There was an error trying to execute a REST Call Action: 'CouchDB - Update Document' for Action Pack: ";
		    log.error(errorMessage, e);
			return new ActionResult(false, errorMessage + e.getMessage());
		}
		populateOutputParameters(responseString);
		return getActionResult();
	}
	 
	/**
	 * Stores the whole response in executionoutput1. A null or blank response leaves the field
	 * unchanged.
	 */
	private void populateOutputParameters(String actionOutput) {
		if (StringUtils.isBlank(actionOutput)) {
			log.debug("Output is empty");
			return;
		}
		try {
			// [\s\S]* matches everything including line breaks and may match empty, so find()
			// always succeeds at index 0 and captures the full response.
			final Pattern pattern = Pattern.compile("[\\s\\S]*");
			final Matcher matcher = pattern.matcher(actionOutput);
			String filtered = null;
			if (matcher.find()) {
				filtered = matcher.group();
			}
			executionoutput1 = String.valueOf(filtered);
		} catch (PatternSyntaxException e) {
			log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
		} catch (Exception e) {
			log.error("Caught exception during populating output parameter: Execution Output", e);
		}
	}
	
	/**
	 * Returns a failed result if placeholder replacement throws.
	 */
	private ActionResult getActionResult()
	{
		ActionResult actionResult = null;

		try {
			String successMessage = "Execution succeeded.";
			successMessage = ReplacementsHelper.replaceInputParameters(successMessage, getInput());
			successMessage = ReplacementsHelper.replaceOutputParameters(successMessage, getOutput());
			actionResult = new ActionResult(true, successMessage);
		} catch (Exception e) {
			log.error("There was an error on the replacement of parameters", e);
			actionResult = new ActionResult(false, "There was an error on the replacement of parameters: " + e.getMessage());
		}
		return actionResult;
	}
	
	/**
	 * Creates outputLocation if it is missing and writes fileContent to rdkWebserviceOutput.txt
	 * there, replacing any earlier content.
	 */
	private void createOutputLocationFile(String outputLocation, String fileContent) throws ActionException
	{
		File file = new File(outputLocation);
		if (!file.exists()) {
			try {
				file.mkdirs();
			} catch (SecurityException e) {
				log.error("Caught security exception while creating output location: "+outputLocation);
				throw new ActionException("Security exception while creating output location: "+e.getMessage(), e);
			}
		}
		String filePath =  outputLocation+File.separator+ WEBSERVICE_OUTPUT;
		try {
			FileWriter writer = new FileWriter(filePath);
			writer.write(fileContent);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException("IO exception during writing to file: "+e.getMessage(), e);
		}
	}
	
	private List<InputParam> getInput()
	{
		// Built once per instance. Field values are read only on the first call, which happens
		// inside execute(), so setters must run before execute() for their values to be sent.
		if (this.inputParameters == null) {
			this.inputParameters = new ArrayList<>();
			InputParam param = null;
			param = new InputParam();
			param.setName("user");
			param.setVariableName("user");
			param.setType(VarType.String);
			param.setValue(user1);
			this.inputParameters.add(param);

			param = new InputParam();
			param.setName("password");
			param.setVariableName("password");
			param.setType(VarType.String);
			param.setValue(password2);
			this.inputParameters.add(param);

			param = new InputParam();
			param.setName("Protocol");
			param.setVariableName("protocol");
			param.setType(VarType.String);
			param.setValue(protocol3);
			this.inputParameters.add(param);

			param = new InputParam();
			param.setName("Host");
			param.setVariableName("host");
			param.setType(VarType.String);
			param.setValue(host4);
			this.inputParameters.add(param);

			param = new InputParam();
			param.setName("Port");
			param.setVariableName("port");
			param.setType(VarType.Integer);
			// A null port skips setValue, so this parameter keeps whatever value InputParam starts
			// with rather than the text "null".
			if (port5 != null) {
				param.setValue(port5.toString());
			}
			this.inputParameters.add(param);

			param = new InputParam();
			param.setName("Database Name");
			param.setVariableName("databasename");
			param.setType(VarType.String);
			param.setValue(databasename6);
			this.inputParameters.add(param);

			param = new InputParam();
			param.setName("Id");
			param.setVariableName("id");
			param.setType(VarType.String);
			param.setValue(id7);
			this.inputParameters.add(param);

			param = new InputParam();
			param.setName("Revision");
			param.setVariableName("revision");
			param.setType(VarType.String);
			param.setValue(revision8);
			this.inputParameters.add(param);

			param = new InputParam();
			param.setName("Fields");
			param.setVariableName("fields");
			param.setType(VarType.String);
			param.setValue(fields9);
			this.inputParameters.add(param);

		}
		return this.inputParameters;
	}
	private List<OutputParam> getOutput()
	{
		// First built in getActionResult(), after populateOutputParameters has run, so the filter
		// value is the response just stored.
		if (this.outputParameters == null) {
			this.outputParameters = new ArrayList<>();
			OutputParam param = null;
			param = new OutputParam();
			param.setName("Execution Output");
			param.setVariableName("executionoutput");
			param.setType(VarType.String);
			param.setFilterType(FilterType.REGEX);
			param.setFilterValue(this.executionoutput1);
			this.outputParameters.add(param);

		}
		return this.outputParameters;
	}
}
