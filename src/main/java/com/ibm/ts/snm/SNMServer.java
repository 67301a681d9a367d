/*
 * Serves SOAP 1.1 calls over the JDK HTTP server for five fixed service paths. start builds the
 * server with one SNMServer as the handler of the root context and, when security is on, adds an
 * https configurator and a Basic authenticator. main starts the scheduler only after the port is
 * open. handle parses each request body and takes the first element of the SOAP Body as the
 * operation; invoke then picks the resource, tag, rule or policy manager from the last path
 * segment and the operation's local name. Database work is committed on success, the connection is
 * always closed afterwards, and any exception becomes a SOAP fault with status 500.
 */
package com.ibm.ts.snm;

import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.rfidic.utils.security.ContextHelper;
import com.ibm.rfidic.utils.security.WASSecurityUtil;
import com.ibm.ts.snm.common.enumerator.SIDEnumerator;
import com.ibm.ts.snm.common.managers.IResource;
import com.ibm.ts.snm.common.managers.SchedulerFactory;
import com.ibm.ts.snm.common.managers.TagFamilyFactory;
import com.ibm.ts.snm.common.model.PolicyBean;
import com.ibm.ts.snm.common.model.ResourceManager;
import com.ibm.ts.snm.common.model.TagManager;
import com.ibm.ts.snm.common.model.TagResponse;
import com.ibm.ts.snm.common.numbermanager.RequestBean;
import com.ibm.ts.snm.common.policymanager.PolicyManager;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.rulemanager.RulesManager;
import com.ibm.ts.snm.common.tagfamily.TagRequest;
import com.ibm.ts.snm.common.utils.DBUtil;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The web-service server: publishes the SSCC/SGTIN resource and tag services and the policy
 * service as SOAP 1.1 on the JDK's HTTP server. When security is on (system property
 * snm.security.registry) it serves https with the key store of javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword, and requires Basic authentication against the registry.
 */
public class SNMServer implements HttpHandler
{
	/**
	 * The same namespace finds the Body in the request and is declared on the response envelope.
	 */
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * Passed to TagManager.getTags as the form of the response it should build.
	 */
	private static final String XML_TAG_RESPONSE = "urn:ibm:ts:SerialNumberManagement:XMLTagResponse";

	/**
	 * Only exact matches are served; any other path, even with a trailing slash, gets 404. The
	 * last segment picks the branch in invoke: a name ending in ResourceManager, a name ending in
	 * TagManager, or otherwise the policy operations.
	 */
	private static final List<String> PATHS = Arrays.asList("/TagManagement/services/SSCCResourceManager",
			"/TagManagement/services/SGTINResourceManager", "/TagManagement/services/SSCCTagManager",
			"/TagManagement/services/SGTINTagManager", "/SerialNumberManagement/services/PolicyManager");

	private static final Logger logger = Logger.getLogger(SNMServer.class);

	/**
	 * @param args the port
	 */
	public static void main(String[] args) throws Exception
	{
		// Exactly one argument, the port, is required; otherwise the process exits with status 2.
		if (args.length != 1)
		{
			System.err.println("Usage: SNMServer port");
			System.exit(2);
		}
		// Integer.parseInt throws on a port that is not a number, so the server never starts.
		start(Integer.parseInt(args[0]));
		// Takes over the expiry of the requests left pending by an earlier run.
		SchedulerFactory.getInstance().getScheduler();
		System.out.println("SNMServer listening on port " + args[0]
				+ (ContextHelper.isSecurityEnabled() ? " (https)" : " (http)"));
	}

	/**
	 * Starts the server on port; requests are served one at a time.
	 */
	public static HttpServer start(int port) throws Exception
	{
		// The key store property is checked before the server is created, so the port is never
		// bound in this case; the password property is not checked.
		boolean secure = ContextHelper.isSecurityEnabled();
		if (secure && System.getProperty("javax.net.ssl.keyStore") == null)
		{
			throw new IllegalStateException("Security is on: set javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword");
		}
		// A backlog of 0 lets the JDK use its system default.
		HttpServer server = secure ? HttpsServer.create(new InetSocketAddress(port), 0)
				: HttpServer.create(new InetSocketAddress(port), 0);
		// One handler instance serves every path; it has no instance fields, so sharing it carries
		// no state between requests.
		HttpContext context = server.createContext("/", new SNMServer());
		if (secure)
		{
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			// The authenticator runs before handle, so a request whose credentials fail never
			// reaches it. Without security, getPrincipal is null and invoke receives a null user.
			context.setAuthenticator(new BasicAuthenticator("SNM") {
				@Override
				public boolean checkCredentials(String user, String password)
				{
					return WASSecurityUtil.checkPassword(user, password);
				}
			});
		}
		server.start();
		return server;
	}

	/**
	 * Answers the operation of the SOAP body with its response element, or with a fault and
	 * status 500. The work of a request is committed when it succeeds and the thread's data
	 * source is closed (rolling back anything left) in any case.
	 */
	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		// The decoded path is compared; the query string plays no part.
		String path = exchange.getRequestURI().getPath();
		if (!PATHS.contains(path))
		{
			send(exchange, 404, "");
			return;
		}
		int status = 200;
		String content;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// A request that carries a DOCTYPE declaration fails to parse, and that failure is
			// answered as a fault.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// item(0) is null when the body has no SOAP Body in that namespace; operation then
			// throws, which also yields a fault.
			Element op = operation(factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS(SOAP_NS, "Body").item(0));
			String user = (exchange.getPrincipal() == null) ? null : exchange.getPrincipal().getUsername();
			// For example, /TagManagement/services/SSCCTagManager gives the service name
			// SSCCTagManager.
			String result = invoke(path.substring(path.lastIndexOf('/') + 1), op, user);
			// The commit is reached only after invoke returns, so a failed operation is never
			// committed. A failed commit also ends up in the catch.
			DatasourceFactory.getConnection().commit();
			// For example, operation getTags in namespace urn:a is answered with
			// <ns:getTagsResponse xmlns:ns="urn:a">.
			String name = "ns:" + op.getLocalName() + "Response";
			content = "<" + name + " xmlns:ns=\"" + op.getNamespaceURI() + "\">" + result + "</" + name + ">";
		}
		catch (Exception e)
		{
			logger.error(path + ": " + e, e);
			status = 500;
			// The fault text goes through element, so markup in an exception message is escaped.
			// When the message is null, the exception's toString is used.
			content = "<soapenv:Fault><faultcode>soapenv:Server</faultcode>"
					+ element("faultstring", (e.getMessage() == null) ? e.toString() : e.getMessage()) + "</soapenv:Fault>";
		}
		finally
		{
			// The close runs after both success and failure. A failed close is only logged, and
			// the response built above is still sent.
			try
			{
				DatasourceFactory.getConnection().close();
			}
			catch (DatabaseException e)
			{
				logger.error(e, e);
			}
		}
		// The response is written only after the connection is closed, so the client never sees a
		// result before its work is committed.
		send(exchange, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
				+ "\"><soapenv:Body>" + content + "</soapenv:Body></soapenv:Envelope>");
	}

	/**
	 * Calls the manager behind operation op of service (the last part of the path).
	 */
	private String invoke(String service, Element op, String user) throws Exception
	{
		// Only the local name is compared; the namespace of the operation is not checked.
		String name = op.getLocalName();
		// The SSCC and SGTIN resource services share this branch, and the encoding format comes
		// from the message, not from the path. identifier is evaluated for all three operations,
		// so a malformed gtin-14 fails even an unknown operation.
		if (service.endsWith("ResourceManager"))
		{
			String format = text(op, "encodingFormat");
			String id = identifier(op);
			ResourceManager manager = new ResourceManager();
			if (name.equals("createResourceRequest"))
			{
				IResource resource = TagFamilyFactory.getInstance().getTagFamily(format).getResource(id, format);
				// For example, format F and id 0614141.1 give the resource name F_0614141.1.
				resource.setResourceName(format + "_" + id);
				return element("result", manager.createResource(new IResource[] { resource }));
			}
			if (name.equals("enableResourceRequest"))
			{
				IResource resource = manager.getResource(id, format);
				// Enabling creates a sequential numeric rule that covers 0 to the family's largest
				// numeric id. Allocation type 1 is the value createTags uses when isRandom is not
				// true. Id 0614141.1 yields the rule name 0614141.1.SEQUENTIAL.
				Rule rule = new Rule();
				rule.setRule_name(id + ".SEQUENTIAL");
				rule.setResource_id(resource.getResourceID());
				rule.setEncoding_type(resource.getEncodingFormat());
				rule.setAllocation_type(1);
				rule.setIdtype(SIDEnumerator.NUMERIC_ID_TYPE);
				rule.setRule_type(0);
				rule.setStart_id("0");
				rule.setEnd_id(Long.toString(TagFamilyFactory.getInstance().getTagFamily(format).getMaxNumericEncodingID()));
				return element("result", new RulesManager().createRule(Collections.singletonList(rule)));
			}
			// An operation name matching none of these falls through to the exception at the end.
			if (name.equals("getResourceRequest"))
			{
				IResource resource = manager.getResource(id, format);
				return element("resourceName", resource.getResourceName())
						+ element("resourceIdentifier", resource.getResourceIdentifier())
						+ element("encodingFormat", resource.getEncodingFormat())
						+ element("resourceID", resource.getResourceID());
			}
		}
		else if (service.endsWith("TagManager"))
		{
			// createTags is the one tag operation that starts from the message; the others load a
			// stored request by its requestID.
			if (name.equals("createTags"))
			{
				String format = text(op, "encodingFormat");
				TagRequest request = new TagRequest();
				request.setEncodingFormat(format);
				request.setQuantity(Integer.parseInt(text(op, "quantity")));
				request.setRequestSource(text(op, "requestSource"));
				// The resource is looked up from the identifier and the format, and only its name
				// is passed on.
				request.setResourceName(new ResourceManager().getResource(identifier(op), format).getResourceName());
				request.setRuleName(text(op, "ruleName"));
				request.setFilterValue(text(op, "filterValue"));
				// Boolean.parseBoolean treats a missing element, or any text other than true in
				// any case, as false, which gives allocation type 1.
				request.setAllocationType(Boolean.parseBoolean(text(op, "isRandom")) ? 0 : 1);
				// isAlphaNumeric true gives id type 2; anything else gives the numeric type 0.
				request.setIdType(Boolean.parseBoolean(text(op, "isAlphaNumeric")) ? 2 : SIDEnumerator.NUMERIC_ID_TYPE);
				return element("requestID", new TagManager(TagFamilyFactory.getInstance().getTagFamily(format)).createTags(request, user));
			}
			// A missing or non-numeric requestID makes Long.parseLong throw, so the call is
			// answered with a fault.
			RequestBean request = DBUtil.getRequest(Long.parseLong(text(op, "requestID")));
			// The tag family comes from the stored request's encoding type, not from the message.
			TagManager manager = new TagManager(TagFamilyFactory.getInstance().getTagFamily(request.getEncodingType()));
			if (name.equals("getTags"))
			{
				return tags((TagResponse) manager.getTags(request, XML_TAG_RESPONSE, user));
			}
			if (name.equals("getTagRange"))
			{
				return tags((TagResponse) manager.getTagRange(request, user));
			}
			if (name.equals("confirmTags"))
			{
				return element("result", manager.confirmTags(request, user));
			}
		}
		else if (name.equals("createPolicyRequest"))
		{
			// This branch is reached for any service whose name ends in neither ResourceManager
			// nor TagManager; the PolicyManager path is the only such one.
			PolicyBean policy = new PolicyBean();
			policy.setPolicyName(text(op, "policyName"));
			policy.setGroupName(text(op, "group"));
			// This finds every rule element at any depth and in any namespace, in document order.
			// Rule names are trimmed, and with no rule elements the array is empty.
			NodeList rules = op.getElementsByTagNameNS("*", "rule");
			String[] ruleNames = new String[rules.getLength()];
			for (int i = 0; i < ruleNames.length; i++)
			{
				ruleNames[i] = rules.item(i).getTextContent().trim();
			}
			policy.setRuleNames(ruleNames);
			PolicyManager.getPolicyManager().createPolicy(policy);
			return element("result", ResourceManager.SUCCESS);
		}
		else if (name.equals("deletePolicyRequest"))
		{
			PolicyManager.getPolicyManager().deletePolicy(text(op, "policyName"));
			return element("result", ResourceManager.SUCCESS);
		}
		// Reported to the client as a fault with status 500.
		throw new IllegalArgumentException("Unknown operation " + name + " of " + service);
	}

	/**
	 * The resource identifier: companyPrefix.extensionDigit (SSCC), or companyPrefix. followed by
	 * the indicator digit and the item reference of the gtin-14 (SGTIN).
	 */
	private static String identifier(Element op)
	{
		String prefix = text(op, "companyPrefix");
		String extension = text(op, "extensionDigit");
		// The presence of extensionDigit alone selects the SSCC form, whatever the service.
		if (extension != null)
		{
			return prefix + "." + extension;
		}
		String gtin = text(op, "gtin-14");
		// The gtin must be 14 characters long, and the company prefix must start at its second
		// character.
		if (prefix == null || gtin == null || gtin.length() != 14 || !gtin.startsWith(prefix, 1))
		{
			throw new IllegalArgumentException("gtin-14 " + gtin + " does not hold the company prefix " + prefix);
		}
		// For example, prefix 0614141 and gtin 10614141123452 give charAt(0) = 1 and substring(8,
		// 13) = 12345, so the result is 0614141.112345. The final character of the gtin is
		// dropped.
		return prefix + "." + gtin.charAt(0) + gtin.substring(1 + prefix.length(), 13);
	}

	/** The first element child of the SOAP body. */
	private static Element operation(Node body)
	{
		// Text, whitespace and comment nodes before the operation are skipped.
		for (Node node = (body == null) ? null : body.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element)
			{
				return (Element) node;
			}
		}
		throw new IllegalArgumentException("No operation in the SOAP body");
	}

	/** Text of the first descendant named localName (any namespace), or null. */
	private static String text(Element parent, String localName)
	{
		// Matches at any depth count, so an earlier nested element with the same local name wins.
		// The text is trimmed.
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		return (nodes.getLength() == 0) ? null : nodes.item(0).getTextContent().trim();
	}

	/**
	 * Tags keep the order of the response, wrapped in a single tags element.
	 */
	private static String tags(TagResponse response)
	{
		StringBuilder tags = new StringBuilder();
		for (String tag : response.getTags())
		{
			tags.append(element("tag", tag));
		}
		return element("encodingFormat", response.getEncodingFormat()) + element("quantity", response.getQuantity())
				+ element("tagPrefix", response.getTagPrefix()) + "<tags>" + tags + "</tags>";
	}

	/**
	 * A null value gives an empty element. & is replaced first so the later entities are not
	 * escaped twice; for example, a<b&c becomes a&lt;b&amp;c.
	 */
	private static String element(String name, Object value)
	{
		String text = (value == null) ? "" : value.toString();
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		// A length of -1 tells the HttpExchange that no body follows, as for the empty 404.
		// Closing the stream in try-with-resources completes the exchange.
		exchange.sendResponseHeaders(status, (bytes.length == 0) ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
