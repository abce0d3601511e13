/*
 * Deletes one document from a CouchDB database with a single HTTP DELETE and returns the server's
 * reply as the action's output. The annotated fields hold the inputs, including the document id,
 * and the one output. execute first builds a seven-entry input list from those fields and passes
 * it, with a URL template ending in database name and id, to RestClientManager. It then copies the
 * response text into executionoutput1 and builds the result message from the input and output
 * lists. Each list is cached on first build, so later field changes do not reach it. An exception
 * from the REST call ends execute early with a failed result and no output.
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
 * This class implements a Nolio Action.
 * Represents a REST action.
 */

@ActionDescriptor(
        name = "CouchDB - Delete Document",
        description = "Delete a document as specified on the CouchDB server.",
        category = "CouchDB")

public class CouchDBDeleteDocument extends Action {

    private final static long serialVersionUID = 1L;
    private final static Logger log = Logger.getLogger(CouchDBDeleteDocument.class);

    private final static String SCAPE_CHAR = "\\";
    private final static String CHAR_SET = "UTF-8";
    private final static String CONTENT_TYPE = "Content-Type";
    private final static String ENCODING = "Accept-Encoding";
    /**
     * File name that createOutputLocationFile appends to its directory argument after
     * File.separator. For example, a directory of /tmp/out gives /tmp/out, then the separator,
     * then this name.
     */
    private static String WEBSERVICE_OUTPUT = "rdkWebserviceOutput.txt";

    /**
     * Filled by getInput on its first call and reused after that. Null means the list has not been
     * built yet.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Filled by getOutput on its first call and reused after that. Null means the list has not
     * been built yet.
     */
    private List<OutputParam> outputParameters = null;

    //Input parameters
    @ParameterDescriptor(
            name = "user",
            description = "The user to use in order to authenticate with CouchDB.",
            out = false,
            in = true,
            nullable = true,
            order = 10,
            defaultValueAsString="")
    private String user1;

    public String getuser1() {
        return user1;
    }

    /**
     * A value set after getInput has run does not reach the cached input list, which keeps the
     * earlier value. The same holds for every setter in this class.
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
            defaultValueAsString="")
    private String password2;

    public String getpassword2() {
        return password2;
    }

    public void setpassword2(String password2) {
        this.password2 = password2;
    }

    /**
     * The initializer matches defaultValueAsString, so the field holds http before any setter
     * runs.
     */
    @ParameterDescriptor(
            name = "Protocol",
            description = "Connection protocol to the CouchDB server.",
            out = false,
            in = true,
            nullable = true,
            order = 30,
            defaultValueAsString="http")
    private String protocol3 = "http";

    public String getprotocol3() {
        return protocol3;
    }

    public void setprotocol3(String protocol3) {
        this.protocol3 = protocol3;
    }

    /**
     * The initializer matches defaultValueAsString, so the field holds localhost before any setter
     * runs.
     */
    @ParameterDescriptor(
            name = "Host",
            description = "The host to connect to CouchDB on.",
            out = false,
            in = true,
            nullable = true,
            order = 40,
            defaultValueAsString="localhost")
    private String host4 = "localhost";

    public String gethost4() {
        return host4;
    }

    public void sethost4(String host4) {
        this.host4 = host4;
    }    


    /**
     * The port is boxed so it can be null. In that case getInput leaves the Port parameter without
     * a value instead of calling toString on null.
     */
    @ParameterDescriptor(
            name = "Port",
            description = "The numeric port that CouchDB is running on.",
            out = false,
            in = true,
            nullable = true,
            order = 50,
            defaultValueAsString="5984")
    private Integer port5 = 5984;

    public Integer getport5() {
        return port5;
    }

    public void setport5(Integer port5) {
        this.port5 = port5;
    }    

    /**
     * Feeds the Database Name input parameter, which the URL template in execute places as the
     * first path segment, before the id.
     */
    @ParameterDescriptor(
            name = "Database Name",
            description = "The name of the database to create.",
            out = false,
            in = true,
            nullable = true,
            order = 60,
            defaultValueAsString="")
    private String databasename6;

    public String getdatabasename6() {
        return databasename6;
    }

    public void setdatabasename6(String databasename6) {
        this.databasename6 = databasename6;
    }


    /**
     * Feeds the Id input parameter, which the URL template places as the second path segment,
     * after the database name.
     */
    @ParameterDescriptor(
            name = "Id",
            description = "The id of the document to delete.",
            out = false,
            in = true,
            nullable = true,
            order = 70,
            defaultValueAsString="")
    private String id7;

    public String getid7() {
        return id7;
    }

    public void setid7(String id7) {
        this.id7 = id7;
    }


    //Input parameters
    @ParameterDescriptor(
            name = "authType",
            description = "Authenthication type.",
            out = false,
            in = true,
            nullable = true,
            defaultValueAsString="Authentication.BASIC",
            order = 80)
    private Authentication authType = Authentication.BASIC;

    //Output parameters
    @ParameterDescriptor(
            name = "Execution Output",
            description = "Standard out from the command execution.",
            out = true,
            in = false
    )
    private String executionoutput1;

    public String getexecutionoutput1() {
        return executionoutput1;
    }

    public void setexecutionoutput1(String executionoutput1) {
        this.executionoutput1 = executionoutput1;
    }


    /**
     * Executes the REST action
     *
     * @return A successful result after the call, or a failed result if the REST call throws
     */
    @Override
    @SuppressWarnings({"StringBufferReplaceableByString", "unchecked", "ConstantConditions"})
    public ActionResult execute() {

        // The call either returns a value that replaces this text or throws. A throwing call
        // returns from the catch block, so this text is never passed to populateOutputParameters.
        String response = "NO RESPONSE"; 
        try {
            log.debug("A call was received to execute a Restful Action: CouchDB - Delete Document");
            // A new client is created on every execute; no client is kept in a field between runs.
            RestClientManager nolioRestClientManager = new RestClientManager();

            
            // The placeholders spell the names set with setName in getInput (Protocol, Host, Port,
            // Database Name, Id), not the variable names, so keep both in step when renaming. This
            // getInput call is the first one, so it fixes the field values used both here and in
            // the result message. getRequestParameters and getHeaders both return null.
            response = nolioRestClientManager.restCall( HttpMethod.DELETE,
                                                        authType,
                                                        getInput(),
                                                        "${Protocol}://${Host}:${Port}/${Database Name}/${Id}",
                                                        30,
                                                        "",
                                                        "",
                                                        "",
                                                        getRequestParameters(),
                                                        getHeaders());
            
            log.debug("REST call response: " + response);
            
        } catch (Exception ex) {
            // The failed result is this prefix followed directly by the exception message.
            // executionoutput1 keeps whatever it held before.
            String errMsg = "There was an error trying to execute a REST Call Action: 'CouchDB - Delete Document' for Action Pack: ";
            log.error(errMsg, ex);
            return new ActionResult(false, errMsg + ex.getMessage());
        }

        // Runs only after a call that did not throw. It must come before getActionResult, because
        // getOutput copies executionoutput1 when it first builds its list.
        populateOutputParameters(response);

        return getActionResult();
    }

    /**
     * Copies the whole response into executionoutput1. Null, empty or whitespace-only text returns
     * early and leaves the field unchanged, which is null on a new instance.
     */
    private void populateOutputParameters(String outputStr) {
        if (StringUtils.isBlank(outputStr)) {
            log.debug("Output is empty");
            return;
        }

        try {
            // The character class matches any character, line breaks included, and the star allows
            // any length. So find matches from position 0 to the end, and group returns the whole
            // input; a two-line body comes out with both lines and the break between them.
            Matcher m = Pattern.compile("[\\s\\S]*").matcher(outputStr);
            String out = null;
            if (m.find()) {
                out = m.group();
            }
            // String.valueOf would turn null into the text null. With this pattern find always
            // matches, so out is the response itself.
            executionoutput1 = String.valueOf(out);
        } catch (PatternSyntaxException e) {
            log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
        } catch (Exception e) {
            log.error("Caught exception during populating output parameter: Execution Output", e);
        }
    }

    /**
     * Builds the successful action result, with input and output parameters
     * replaced in the message
     *
     * @return Action result, failed if the replacement fails
     */
    private ActionResult getActionResult() {
        // Returns a failed result when either replacement throws. execute passes that on as its
        // own return value.
        ActionResult actionRes = null;
        try {
            String msg = "Execution succeeded.";
            // getInput returns the list cached during execute, so the values here, id included,
            // are the ones that went into the request.
            String operationCompleteMessage = ReplacementsHelper.replaceInputParameters(msg, getInput());
            // This is the first getOutput call, so the output list captures executionoutput1 as
            // populateOutputParameters set it just before.
            actionRes = new ActionResult(true, ReplacementsHelper.replaceOutputParameters(operationCompleteMessage, getOutput()));
        } catch (Exception e) {
            log.error("There was an error on the replacement of parameters", e);
            actionRes = new ActionResult(false, "There was an error on the replacement of parameters: " + e.getMessage());
        }

        return actionRes;
    }

    /**
     * Writes outputResult to the fixed file name inside outputLocation, creating missing
     * directories first. A SecurityException or IOException is logged and rethrown as
     * ActionException with the cause attached.
     */
    private void createOutputLocationFile(String outputLocation, String outputResult) throws ActionException {
        File f = new File(outputLocation);
        if (!f.exists()) {
            try {
                // mkdirs reports an ordinary failure through its boolean result, which is not
                // checked here. A directory that could not be created shows up as an IOException
                // when the FileWriter opens the file.
                f.mkdirs();
            } catch (SecurityException e) {
                log.error("Caught security exception while creating output location: " + outputLocation);
                throw new ActionException("Security exception while creating output location: " + e.getMessage(), e);
            }
        }
        String fileName = outputLocation + File.separator + WEBSERVICE_OUTPUT;
        FileWriter fstream = null;
        try {
            // FileWriter with only a path uses the platform default charset and truncates an
            // existing file of the same name.
            fstream = new FileWriter(fileName);
            fstream.write(outputResult);
            fstream.flush();
            fstream.close();
        } catch (IOException e) {
            log.error("Caught IO exception during writing to file");
            throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }
    }

    /**
     * Appropriate getter for the Action INPUT parameters
     *
     * @return input parameters
     */
    private List<InputParam> getInput() {
        // The list is built only once, and later calls return the same list even if fields
        // changed. Entries are added in this order: user, password, Protocol, Host, Port, Database
        // Name, Id.
        if (inputParameters == null) {
            inputParameters = new ArrayList<>();

            //Username
            InputParam in_0 = new InputParam();
            in_0.setName("user");
            in_0.setVariableName("user");
            in_0.setType(VarType.String);
            // A null user or password is stored as null; the descriptors allow null for both.
            in_0.setValue(user1);
            inputParameters.add(in_0);

            //password
            InputParam in_1 = new InputParam();
            in_1.setName("password");
            in_1.setVariableName("password");
            in_1.setType(VarType.String);
            in_1.setValue(password2);
            inputParameters.add(in_1);

            InputParam in_2 = new InputParam();
            in_2.setName("Protocol");
            in_2.setVariableName("protocol");
            in_2.setType(VarType.String);
            in_2.setValue(protocol3);
            inputParameters.add(in_2);

            InputParam in_3 = new InputParam();
            in_3.setName("Host");
            in_3.setVariableName("host");
            in_3.setType(VarType.String);
            in_3.setValue(host4);
            inputParameters.add(in_3);

            InputParam in_4 = new InputParam();
            in_4.setName("Port");
            in_4.setVariableName("port");
            // The port is typed Integer but stored as text, so 5984 becomes "5984".
            in_4.setType(VarType.Integer);
            // A null port still adds the entry, only without a value, so the list always has seven
            // entries.
            if(port5 != null) {
                in_4.setValue(port5.toString());
            }
            inputParameters.add(in_4);

            InputParam in_5 = new InputParam();
            in_5.setName("Database Name");
            in_5.setVariableName("databasename");
            in_5.setType(VarType.String);
            in_5.setValue(databasename6);
            inputParameters.add(in_5);

            InputParam in_6 = new InputParam();
            in_6.setName("Id");
            in_6.setVariableName("id");
            in_6.setType(VarType.String);
            // The id is stored exactly as set, with no escaping in this class; a null id stays
            // null.
            in_6.setValue(id7);
            inputParameters.add(in_6);
        }

        return inputParameters;
    }


    /**
     * Appropriate getter for the Action OUTPUT parameters
     *
     * @return output
     */
    private List<OutputParam> getOutput() {
        // The list is built once. Its filter value is executionoutput1 at the first call, which is
        // the response text, or null when the response was blank.
        if (outputParameters == null) {
            outputParameters = new ArrayList<>();

            OutputParam out_0 = new OutputParam();
            out_0.setName("Execution Output");
            out_0.setVariableName("executionoutput");
            out_0.setType(VarType.String);
            out_0.setFilterType(FilterType.REGEX);
            out_0.setFilterValue(executionoutput1);
            outputParameters.add(out_0);            
        }

        return outputParameters;
    }

    /**
     * Request parameters added to the request query string
     * @return  query string parameters
     */
    public HashMap getRequestParameters() {
        // Returns null, so restCall gets no query-string map from this action.
        return null;
    }

    /**
     * Headers added to the request that is sent to the server
     * @return headers
     */
    public HashMap getHeaders() {
        // Returns null, so restCall gets no header map from this action.
        return null;
    }


    
}
