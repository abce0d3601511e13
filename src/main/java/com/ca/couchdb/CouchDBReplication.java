/*
 * Sets up replication on a CouchDB server by sending a POST to its _replicate endpoint with a JSON
 * body that names a source and a target database, then exposes the response text as the Execution
 * Output parameter. The platform fills the annotated input fields. execute then builds the seven
 * input parameters once through getInput, passes them with URL and body templates to
 * RestClientManager, copies the whole response into executionoutput1 and builds the success
 * message through ReplacementsHelper with getOutput. Both parameter lists are cached on first use,
 * and a failed REST call returns a failed result and skips the output steps.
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
 * The action name here is repeated inside the log and error texts in execute, so a rename has to
 * touch both.
 */
@ActionDescriptor(name = "CouchDB - Replication", description = "Setup replication for the CouchDB server.", category = "CouchDB")
public class CouchDBReplication extends Action {

    private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(CouchDBReplication.class);

    private static final String SCAPE_CHAR = "\\";
    private static final String CHAR_SET = "UTF-8";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ENCODING = "Accept-Encoding";
    private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";
    /**
     * Null means the list has not been built yet. getInput and getOutput fill these once and never
     * rebuild them, so values set through setters after the first execute do not reach later
     * calls.
     */
    private List<InputParam> inputParameters = null;
    private List<OutputParam> outputParameters = null;

    @ParameterDescriptor(
            name = "user",
            description="The user to use in order to authenticate with CouchDB.",
            out = false,
            in = true,
            nullable = true,
            defaultValueAsString = "",
            order = 10
            )
    private String user1;

    @ParameterDescriptor(
            name = "password",
            description="The password to use in order to authenticate with CouchDB.",
            out = false,
            in = true,
            nullable = true,
            defaultValueAsString = "",
            order = 20
            )
    private String password2;

    @ParameterDescriptor(
    		name = "Protocol",
    		description="Connection protocol to the CouchDB server.",
    		out = false,
    		in = true,
    		nullable = true,
    		defaultValueAsString = "http",
    		order = 30
    		)
    private String protocol3 = "http";

    @ParameterDescriptor(
    		name = "Host",
    		description="The host to connect to CouchDB on.",
    		out = false,
    		in = true,
    		nullable = true,
    		defaultValueAsString = "localhost",
    		order = 40
    		)
    private String host4 = "localhost";

    @ParameterDescriptor(
    		name = "Port",
    		description="The numeric port that CouchDB is running on.",
    		out = false,
    		in = true,
    		nullable = true,
    		defaultValueAsString = "5984",
    		order = 50
    		)
    private Integer port5 = 5984;
    
    @ParameterDescriptor(
    		name = "Source Database",
    		description="The numeric port that CouchDB is running on.",
    		out = false,
    		in = true,
    		nullable = true,
    		defaultValueAsString = "",
    		order = 60
    		)
    private String sourcedatabase6;
    
    @ParameterDescriptor(
    		name = "Target Database",
    		description="The numeric port that CouchDB is running on.",
    		out = false,
    		in = true,
    		nullable = true,
    		defaultValueAsString = "",
    		order = 70
    		)
    private String targetdatabase7;

    @ParameterDescriptor(
    		name = "authType",
    		description="Authenthication type.",
    		out = false,
    		in = true,
    		nullable = true,
    		defaultValueAsString = "Authentication.BASIC",
    		order = 80
    		)
	private Authentication authType = Authentication.BASIC;

    @ParameterDescriptor(
    		name = "Execution Output",
    		description = "Standard out from the command execution.",
    		in = false,
    		out = true
    		)
    private String executionoutput1;
    
    public String getuser1() {
        return user1;
    }
    
    public void setuser1(String user1) {
        this.user1 = user1;
    }
    
    public String getpassword2() {
        return password2;
    }
    
    public void setpassword2(String password2) {
        this.password2 = password2;
    }
    
    public String getprotocol3() {
		return protocol3;
	}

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

	public void setport5(Integer port5) {
		this.port5 = port5;
	}

	public String getsourcedatabase6() {
		return sourcedatabase6;
	}

	public void setsourcedatabase6(String sourcedatabase6) {
		this.sourcedatabase6 = sourcedatabase6;
	}

	public String gettargetdatabase7() {
		return targetdatabase7;
	}

	public void settargetdatabase7(String targetdatabase7) {
		this.targetdatabase7 = targetdatabase7;
	}

    public String getexecutionoutput1() {
        return executionoutput1;
    }
    
    public void setexecutionoutput1(String commandOutputString) {
        this.executionoutput1 = commandOutputString;
    }
    
    @Override
    public ActionResult execute() {
        String strResponse = "NO RESPONSE";
    	try {
            log.debug("A call was received to execute a Restful Action: CouchDB - Replication");
            RestClientManager restClientManager = new RestClientManager();
            strResponse = restClientManager.restCall(
	            HttpMethod.POST,
	            authType,
	            getInput(),
	            "${Protocol}://${Host}:${Port}/_replicate",
	            30,
	            "utf-8",
	            "application/json",
	            "{\"source\":\"${Source Database}\", \"target\":\"${Target Database}\"}",
	            getRequestParameters(),
	            getHeaders());
            log.debug("REST call response: " + strResponse);
        } catch (Exception e) {
            String strReturnMessage = "There was an error trying to execute a REST Call Action: 'CouchDB - Replication' for Action Pack: ";
            log.error(strReturnMessage, e);
            return new ActionResult(false, strReturnMessage + e.getMessage());
        }
        // This must come before getActionResult. getOutput reads executionoutput1 only when it
        // first builds its list, so with the order reversed the filter value would be fixed at
        // null.
        populateOutputParameters(strResponse);
        return getActionResult();
    }
    
    // Populate the output parameters
    private void populateOutputParameters(String strResponse){
        // A null, empty or whitespace-only response returns here and leaves executionoutput1 as it
        // was, yet execute still reports success.
        if (StringUtils.isBlank(strResponse)) {
            log.debug("Output is empty");
            return;
        }
        try {
          // [\s\S]* matches any character, line breaks included, so find succeeds at index 0 and
          // group returns the whole response. A reply such as {"ok":true} is stored unchanged.
          Pattern r = Pattern.compile("[\\s\\S]*");
          String data = null;
          Matcher m = r.matcher(strResponse);
          if (m.find()) {
            data = m.group();
          }
          
          this.executionoutput1 = String.valueOf(data);
          
        }catch( PatternSyntaxException  pse) {
            log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
        } catch(Exception e){
            log.error("Caught exception during populating output parameter: Execution Output", e);
        }
    }
    
    //Build the response message
    private ActionResult getActionResult()
    {
        ActionResult actionResult = null;
        try
        {
            // The literal message goes through input replacement and then output replacement. This
            // is normally the first getOutput call, so the output list captures the
            // executionoutput1 value set just before.
            actionResult = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("Execution succeeded.", getInput()), getOutput()));
        }
        catch(Exception e)
        {
            log.error("There was an error on the replacement of parameters", e);
            // A replacement error turns a REST call that succeeded into a failed result that
            // carries the exception message.
            actionResult = new ActionResult(false, "There was an error on the replacement of parameters: " + e.getMessage());
        }
        return actionResult;
    }
    
    /**
     * Creates the directory path when it does not exist, then writes fileContent to
     * rdkWebserviceOutput.txt inside it, replacing any earlier file. A SecurityException or
     * IOException is logged and rethrown as ActionException with the cause attached.
     */
    private void createOutputLocationFile(String outputLocation, String fileContent) throws ActionException
    {
        // create the out file
        File file = new File(outputLocation);
        if (!file.exists()) {
            try {
                file.mkdirs();
            } catch (SecurityException se) {
                log.error("Caught security exception while creating output location: " + outputLocation);
                throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
            }
        }
        String pathFile = outputLocation + File.separator + WEBSERVICE_OUTPUT;
        FileWriter outFile;
        try {
            outFile = new FileWriter(pathFile);
            outFile.write(fileContent);
            outFile.flush();
            outFile.close();
        } catch (IOException e) {
            log.error("Caught IO exception during writing to file");
            throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }
    }


    /**
     * @return the set of Nolio input parameters to be passed in to this
     *         handler.
     */
    private List<InputParam> getInput() {
        // The list is built on the first call only, in the order user, password, Protocol, Host,
        // Port, Source Database, Target Database. Each display name is the token used in the URL
        // or body templates, and each variable name is a lower-case form without spaces.
        if (inputParameters == null) {
            inputParameters = new ArrayList<InputParam>();
            InputParam userParam = null;
            userParam = new InputParam();
            userParam.setName("user");
            userParam.setVariableName("user");
            userParam.setType(VarType.String);
            userParam.setValue(user1);
            inputParameters.add(userParam);

            InputParam passwordParam = null;
            passwordParam = new InputParam();
            passwordParam.setName("password");
            passwordParam.setVariableName("password");
            passwordParam.setType(VarType.String);
            passwordParam.setValue(password2);
            inputParameters.add(passwordParam);
            
            InputParam protocolParam = null;
            protocolParam = new InputParam();
            protocolParam.setName("Protocol");
            protocolParam.setVariableName("protocol");
            protocolParam.setType(VarType.String);
            protocolParam.setValue(protocol3);
            inputParameters.add(protocolParam);

            InputParam hostParam = null;
            hostParam = new InputParam();
            hostParam.setName("Host");
            hostParam.setVariableName("host");
            hostParam.setType(VarType.String);
            hostParam.setValue(host4);
            inputParameters.add(hostParam);

            InputParam portParam = null;
            portParam = new InputParam();
            portParam.setName("Port");
            portParam.setVariableName("port");
            portParam.setType(VarType.Integer);
            // The port is stored as text, so 5984 becomes "5984" while the type stays
            // VarType.Integer. A null port leaves the value unset.
            if (port5 != null) {
              portParam.setValue(port5.toString());
            }
            inputParameters.add(portParam);
            
            // The display names of this parameter and the next contain a space and must stay
            // spelled exactly as in the body template passed by execute.
            InputParam sourceDatabaseParam = null;
            sourceDatabaseParam = new InputParam();
            sourceDatabaseParam.setName("Source Database");
            sourceDatabaseParam.setVariableName("sourcedatabase");
            sourceDatabaseParam.setType(VarType.String);
            sourceDatabaseParam.setValue(sourcedatabase6);
            inputParameters.add(sourceDatabaseParam);
            
            InputParam targetDatabaseParam = null;
            targetDatabaseParam = new InputParam();
            targetDatabaseParam.setName("Target Database");
            targetDatabaseParam.setVariableName("targetdatabase");
            targetDatabaseParam.setType(VarType.String);
            targetDatabaseParam.setValue(targetdatabase7);
            inputParameters.add(targetDatabaseParam);

        }
        return inputParameters;
    }
    
    /**
     * This method uses the information the user provided in the in the Model
     * Property fields to populate/change/append output parameters as a result
     * of the running the action.
     */
    private List<OutputParam> getOutput()
    {
        // A single REGEX-filtered parameter whose filter value is the response text. It is read
        // only when the list is first built, and later changes to executionoutput1 are not copied
        // into it.
        if(outputParameters == null)
        {
            outputParameters = new ArrayList<OutputParam>();
            OutputParam executionOutputParam = null;
            executionOutputParam = new OutputParam();
            executionOutputParam.setName("Execution Output");
            executionOutputParam.setVariableName("executionoutput");
            executionOutputParam.setType(VarType.String);
            executionOutputParam.setFilterType(FilterType.REGEX);
            executionOutputParam.setFilterValue(executionoutput1);
            outputParameters.add(executionOutputParam);

        }
        return outputParameters;
    }
    
    /**
     * Both return null, and execute hands them to restCall as its last two arguments.
     */
    public HashMap getRequestParameters() {
        return null;
    }
    
    public HashMap getHeaders() {
        return null;
    }
    
}
