/*
 * Creates a CouchDB database by sending one PUT request whose URL is filled from the Protocol,
 * Host, Port and Database Name parameters. The platform sets the annotated fields and then calls
 * execute. execute builds the input parameter list and passes it, with the URL template, to
 * RestClientManager. On success the raw response is copied into the Execution Output field, and
 * getActionResult runs the success message through input and output parameter replacement. The
 * input and output lists are built lazily and cached, so they hold field values as they were when
 * first built.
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

import org.apache.commons.lang3.StringUtils;

@ActionDescriptor(name = "CouchDB - Create Database", description = "Create a database on the CouchDB server.", category = "CouchDB")
public class CouchDBCreateDatabase extends Action {
	
	private static final long serialVersionUID = 1L;
	
	// Constants
	private final static org.apache.log4j.Logger log 			= org.apache.log4j.Logger.getLogger(CouchDBCreateDatabase.class);
	private final static String			SCAPE_CHAR	 			= "\\";
	private static final String 		CHAR_SET 				= "UTF-8";
    private static final String		    CONTENT_TYPE 			= "Content-Type";
	private static final String 		ENCODING 				= "Accept-Encoding";
	/**
	 * Appended to the target directory by createOutputLocationFile; it is static and not final, so
	 * every instance shares the same file name.
	 */
	private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";
	
	/**
	 * Null means the list has not been built yet; getInput and getOutput fill these on first call
	 * and return the same list afterwards, so a setter called after that point does not change
	 * them.
	 */
	private List<InputParam> inputParameters=null;
	private List<OutputParam> outputParameters=null;

	/**
	 * The name values in these annotations match the InputParam names set in getInput, and the URL
	 * template in execute uses the same names as its placeholders.
	 */
	@ParameterDescriptor(name = "user", description = "The user to use in order to authenticate with CouchDB.", out = false, in = true, nullable = true, order = 10, defaultValueAsString = "")
	private String user1;
	@ParameterDescriptor(name = "password", description = "The password to use in order to authenticate with CouchDB.", out = false, in = true, nullable = true, order = 20, defaultValueAsString = "")
	private String password2;
	@ParameterDescriptor(name = "Protocol", description = "Connection protocol to the CouchDB server.", out = false, in = true, nullable = true, order = 30, defaultValueAsString = "http")
	private String protocol3="http";
	@ParameterDescriptor(name = "Host", description = "The host to connect to CouchDB on.", out = false, in = true, nullable = true, order = 40, defaultValueAsString = "localhost")
	private String host4="localhost";
	/**
	 * An Integer so it can be null; getInput then adds a Port parameter with no value, while the
	 * default 5984 becomes the string "5984".
	 */
	@ParameterDescriptor(name = "Port", description = "The numeric port that CouchDB is running on.", out = false, in = true, nullable = true, order = 50, defaultValueAsString = "5984")
	private Integer port5=5984;
	@ParameterDescriptor(name = "Database Name", description = "The name of the database to create.", out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
	private String databasename6;
	/**
	 * Not part of the input list; execute passes it directly to restCall.
	 */
	@ParameterDescriptor(name = "authType", description = "Authenthication type.", out = false, in = true, nullable = true, defaultValueAsString = "Authentication.BASIC", order = 70)
	private Authentication authType = Authentication.BASIC;
	/**
	 * Output only: populateOutputParameters sets it from the response and getOutput reads it. It
	 * stays null when the call throws or the response is blank.
	 */
	@ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
	private String executionoutput1;


	public String getuser1() {
		return user1;
	}

	public void setuser1(String user1) {
		this.user1 = user1;
	}

	public String getpassword2() {
		return this.password2;
	}

	public void setpassword2(String password2) {
		this.password2 = password2;
	}

	public String getprotocol3() {
		return this.protocol3;
	}

	public void setprotocol3(String protocol3) {
		this.protocol3 = protocol3;
	}

	public String gethost4() {
		return this.host4;
	}

	public void sethost4(String host4) {
		this.host4 = host4;
	}

	public Integer getport5() {
		return this.port5;
	}

	public void setport5(Integer port5) {
		this.port5 = port5;
	}

	public String getdatabasename6() {
		return this.databasename6;
	}

	public void setdatabasename6(String databasename6) {
		this.databasename6 = databasename6;
	}

	public String getexecutionoutput1() {
		return executionoutput1;
	}

	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}



	/**
	 * Executes Action.
	 */
	@Override
	public ActionResult execute() {
		String response = null;
		
		try {
			log.debug("A call was received to execute a Restful Action: CouchDB - Create Database");
			// Calling getInput here builds and caches the parameter list, capturing the field
			// values as they are now. The three empty strings sit where the Create Document action
			// passes a charset, a content type and a body template.
			response = new RestClientManager().restCall(HttpMethod.PUT, authType, getInput(), "${Protocol}://${Host}:${Port}/${Database Name}", 30, "", "", "", getRequestParameters(), getHeaders());
			log.debug("REST call response: " + response);
		} catch (Exception e) {
			// Any exception thrown while building or sending the request ends here, including one
			// from getInput. The result is a failed one carrying this message plus the exception
			// text, and populateOutputParameters is skipped.
			final String message = "There was an error trying to execute a REST Call Action: 'CouchDB - Create Database' for Action Pack: ";
			log.error(message, e);
			return new ActionResult(false, message + e.getMessage());
		} 

		// This order matters: getOutput is first called inside getActionResult and copies
		// executionoutput1 at that moment, so the field must already hold the response.
		populateOutputParameters(response);
		return getActionResult();
	}

	private void populateOutputParameters(String response) {
			String responseString = null;
			Pattern rePattern = null;
			Matcher reMatcher = null;

		// A null, empty or whitespace-only response returns early and leaves executionoutput1
		// unchanged.
		if (StringUtils.isBlank(response)) {
			log.debug("Output is empty");
			return;
		}
		try {
				// [\s\S]* matches any character including line breaks, is greedy, and find starts
				// at index 0. The first match is therefore the whole response; for example,
				// {"ok":true} followed by a newline comes back unchanged.
				rePattern = Pattern.compile("[\\s\\S]*");
				reMatcher = rePattern.matcher(response);
				if (reMatcher.find( ))
				{
					responseString = reMatcher.group();
				}			
			// Because the pattern can match zero characters, find always succeeds here, so
			// responseString is the response itself and String.valueOf never sees null.
			executionoutput1 = String.valueOf(responseString);
		} catch(java.util.regex.PatternSyntaxException patternException){
			log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", patternException);
		} catch(Exception exception){
			log.error("Caught exception during populating output parameter: Execution Output", exception);
		}
	}

	/**
	 * Creates ActionResult based on <strong>output parameter values</strong> and desired output.
	 * 
	 * @return Nolio action result based on output parameters.
	 */
	private ActionResult getActionResult() {
		// If either replacement throws, the error is logged and a failed result is returned, and
		// execute passes that on.
		ActionResult actionResult = null;
		try {
			// The input replacement runs first on the fixed text, and the output replacement then
			// runs on that result, using the list from getOutput.
			actionResult = new ActionResult(
				true, 
				ReplacementsHelper.replaceOutputParameters( ReplacementsHelper.replaceInputParameters( "Execution succeeded.", getInput() ), getOutput())
			);
		} catch (Exception ex) {
			log.error( "There was an error on the replacement of parameters", ex );
			actionResult = new ActionResult( false, "There was an error on the replacement of parameters: " + ex.getMessage() );
		}
		return actionResult;
	}	
	
    /**
	 * This method check if the directory exists, and if not try to create it
	 * @param path
	 * @throws ActionException
	 */
	private void createOutputLocationFile(String path, String response) throws ActionException
	{
		// The directory and any missing parents are created only when the path does not exist. The
		// response is then written to rdkWebserviceOutput.txt inside it, replacing any earlier
		// content. A SecurityException or IOException is rethrown as an ActionException.
		File thisDir = new File(path);
		if (!(thisDir.exists()))
		{
			try{
				thisDir.mkdirs();
			} catch(SecurityException e){
				log.error("Caught security exception while creating output location: "+path);
				throw new ActionException ("Security exception while creating output location: " + e.getMessage(),e);
			}
		}
		// For example, with path /tmp/out and a / separator, the file becomes
		// /tmp/out/rdkWebserviceOutput.txt.
		path = path+File.separator+WEBSERVICE_OUTPUT;
		FileWriter fstream;
		try {
			fstream = new FileWriter(path);
			fstream.write(response);
			fstream.flush();
			fstream.close();
		} catch (IOException e) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException ("IO exception during writing to file: " + e.getMessage(),e);
		}
	}

	/**
	 * Gets action input parameters.
	 * 
	 * @return Action input parameters.
	 */	
	private List<InputParam> getInput() {
		if (inputParameters==null){
			// Parameters are added in the same order as the annotation order values (user,
			// password, Protocol, Host, Port, Database Name); each Name matches its annotation
			// name.
			inputParameters = new ArrayList<InputParam>();
			InputParam inParam = null;
			inParam = new InputParam();
			inParam.setName("user");
			inParam.setVariableName("user");
			inParam.setType(VarType.String);
			// Null credentials are stored as they are; no check is made here.
			inParam.setValue(user1);
			this.inputParameters.add(inParam);
			inParam = new InputParam();
			inParam.setName("password");
			inParam.setVariableName("password");
			inParam.setType(VarType.String);
			inParam.setValue(password2);
			this.inputParameters.add(inParam);
			inParam = new InputParam();
			inParam.setName("Protocol");
			inParam.setVariableName("protocol");
			inParam.setType(VarType.String);
			inParam.setValue(protocol3);
			this.inputParameters.add(inParam);
			inParam = new InputParam();
			inParam.setName("Host");
			inParam.setVariableName("host");
			inParam.setType(VarType.String);
			inParam.setValue(host4);
			this.inputParameters.add(inParam);
			inParam = new InputParam();
			inParam.setName("Port");
			inParam.setVariableName("port");
			inParam.setType(VarType.Integer);
			// With port5 left at 5984 the value becomes "5984"; a null port leaves the value unset
			// instead of failing.
			if (port5!=null){
				inParam.setValue(port5.toString());
			}
			this.inputParameters.add(inParam);
			inParam = new InputParam();
			inParam.setName("Database Name");
			inParam.setVariableName("databasename");
			inParam.setType(VarType.String);
			inParam.setValue(databasename6);
			this.inputParameters.add(inParam);
		}

		return inputParameters;
	}

	/**
	 * Gets action output parameters.
	 * 
	 * @return Action output parameters.
	 */
	private List<OutputParam> getOutput() {
		if (outputParameters==null){
			// There is a single output parameter, whose regex filter value is taken from
			// executionoutput1 when this list is first built.
			outputParameters = new ArrayList<OutputParam>();
			OutputParam outParam=null; 
			outParam = new OutputParam();
			outParam.setName("Execution Output");
			outParam.setVariableName("executionoutput");
			outParam.setType(VarType.String);
			outParam.setFilterType(FilterType.REGEX);
			// Since execute populates before this is first called, this holds the response text,
			// or null if the response was blank.
			outParam.setFilterValue(executionoutput1);
			outputParameters.add(outParam);
		}
	
		return outputParameters;
	}
	
	public HashMap getRequestParameters() {
		// Returns null, and execute passes that as the request parameters argument of restCall.
		return null;
	}

	public HashMap getHeaders() {
		// Returns null, and execute passes that as the headers argument of restCall.
		return null;
	}

}
