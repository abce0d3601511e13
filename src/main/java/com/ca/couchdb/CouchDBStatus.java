/*
 * Checks a CouchDB server by sending an HTTP GET to a URL built from the Protocol, Host and Port
 * inputs, and stores the returned text in the "Execution Output" parameter. execute passes
 * authType, the cached input list, the URL template, a timeout of 30, and the request parameters
 * and headers from getRequestParameters and getHeaders to RestClientManager.restCall. It then
 * copies the returned string into executionoutput1 and builds the "Execution succeeded." message
 * through ReplacementsHelper. An exception from the call ends execute early with a failed
 * ActionResult. The input and output lists are created once per instance on first use and reused
 * afterwards.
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

@ActionDescriptor(name = "CouchDB - Status", description = "Get the status of the CouchDB server.", category = "CouchDB" )
public class CouchDBStatus extends Action {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(CouchDBStatus.class);

    private static final String SCAPE_CHAR = "\\";
    
    private static final String CHAR_SET = "UTF-8";
    
    private static final String CONTENT_TYPE = "Content-Type";
    
    private static final String ENCODING = "Accept-Encoding";
    
    /**
     * Static, non-final file name that createOutputLocationFile writes inside the given folder.
     */
    private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";

    /**
     * Built by getInput on its first call and reused afterwards.
     */
    private List<InputParam> inputParameters = null;

    private List<OutputParam> outputParameters = null;

    /**
     * user and password reach restCall only as entries of the getInput list, alongside authType.
     */
    @ParameterDescriptor(name = "user", description = "The user to use in order to authenticate with CouchDB.", out = false, in = true, nullable = true, order = 10, defaultValueAsString="")
    private String user1;
    
    public String getuser1() {
        return this.user1;
    }
    public void setuser1(String user1) {
        this.user1 = user1;
    }
    @ParameterDescriptor(name = "password", description = "The password to use in order to authenticate with CouchDB.", out = false, in = true, nullable = true, order = 20, defaultValueAsString="")
    private String password2;
    
    public String getpassword2() {
        return this.password2;
    }
    public void setpassword2(String password2) {
        this.password2 = password2;
    }
    @ParameterDescriptor(name = "Protocol", description = "Connection protocol to the CouchDB server.", out = false, in = true, nullable = true, order = 30, defaultValueAsString="http")
    private String protocol3="http";
    
    public String getprotocol3() {
        return this.protocol3;
    }
    public void setprotocol3(String protocol3) {
        this.protocol3 = protocol3;
    }
    @ParameterDescriptor(name = "Host", description = "The host to connect to CouchDB on.", out = false, in = true, nullable = true, order = 40, defaultValueAsString="localhost")
    private String host4 = "localhost";
    
    public String gethost4() {
        return this.host4;
    }
    public void sethost4(String host4) {
        this.host4 = host4;
    }
    /**
     * Integer, so it may be null; getInput then adds the Port parameter without a value.
     */
    @ParameterDescriptor(name = "Port", description = "The numeric port that CouchDB is running on.", out = false, in = true, nullable = true, order = 50, defaultValueAsString="5984")
    private Integer port5 = 5984;
    
    public Integer getport5() {
        return this.port5;
    }
    public void setport5(Integer port5) {
        this.port5 = port5;
    }
    /**
     * Passed straight to restCall; BASIC by default, and this class has no accessor for it.
     */
    @ParameterDescriptor(name = "authType", description = "Authenthication type.", out = false, in = true, nullable = true, defaultValueAsString="Authentication.BASIC", order = 60)
    private Authentication authType = Authentication.BASIC;

    @ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
    private String executionoutput1;
    
    public String getexecutionoutput1() {
        return this.executionoutput1;
    }
    public void setexecutionoutput1(String executionoutput1) {
        this.executionoutput1 = executionoutput1;
    }  
    
    @Override
    public ActionResult execute() {

        // restCall's return value replaces this text. If restCall throws, execute returns before
        // using it, so "NO RESPONSE" never reaches the output.
        String resString = "NO RESPONSE";
        try {
            log.debug("A call was received to execute a Restful Action: CouchDB - Status");

            // Arguments in order: HTTP method, auth type, input list for the placeholders, URL
            // template, timeout 30, three empty strings, request parameters, then headers; the
            // last two are null here.
            resString = new RestClientManager().restCall(HttpMethod.GET,
                		authType,
                		getInput(),
                		"${Protocol}://${Host}:${Port}",
                		30,
                		"",
                		"",
                		"",
                		getRequestParameters(),
                		getHeaders());
            
            // Logs the whole returned string at debug level.
            log.debug("REST call response: " + resString);

        } catch (Exception e) {
            String errorMsg = "There was an error trying to execute a REST Call Action: 'CouchDB - Status' for Action Pack: ";
            log.error(errorMsg, e);
            // The failure message is the fixed text followed by the exception message;
            // executionoutput1 keeps its previous value.
            return new ActionResult(false, errorMsg + e.getMessage());
        }
        populateOutputParameters(resString);
        return getActionResult();
    }
    
    private void populateOutputParameters(String res) {
        
        // isBlank also rejects null and whitespace-only text, e.g. " \n" leaves executionoutput1
        // unchanged.
        if (StringUtils.isBlank(res)) {
            log.debug("Output is empty");
            return;
        }
        
        String propValue = null;

            //Filter: REGEX
            try {
                // [\s\S]* matches any run of characters, line breaks included, so find matches at
                // index 0 and group is the entire response, e.g. {"couchdb":"Welcome"} is stored
                // as is.
                Pattern pattern = Pattern.compile("[\\s\\S]*");
                Matcher matcher = pattern.matcher(res);
                if (matcher.find())
                    propValue = matcher.group();
                // The pattern always matches, so propValue is the response itself and
                // String.valueOf never yields "null" here.
                executionoutput1 = String.valueOf(propValue);
            } catch (PatternSyntaxException pse) { //Syntax error in expression
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
            } catch (Exception e) { //Any other unexpected error
                log.error("Caught exception during populating output parameter: Execution Output", e);
            }        
	}
    
    /**
     * Returns a failed result instead of throwing if replacement fails. Otherwise the message is
     * "Execution succeeded." after placeholders are replaced.
     */
    private ActionResult getActionResult() {
        ActionResult actionResult = null;
        try {
            // getInput and getOutput return the lists cached on the first call, so placeholders
            // resolve to the field values captured then.
            actionResult = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(
                    ReplacementsHelper.replaceInputParameters("Execution succeeded.", getInput()), getOutput()));
        } catch (Exception e) {
            log.error("There was an error on the replacement of parameters", e);
            actionResult = new ActionResult(false, "There was an error on the replacement of parameters: " + e.getMessage());
        }
        return actionResult;
    }

	/**
	 * Creates the folder when it does not exist, then writes outputString to WEBSERVICE_OUTPUT
	 * inside it.
	 */
	private void createOutputLocationFile(String location, String outputString) throws ActionException{
        
		// Check if output folder exists
        File outputLocation = new File(location);
        if (!outputLocation.exists()) {
            try {
                outputLocation.mkdirs();
            } catch (SecurityException se) {
                log.error("Caught security exception while creating output location: " + location);
                throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
            }
        }
        
        // Open an output stream
        String logFile = location + File.separator + WEBSERVICE_OUTPUT;
        FileWriter fstream;
        try {
        	// FileWriter without an append flag truncates the file, so each call replaces the
        	// earlier content.
        	fstream = new FileWriter(logFile);
            fstream.write( outputString );
            fstream.flush();
            fstream.close();
        } catch (IOException e) {
        	log.error("Caught IO exception during writing to file");
        	throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }    	
        
	}

    /**
     * Built only on the first call. Later setter calls do not change the values stored in the
     * cached InputParams, and the list order is user, password, Protocol, Host, Port.
     */
    private List<InputParam> getInput() {
        if (inputParameters == null) {
            inputParameters = new ArrayList<InputParam>();
            InputParam param = null;

            //Parameter: user
            param = new InputParam();
            param.setName("user");
            param.setVariableName("user");
            param.setType(VarType.String);
            param.setValue(user1);
            inputParameters.add(param);

            //Parameter: password
            param = new InputParam();
            param.setName("password");
            param.setVariableName("password");
            param.setType(VarType.String);
            param.setValue(password2);
            inputParameters.add(param);

            //Parameter: Protocol
            param = new InputParam();
            param.setName("Protocol");
            param.setVariableName("protocol");
            param.setType(VarType.String);
            param.setValue(protocol3);
            inputParameters.add(param);

            //Parameter: Host
            param = new InputParam();
            param.setName("Host");
            param.setVariableName("host");
            param.setType(VarType.String);
            param.setValue(host4);
            inputParameters.add(param);

            //Parameter: Port
            param = new InputParam();
            param.setName("Port");
            param.setVariableName("port");
            param.setType(VarType.Integer);
            // This check keeps toString from throwing on a null port; the parameter is still
            // added, just without a value.
            if (port5 != null) {
            param.setValue(port5.toString());
            }
            inputParameters.add(param);
        }
        return inputParameters;
    }

    private List<OutputParam> getOutput() {
        if (outputParameters == null) {
            outputParameters = new ArrayList<OutputParam>();
            OutputParam param = null;

            //Parameter: Execution Output
            param = new OutputParam();
            param.setName("Execution Output");
            param.setVariableName("executionoutput");
            param.setType(VarType.String);
            param.setFilterType(FilterType.REGEX);
            // The filter value is captured from executionoutput1 when this list is first built,
            // which happens before the REST call in execute.
            param.setFilterValue(executionoutput1);
            outputParameters.add(param);
        }
        return outputParameters;
    }

	/**
	 * Returns null, which execute passes to restCall as the request parameters.
	 */
	public HashMap getRequestParameters() {
	    return null;
	}

	/**
	 * Returns null, which execute passes to restCall as the headers.
	 */
	public HashMap getHeaders() {
	    return null;
	}

}
