/*
 * Exercises a deployed serial-ID web application end to end, first for one SSCC resource and then
 * for one SGTIN resource. For each resource, main creates, enables and reads it back over SOAP,
 * creates a policy when credentials were given, requests ten tags, and looks up the resulting
 * request ID in the database. It then uses that ID to fetch, range and confirm the tags. Every
 * call goes through invokeHTTPService, which posts a hand-built envelope and turns a status of 300
 * or above into an exception. The shared static HEADER_PROTOCOL is fixed by main before any URL is
 * built, and clearRecords deletes both resources directly from the database afterwards, whether or
 * not the steps succeeded.
 */
package com.ibm.ts.snm.common.utils;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.rfidic.utils.db.PreparedStmtFactory;
import com.ibm.rfidic.utils.db.RFIDICDataSource;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.ts.snm.common.model.ResourceCache;
import com.ibm.ts.snm.common.rulemanager.RulesCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * A simple class to execute verification test for deployment
 *
 */
public class SIDVerification {

    /**
     * Scheme prefix read by every URL builder in this class; main switches it to https in the
     * five-argument form, so it must be set before the first service call and stays that way for
     * the rest of the run.
     */
    public static String HEADER_PROTOCOL = "http://";

    /**
     * Shared logger; each debug call below is wrapped in isDebugEnabled so message lookup and
     * formatting are skipped when debug output is off.
     */
    private static final Logger logger = Logger.getLogger(SIDVerification.class);
    private static final String WEB_SERVICE_RESOURCE_MANAGEMENT_SSCC_URL = "/TagManagement/services/SSCCResourceManager";
    private static final String WEB_SERVICE_RESOURCE_MANAGEMENT_SGTIN_URL = "/TagManagement/services/SGTINResourceManager";
    /**
     * The tag manager paths take the tag requests (create, get, range, confirm), while the
     * resource manager paths above take the create, enable and get resource requests.
     */
    private static final String WEB_SERVICE_TAG_MANAGEMENT_SSCC_URL = "/TagManagement/services/SSCCTagManager";
    private static final String WEB_SERVICE_TAG_MANAGEMENT_SGTIN_URL = "/TagManagement/services/SGTINTagManager";
    /**
     * Policy create and delete requests for both SSCC and SGTIN go to this single endpoint.
     */
    private static final String WEB_SERVICE_POLICY_MANAGEMENT_URL = "/SerialNumberManagement/services/PolicyManager";

    /**
     *
     * @param args hostname and port, optionally followed by user, password
     *            and group (which switches to https)
     *
     * @throws Exception
     */
    public static void main (String[] args) throws Exception {
        // Only two shapes are accepted: host and port, or host, port, user, password and group.
        // Any other count prints the usage text and returns without touching the server or the
        // database.
        if (args.length != 2 && args.length != 5) {
            usage();
            return;
        }
        String user = null;
        String password = null;
        String group = null;
        // Command-line elements are never null, so in the five-argument form user, password and
        // group are all non-null, and the later three-way null checks are true exactly in this
        // form.
        if (args.length == 5) {
            user = args[2];
            password = args[3];
            group = args[4];
            // Supplying credentials also moves every request to https. invokeHTTPService adds
            // authentication only when user and password are non-null.
            HEADER_PROTOCOL = "https://";
        }
        // Each step needs the previous one: tags are requested against the resource created just
        // before, and a policy is deleted only after the resource step has created it.
        SIDVerification test = new SIDVerification();
        try {
             // Start SSCC Test
            test.SSCCResourceServiceTest(args[0], args[1], user, password, group);
            // Runs after SSCCResourceServiceTest because the tag request names the resource
            // (prefix 567568, extension digit 1) that the earlier step created and enabled.
            test.createSSCCTag(args[0], args[1], user, password);
            // Removes the policy that SSCCResourceServiceTest created under the same name; in the
            // two-argument form no policy was created, so none is deleted.
            if (user != null && password != null && group != null) {
                //remove the POLICY_SSCC_567568_1 policy
                test.clearPolicyServiceTest(args[0], args[1], user, password, "POLICY_SSCC_567568_1");
            }
            // Start SGTIN Test
            test.SGTINResourceServiceTest(args[0], args[1], user, password, group);
            // Same order as the SSCC case: the SGTIN resource must be created and enabled before
            // its tags are requested.
            test.createSGTINTag(args[0], args[1], user, password);
            if (user != null && password != null && group != null) {
                //remove the POLICY_SGTIN_0652642_800031 policy
                test.clearPolicyServiceTest(args[0], args[1], user, password, "POLICY_SGTIN_0652642_800031");
            }
        }
        catch (Exception e) {
            // Logs the failure under a catalogued message ID and then the raw text. The exception
            // is rethrown so main ends with it, and the finally block still runs first.
            logger.error(RFIDICMessages.getMessage(45478, e.getMessage()).getIdAndMessage());
            logger.error(e.getMessage());
            throw e;
        }
        finally {
            // the following call assumes your environment, make sure these are
            // different from
            // your real record in your SSCC and SGTIN resources
            test.clearRecords("567568.1");
            // Identifier of the SGTIN resource, the same value createSGTINTag passes to
            // getRequestID.
            test.clearRecords("0652642.800031");
        }
        // Reached only when every step and both cleanups finished without an exception.
        logger.info(RFIDICMessages.getMessage(145479).getIdAndMessage());
    }

    /**
     * In this method simple SSCC Resource service test
     *
     *
     *
     */
    private void SSCCResourceServiceTest (String hostName, String port, String user, String password, String group) throws Exception {
        // construct the url
        String url = HEADER_PROTOCOL + hostName + ":" + port + WEB_SERVICE_RESOURCE_MANAGEMENT_SSCC_URL;

        // The logged URL is the resource manager endpoint that all three requests in this method
        // are posted to.
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396107, url).getIdAndMessage());
        }
        // Creates the SSCC-96 resource with company prefix 567568 and extension digit 1. The q1
        // namespace carries the base fields (format, block size 1000, threshold 20, randomization
        // factor 20), while q0 carries the SSCC-specific prefix and digit.
        String soapReq = "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/SSCCResourceType\" "
                + "xmlns:q1=\"http://www.ibm.com/epcis/serialid/ResourceBaseType\" "
                + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<soapenv:Body>"
                + "<q0:createResourceRequest>"
                + "<q0:SSCCResource>"
                + "<q1:encodingFormat>SSCC-96</q1:encodingFormat>"
                + "<q1:blockSize>1000</q1:blockSize>"
                + "<q1:threshold>20</q1:threshold>"
                + "<q1:randomizationFactor>20</q1:randomizationFactor>"
                + "<q0:companyPrefix>567568</q0:companyPrefix>"
                + "<q0:extensionDigit>1</q0:extensionDigit>"
                + "</q0:SSCCResource>"
                + "</q0:createResourceRequest>"
                + "</soapenv:Body>"
                + "</soapenv:Envelope>"
                ;
        //create SSCC resource
        String createResp = invokeHTTPService(url, soapReq, user, password);
        // The response body is only logged and not parsed; a failing status has already raised an
        // exception inside invokeHTTPService.
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396108, createResp).getIdAndMessage());
        }

        // calling enable web service
        soapReq = "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/SSCCResourceType\" "
                + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<soapenv:Body>"
                + "<q0:enableResourceRequest>"
                + "<q0:SSCCEnableResource>"
                + "<q0:encodingFormat>SSCC-96</q0:encodingFormat>"
                + "<q0:companyPrefix>567568</q0:companyPrefix>"
                + "<q0:extensionDigit>1</q0:extensionDigit>"
                + "</q0:SSCCEnableResource>"
                + "</q0:enableResourceRequest>"
                + "</soapenv:Body>"
                + "</soapenv:Envelope>"
                ;
        // The enable request names the resource by the same triple used to create it (SSCC-96,
        // 567568, 1), so changing one request without the other makes it refer to a different
        // resource.
        String enableResp = invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396109, enableResp).getIdAndMessage());
        }

        // Waits two seconds after the enable call returns, so the get request reaches the server
        // no sooner than that.
        Thread.sleep(2000);
        // calling get web service
        soapReq = "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/SSCCResourceType\" "
                + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<soapenv:Body>"
                + "<q0:getResourceRequest>"
                + "<q0:encodingFormat>SSCC-96</q0:encodingFormat>"
                + "<q0:companyPrefix>567568</q0:companyPrefix>"
                + "<q0:extensionDigit>1</q0:extensionDigit>"
                + "</q0:getResourceRequest>"
                + "</soapenv:Body>"
                + "</soapenv:Envelope>"
                ;
        // Reads the resource back with the same triple; as with the earlier calls, only a status
        // of 300 or above stops the test.
        String getResp =  invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396110, getResp).getIdAndMessage());
        }
        if (user != null && password != null && group != null) {
            // The rule name is the resource identifier "567568.1" plus ".SEQUENTIAL", the exact
            // string getRequestID later matches in SID_RULE. The policy name must match the one
            // main passes to clearPolicyServiceTest.
            createPolicyServiceTest(hostName, port, user, password, "POLICY_SSCC_567568_1", "567568.1.SEQUENTIAL", group);
        }
    }

    /**
     * In this method simple SSCC tag service test
     */
    private void createSSCCTag (String hostName, String port, String user, String password) throws Exception {
        // construct the url
        String url = HEADER_PROTOCOL + hostName + ":" + port + WEB_SERVICE_TAG_MANAGEMENT_SSCC_URL;

        // All four requests in this method go to the SSCC tag manager URL logged here, including
        // the two that use the WSBaseType namespace.
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396111, url).getIdAndMessage());
        }

        //create SSCC tags

        String soapReq = "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/WSSSCCType\" "
            + "xmlns:q1=\"http://www.ibm.com/epcis/serialid/SSCCType\" "
            + "xmlns:q2=\"http://www.ibm.com/epcis/serialid/SerialIDBaseType\" "
            + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>"
            + "<q0:createTags>"
            + "<q0:tagRequest>"
            + "<q2:requestSource>Source123</q2:requestSource>"
            + "<q2:encodingFormat>SSCC-96</q2:encodingFormat>"
            + "<q2:quantity>10</q2:quantity>"
            + "<q2:isRandom>false</q2:isRandom>"
            + "<q2:isAlphaNumeric>false</q2:isAlphaNumeric>"
            + "<q1:resource>"
            + "<q1:companyPrefix>567568</q1:companyPrefix>"
            + "<q1:extensionDigit>1</q1:extensionDigit>"
            + "<q1:filterValue>1</q1:filterValue>"
            + "</q1:resource>"
            + "</q0:tagRequest>"
            + "</q0:createTags>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>"
            ;
        // Asks for 10 sequential (isRandom false), numeric tags from the resource with prefix
        // 567568 and extension digit 1, using filter value 1 and request source "Source123". The
        // response is not read for an ID; the ID comes from the database next.
        String createResp = invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396112, createResp).getIdAndMessage());
        }

        // calling get tags web service
        long reqID = getRequestID("567568.1");
        // reqID is looked up by rule name after the create call, so the row must exist by then. If
        // no row matched, getRequestID returns 0 and 0 is sent in all three requests below.
        soapReq =
              "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/WSSSCCType\" "
            + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>"
            + "<q0:getTags>"
            + "<q0:requestID>" + reqID + "</q0:requestID>"
            + "</q0:getTags>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>"
            ;
        // getTags is in the WSSSCCType namespace, unlike the range and confirm requests that
        // follow.
        String getResp = invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396113, getResp).getIdAndMessage());
        }

        //calling get tag range web service
        soapReq =
              "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/WSBaseType\" "
            + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>"
            + "<q0:getTagRange>"
            + "<q0:requestID>" + reqID + "</q0:requestID>"
            + "</q0:getTagRange>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>"
            ;
        // getTagRange takes only the request ID; it is posted to the SSCC tag manager with the
        // WSBaseType namespace.
        String  getRangeResp = invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396114, getRangeResp).getIdAndMessage());
        }

        // call confirm tags web service
        soapReq =
              "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/WSBaseType\" "
            + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>"
            + "<q0:confirmTags>"
            + "<q0:requestID>" + reqID + "</q0:requestID>"
            + "</q0:confirmTags>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>"
            ;
        // Confirm comes last, after the tags and their range have been fetched with the same
        // request ID.
        String  confirmResp = invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396115, confirmResp).getIdAndMessage());
        }
    }


    /**
     * In this method simple SGTIN resource service test
     *
     */
    private void SGTINResourceServiceTest (String hostName, String port, String user, String password, String group) throws Exception {
        // construct the url
        String url = HEADER_PROTOCOL + hostName + ":" + port + WEB_SERVICE_RESOURCE_MANAGEMENT_SGTIN_URL;
        // Mirrors the SSCC resource test, but the SGTIN resource is keyed by company prefix
        // 0652642 and GTIN-14 80652642000311 instead of an extension digit.
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396116, url).getIdAndMessage());
        }
        //create SGTIN resource

        String soapReq = "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/SGTINResourceType\" "
            + "xmlns:q1=\"http://www.ibm.com/epcis/serialid/ResourceBaseType\" "
            + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>"
            + "<q0:createResourceRequest>"
            + "<q0:SGTINResource>"
            + "<q1:encodingFormat>SGTIN-96</q1:encodingFormat>"
            + "<q1:blockSize>1000</q1:blockSize>"
            + "<q1:threshold>20</q1:threshold>"
            + "<q1:randomizationFactor>20</q1:randomizationFactor>"
            + "<q0:companyPrefix>0652642</q0:companyPrefix>"
            + "<q0:gtin-14>80652642000311</q0:gtin-14>"
            + "</q0:SGTINResource>"
            + "</q0:createResourceRequest>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>"
            ;
        // Creates the SGTIN-96 resource with the same block size, threshold and randomization
        // factor as the SSCC one.
        String createResp = invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396117, createResp).getIdAndMessage());
        }
        // The enable request must repeat the creation key (SGTIN-96, 0652642, 80652642000311) to
        // name the same resource.
        soapReq = "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/SGTINResourceType\" "
            + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>"
            + "<q0:enableResourceRequest>"
            + "<q0:SGTINEnableResource>"
            + "<q0:encodingFormat>SGTIN-96</q0:encodingFormat>"
            + "<q0:companyPrefix>0652642</q0:companyPrefix>"
            + "<q0:gtin-14>80652642000311</q0:gtin-14>"
            + "</q0:SGTINEnableResource>"
            + "</q0:enableResourceRequest>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>"
            ;
        // The response is logged only; failures surface as exceptions thrown by invokeHTTPService.
        String enableResp = invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396118, enableResp).getIdAndMessage());
        }

        // calling get web service
        Thread.sleep(2000);
        // Sent at least two seconds after the enable call returned, because of the sleep just
        // above.
        soapReq = "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/SGTINResourceType\" "
            + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>"
            + "<q0:getResourceRequest>"
            + "<q0:encodingFormat>SGTIN-96</q0:encodingFormat>"
            + "<q0:companyPrefix>0652642</q0:companyPrefix>"
            + "<q0:gtin-14>80652642000311</q0:gtin-14>"
            + "</q0:getResourceRequest>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>"
            ;
        // Reads the resource back by the same three values used to create and enable it.
        String getResp =  invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396119, getResp).getIdAndMessage());
        }
        if (user != null && password != null && group != null) {
            // The rule "0652642.800031.SEQUENTIAL" is the identifier used by getRequestID and
            // clearRecords with ".SEQUENTIAL" appended. The policy name matches the SGTIN cleanup
            // call in main.
            createPolicyServiceTest(hostName, port, user, password, "POLICY_SGTIN_0652642_800031", "0652642.800031.SEQUENTIAL", group);
        }
    }

    /**
     * In this method simple SGTIN tag service test
     * @throws Exception
     */
    private void createSGTINTag (String hostName, String port, String user, String password) throws Exception {
        // construct the url
        String url = HEADER_PROTOCOL + hostName + ":" + port + WEB_SERVICE_TAG_MANAGEMENT_SGTIN_URL;

        // All four tag requests below are posted to this SGTIN tag manager URL.
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396120, url).getIdAndMessage());
        }
        //create SGTIN tags

        String soapReq = "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/WSSGTINType\" "
            + "xmlns:q1=\"http://www.ibm.com/epcis/serialid/SGTINType\" "
            + "xmlns:q2=\"http://www.ibm.com/epcis/serialid/SerialIDBaseType\" "
            + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>"
            + "<q0:createTags>"
            + "<q0:tagRequest>"
            + "<q2:requestSource>S</q2:requestSource>"
            + "<q2:encodingFormat>SGTIN-96</q2:encodingFormat>"
            + "<q2:quantity>10</q2:quantity>"
            + "<q2:isRandom>false</q2:isRandom>"
            + "<q2:isAlphaNumeric>false</q2:isAlphaNumeric>"
            + "<q1:resource>"
            + "<q1:companyPrefix>0652642</q1:companyPrefix>"
            + "<q1:gtin-14>80652642000311</q1:gtin-14>"
            + "<q1:filterValue>2</q1:filterValue>"
            + "</q1:resource>"
            + "</q0:tagRequest>"
            + "</q0:createTags>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>"
            ;
        // Requests 10 sequential numeric tags with filter value 2 and request source "S" from the
        // resource keyed by 0652642 and 80652642000311.
        String createResp = invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396121, createResp).getIdAndMessage());
        }

        // calling get tags web service
        long reqID = getRequestID("0652642.800031");
        // The request ID comes from the database rule "0652642.800031.SEQUENTIAL". If it is 0
        // because no row matched, that 0 is what the three following requests carry.
        soapReq =
              "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/WSSGTINType\" "
            + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>"
            + "<q0:getTags>"
            + "<q0:requestID>" + reqID + "</q0:requestID>"
            + "</q0:getTags>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>"
            ;
        // getTags uses the WSSGTINType namespace; the range and confirm requests share WSBaseType
        // with the SSCC test.
        String getResp = invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396122, getResp).getIdAndMessage());
        }
        //calling get tag range web service
        soapReq =
              "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/WSBaseType\" "
            + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>"
            + "<q0:getTagRange>"
            + "<q0:requestID>" + reqID + "</q0:requestID>"
            + "</q0:getTagRange>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>"
            ;
        // Fetches the tag range for the same request ID on the SGTIN tag manager.
        String getRangeResp = invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396123, getRangeResp).getIdAndMessage());
        }
        // call confirm tags web service
        soapReq =
              "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/WSBaseType\" "
            + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>"
            + "<q0:confirmTags>"
            + "<q0:requestID>" + reqID + "</q0:requestID>"
            + "</q0:confirmTags>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>"
            ;
        // Confirms the tags last, after the get and range calls for the same request ID.
        String confirmResp =  invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396124, confirmResp).getIdAndMessage());
        }

    }

    /**
     * This method will print help message
     */
    private static void usage () {
        // Usage goes to standard output, not the logger, so it is shown whatever the logging
        // configuration.
        System.out.println(RFIDICMessages.getMessage(45173).getIdAndMessage());
    }

    /**
     * This method returns the request id for the specified resource identifier
     *
     * @param resIdentifier resource identifier whose sequential rule is looked up
     * @return the request id, or 0 if none is found
     * @throws DatabaseException
     */
    private long getRequestID(String resIdentifier) throws DatabaseException {

        // Opens a database connection through the shared factory; the query relies on the web
        // application writing its REQUEST and SID_RULE rows to this same database.
        RFIDICDataSource dataSource = DatasourceFactory.getConnection();
        PreparedStmtFactory psf = dataSource.getPreparedStmtFactory();
        // Joins each request to its rule and filters by rule name, so only requests made under the
        // named sequential rule are returned.
        String sql = " SELECT REQUEST_ID FROM SERIALID.REQUEST REQ , SERIALID.SID_RULE RUL  WHERE REQ.RULE_ID = RUL.RULE_ID AND RUL.RULE_NAME = ?";
        ParametrizedQuery pstmt = psf.createPreparedStatement(sql);
        // The rule name is built by appending ".SEQUENTIAL": "567568.1" becomes
        // "567568.1.SEQUENTIAL", the same string SSCCResourceServiceTest sends as the policy rule.
        List recordList = (List) pstmt.run(new ArrayListHandler(), new Object[] {resIdentifier + ".SEQUENTIAL"});
        long reqID = 0;
        // With no matching row the method returns 0. With several rows, only the first row's
        // single column is used, converted through DBUtil.toLong.
        if (recordList != null && recordList.size() > 0) {
            reqID = DBUtil.toLong(((Object[])recordList.get(0))[0]);
        }
        return reqID;
    }

    /**
     * This method looks up the resource id for the given resource identifier
     * and deletes that resource from SID_RESOURCE, then resets the resource
     * and rules caches
     *
     * @param resourceIdentifier identifying a resource
     */
    private void clearRecords (String resourceIdentifier) throws Exception {
        // The connection comes from the same factory as getRequestID; the delete below is
        // committed or aborted explicitly on it.
        RFIDICDataSource dataSource = DatasourceFactory.getConnection();
        PreparedStmtFactory psf = dataSource.getPreparedStmtFactory();
        try {

            // Maps the textual identifier (for example "567568.1") to the numeric RESOURCE_ID used
            // as the delete key.
            String sql = "SELECT RESOURCE_ID FROM SERIALID.SID_RESOURCE WHERE RESOURCE_IDENTIFIER = ?";
            ParametrizedQuery pstmt = psf.createPreparedStatement(sql);
            List recordList = (List) pstmt.run(new ArrayListHandler(), new Object[] {resourceIdentifier});
            // resourceId keeps 0 when no row matches, and the delete below still runs with 0 as
            // its key.
            int resourceId = 0;
            if (recordList != null && recordList.size() > 0) {
                // Only the first row's first column is read, converted through DBUtil.toInt.
                resourceId = DBUtil.toInt(((Object[])recordList.get(0))[0]);
            }
            // Removes only the SID_RESOURCE row; this method issues no statement against REQUEST
            // or SID_RULE.
            sql = " DELETE FROM SERIALID.SID_RESOURCE where resource_id = ?";
            pstmt = psf.createPreparedStatement(sql);
            // The numeric ID is boxed into a one-element parameter array for the single
            // placeholder in the delete.
            Object param[] = {new Integer(resourceId)};
            pstmt.update(param);
            // Commit comes before the cache resets, so the caches are cleared only after the
            // delete has been committed; a DatabaseException before this point skips both resets.
            dataSource.commit();
            // Resetting both caches in this process means later lookups in the same run do not
            // read the deleted resource or its rules from stale cache entries.
            ResourceCache.getResourceCache().reset();
            RulesCache.getRulesCache().reset();
        }
        catch (DatabaseException e) {
            // On a database error the stack trace is printed, the work is aborted and the
            // exception is rethrown. Other exception types leave this method without reaching the
            // abort call.
            e.printStackTrace();
            dataSource.abort();
            throw e;
        }

    }


    /**
     * This method is to call the webservice on the endpoint given and to get
     * the response
     *
     * @param url webservice url
     * @param request XML request
     * @return response from the webservice
     * @throws Exception
     */
    protected String invokeHTTPService (String url, String request, String user, String pwd) throws Exception {
        // Each call builds a fresh HttpClient and PostMethod, so no credentials, cookies or
        // connection state carry over from one request to the next.
        PostMethod post = null;
        HttpClient client = new HttpClient();
        StringBuffer response = new StringBuffer("");

        post = new PostMethod(url);

        // Declares the accepted response types and sends an empty SOAPAction header with every
        // request.
        post.setRequestHeader("Accept", "application/soap+xml, application/dime, multipart/related, text/*");
        post.setRequestHeader("SOAPAction", "");
        // Authentication is set up only when both user and password are given; in the two-argument
        // form requests go out without credentials.
        if (user != null && pwd != null) {
            Credentials defaultcreds = new UsernamePasswordCredentials(user, pwd);
            // AuthScope.ANY makes the credentials apply to any host, port and realm the client is
            // challenged by.
            client.getState().setCredentials(AuthScope.ANY, defaultcreds);

            // Scheme preference order is Basic, then NTLM, then Digest when the server offers more
            // than one.
            List authPrefs = new ArrayList(3);
            authPrefs.add(AuthPolicy.BASIC);
            authPrefs.add(AuthPolicy.NTLM);
            authPrefs.add(AuthPolicy.DIGEST);

            client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);
            // Preemptive mode sends the credentials with the first request instead of waiting for
            // a 401 challenge.
            client.getParams().setAuthenticationPreemptive(true);
        }

        // A null request sends a POST with no body; otherwise the XML is sent as a UTF-8 text/xml
        // body.
        if ((request != null)) {
            RequestEntity entity = new StringRequestEntity(request, "text/xml", "utf-8");
            post.setRequestEntity(entity);
        }

        // Blocks until the response status is received; I/O errors from the connection propagate
        // out of this method as exceptions.
        int result = client.executeMethod(post);
        // The body is read before the status is checked, so the error branch can include the
        // server's fault text in its message.
        response.append(post.getResponseBodyAsString());
        // Logs only the numeric status code; the body was read into response just above.
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396126, new Integer(result).toString()).getIdAndMessage());
        }

        // A redirect (302) gets its own message and is not followed. The order of checks matters,
        // because 302 and 404 would otherwise fall into the general branch below.
        if (result == 302) {
            throw new Exception(RFIDICMessages.getMessage(45500).getIdAndMessage());
        }
        else if (result == 404) {
            // A 404 reports the URL that was requested rather than the response body.
            throw new Exception(RFIDICMessages.getMessage(45501, url).getIdAndMessage());
        }
        else if (result >= 300) {
            // Any other status of 300 or above (for example 500 with a SOAP fault) includes the
            // full response body in the exception message.
            throw new Exception(RFIDICMessages.getMessage(45502, response.toString()).getIdAndMessage());
        }
        // Statuses below 300 return the body unchanged; no caller here parses it, they only log
        // it.
        return response.toString();
    }

    /**
     * Creates one policy on the policy manager that binds a single rule to a group, then logs the
     * response. The policy name, rule name and group are inserted verbatim into the XML. It is
     * called only when user, password and group are all present, and a status of 300 or above from
     * invokeHTTPService ends the run.
     */
    private void createPolicyServiceTest (String hostName, String port, String user, String password, String policyName,
        String ruleName, String group) throws Exception {
        // construct the url
        String url = HEADER_PROTOCOL + hostName + ":" + port + WEB_SERVICE_POLICY_MANAGEMENT_URL;

        // The logged URL is the policy manager endpoint that both the create and the delete
        // requests use.
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396155, url).getIdAndMessage());
        }

        //create PolicyRequest
        String soapReq = "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/PolicyManagerTypes\" "
            + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>"
            + "<q0:createPolicyRequest>"
            + "<q0:policyName>" + policyName + "</q0:policyName>"
            + "<q0:rules><q0:rule>" + ruleName + "</q0:rule></q0:rules>"
            + "<q0:group>" + group + "</q0:group>"
            + "</q0:createPolicyRequest>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>"
            ;
        // The response is only logged; a rejected creation surfaces as an exception from
        // invokeHTTPService.
        String createResp = invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396156, createResp).getIdAndMessage());
        }
    }

    /**
     * Deletes a policy by name only, using the same endpoint and credentials as
     * createPolicyServiceTest. main calls it right after the matching tag step, so the policy is
     * removed before the next resource is tested. An error status raises an exception, which main
     * logs and rethrows after its finally block runs.
     */
    private void clearPolicyServiceTest (String hostName, String port, String user, String password, String policyName)
        throws Exception {
        // construct the url
        String url = HEADER_PROTOCOL + hostName + ":" + port + WEB_SERVICE_POLICY_MANAGEMENT_URL;
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396157, url).getIdAndMessage());
        }
        //delete PolicyRequest
        String soapReq = "<soapenv:Envelope xmlns:q0=\"http://www.ibm.com/epcis/serialid/PolicyManagerTypes\" "
            + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">  "
            + "<soapenv:Body>  "
            + "<q0:deletePolicyRequest>"
            + "<q0:policyName>" + policyName + "</q0:policyName>"
            + "</q0:deletePolicyRequest>"
            + "</soapenv:Body>  "
            + "</soapenv:Envelope>"
            ;
        // The delete response is logged at debug level and otherwise ignored.
        String deleteResp = invokeHTTPService(url, soapReq, user, password);
        if (logger.isDebugEnabled()) {
            logger.debug(RFIDICMessages.getMessage(21396158, deleteResp).getIdAndMessage());
        }
    }

}
