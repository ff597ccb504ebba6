/*
 * Tests the HelloXTF servlet by starting it with a mocked ServletConfig whose init parameters come
 * from the shipped web.xml, sometimes with the control file swapped for a temporary copy of
 * CONTROLS. Each test builds mocked requests that carry a cmd parameter and a session userId, runs
 * service, and reads the path the servlet forwarded to from the captured getRequestDispatcher
 * argument. The context and dispatcher fields are replaced on every start call, so forward checks
 * only the servlet started most recently.
 */
package com.hp.mw.xtf.demo.helloxtf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class HelloXTFTest {

	/**
	 * Five commands: logon and open skip authentication (open spells it FALSE in capitals), home
	 * and secret have no authenticate element, and bare has no jspName, which triggers the "to
	 * jsp" error.
	 */
	static final String CONTROLS = "<?xml version=\"1.0\"?>\n<application>\n"
		+ "<command><name>logon</name><jspName>/logon.jsp</jspName><authenticate>false</authenticate></command>\n"
		+ "<command><name>home</name><jspName>/home.jsp</jspName></command>\n"
		+ "<command><name>secret</name><jspName>/secret.jsp</jspName></command>\n"
		+ "<command><name>open</name><jspName>/open.jsp</jspName><authenticate>FALSE</authenticate></command>\n"
		+ "<command><name>bare</name></command>\n"
		+ "</application>\n";

	/**
	 * JUnit gives each test a fresh directory, and params rewrites controls.xml inside it on every
	 * call.
	 */
	@TempDir
	Path dir;

	ServletContext context;
	RequestDispatcher dispatcher;

	// The init parameters that the shipped web.xml declares
	static Map<String, String> webXmlParams() throws Exception
	{
		// The path is relative to the working directory, so these tests must run from the project
		// root.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new File("src/main/webapp/WEB-INF/web.xml"));
		NodeList names = doc.getElementsByTagName("param-name");
		NodeList values = doc.getElementsByTagName("param-value");
		Map<String, String> params = new HashMap<>();
		// Names and values are paired by position, which assumes every param-name has its
		// param-value in the same order; with a duplicated name, the later value wins.
		for (int i = 0; i < names.getLength(); i++)
			params.put(names.item(i).getTextContent(), values.item(i).getTextContent());
		return params;
	}

	// web.xml's parameters, with the control file written to a temporary one
	Map<String, String> params(String controls, String autoRefresh) throws Exception
	{
		Path file = dir.resolve("controls.xml");
		Files.writeString(file, controls);
		Map<String, String> params = webXmlParams();
		// Only the control file and the auto-refresh flag are overridden; every other parameter,
		// such as the error page, keeps its web.xml value.
		params.put(HelloXTF.INIT_PARAM_CONTROL_FILE_NAME, file.toString());
		params.put(HelloXTF.INIT_PARAM_AUTO_REFRESH_CONTROLS, autoRefresh);
		return params;
	}

	HelloXTF start(Map<String, String> params) throws Exception
	{
		ServletConfig config = mock(ServletConfig.class);
		context = mock(ServletContext.class);
		dispatcher = mock(RequestDispatcher.class);
		when(config.getServletContext()).thenReturn(context);
		// Keys missing from the map give null, which is how removing a parameter simulates leaving
		// it out of web.xml.
		when(config.getInitParameter(anyString())).thenAnswer(call -> params.get(call.getArgument(0)));
		when(context.getRequestDispatcher(anyString())).thenReturn(dispatcher);
		HelloXTF servlet = new HelloXTF();
		servlet.init(config);
		return servlet;
	}

	static HttpServletRequest request(String cmd, String userId)
	{
		HttpServletRequest req = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		when(req.getParameter("cmd")).thenReturn(cmd);
		when(req.getSession()).thenReturn(session);
		when(session.getAttribute("userId")).thenReturn(userId);
		Map<String, Object> attributes = new HashMap<>();
		// Backs setAttribute with a HashMap so getAttribute returns what the servlet stored, since
		// a bare mock would return null.
		doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(req).setAttribute(anyString(), any());
		when(req.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
		return req;
	}

	// Runs the request and returns the path it was forwarded to
	String forward(HelloXTF servlet, HttpServletRequest req) throws Exception
	{
		HttpServletResponse res = mock(HttpServletResponse.class);
		servlet.service(req, res);
		ArgumentCaptor<String> path = ArgumentCaptor.forClass(String.class);
		// The context mock collects lookups from every request made since start, so getValue takes
		// the last captured path, which belongs to this request.
		verify(context, atLeastOnce()).getRequestDispatcher(path.capture());
		// Requires exactly one forward with this request and this response, so a second forward or
		// an include fails the test.
		verify(dispatcher).forward(req, res);
		return path.getValue();
	}

	static String errorMessage(HttpServletRequest req)
	{
		ArgumentCaptor<Exception> e = ArgumentCaptor.forClass(Exception.class);
		// The servlet hands the failure to the error page through the JSP exception attribute, and
		// the test compares its message exactly.
		verify(req).setAttribute(eq("javax.servlet.jsp.jspException"), e.capture());
		return e.getValue().getMessage();
	}

	@Test
	void startsWithShippedWebXmlAndControlFile() throws Exception
	{
		HelloXTF servlet = start(webXmlParams());
		assertEquals("/logon.jsp", forward(servlet, request("logon", null)));
	}

	@Test
	void routesCommandToItsJspAndDefaultsToHome() throws Exception
	{
		HelloXTF servlet = start(webXmlParams());
		assertEquals("/home.jsp", forward(servlet, request("home", "alice")));
		// A request without cmd falls back to the home command.
		assertEquals("/home.jsp", forward(servlet, request(null, "alice")));
	}

	@Test
	void authenticationGate() throws Exception
	{
		HelloXTF servlet = start(params(CONTROLS, "false"));
		// secret does not opt out of authentication, so with no userId the request goes to the
		// logon command instead.
		assertEquals("/logon.jsp", forward(servlet, request("secret", null)));
		assertEquals("/secret.jsp", forward(servlet, request("secret", "alice")));
		assertEquals("/open.jsp", forward(servlet, request("open", null)));
		// The previous command's authenticate=false does not carry over to the next request
		assertEquals("/logon.jsp", forward(servlet, request("nope", null)));
	}

	@Test
	void blankAuthenticationFailedCmdKeepsHome() throws Exception
	{
		Map<String, String> params = params(CONTROLS, "false");
		// A whitespace-only value is expected to be ignored, so the default failure target, home,
		// is used.
		params.put(HelloXTF.INIT_PARAM_AUTHENTICATION_FAILED_CMD, "  ");
		assertEquals("/home.jsp", forward(start(params), request("secret", null)));
	}

	@Test
	void unmappedCommandsGoToErrorPage() throws Exception
	{
		HelloXTF servlet = start(params(CONTROLS, "false"));
		HttpServletRequest unknown = request("nope", "alice");
		assertEquals("/error.jsp", forward(servlet, unknown));
		assertEquals("Unable to map command (nope) to process.", errorMessage(unknown));
		HttpServletRequest noJsp = request("bare", "alice");
		assertEquals("/error.jsp", forward(servlet, noJsp));
		// The double space before "to jsp" is part of the message the servlet is expected to
		// produce.
		assertEquals("Unable to map command (bare)  to jsp.", errorMessage(noJsp));
		// Without an error page the container reports the error
		Map<String, String> noErrorPage = params(CONTROLS, "false");
		noErrorPage.remove(HelloXTF.INIT_PARAM_ERROR_PAGE);
		HttpServletResponse res = mock(HttpServletResponse.class);
		start(noErrorPage).service(request("nope", "alice"), res);
		// Without an error page, the servlet is expected to call sendError with 404 and the same
		// message instead of forwarding.
		verify(res).sendError(404, "Unable to map command (nope) to process.");
	}

	@Test
	void missingOrMalformedControlFileLeavesEveryCommandOnErrorPage() throws Exception
	{
		Map<String, String> missing = webXmlParams();
		missing.put(HelloXTF.INIT_PARAM_CONTROL_FILE_NAME, dir.resolve("none.xml").toString());
		assertEquals("/error.jsp", forward(start(missing), request("logon", null)));
		// The XML is cut off partway, so parsing fails and, like the missing file, no command is
		// mapped.
		assertEquals("/error.jsp", forward(start(params("<application><command>", "false")), request("logon", null)));
	}

	@Test
	void autoRefreshReloadsChangedControlFile() throws Exception
	{
		String changed = CONTROLS.replace("<name>secret</name><jspName>/secret.jsp</jspName>",
			"<name>about</name><jspName>/about.jsp</jspName>");
		// Both modes run in one test; each start rewrites controls.xml to CONTROLS before the
		// change is made.
		for (String autoRefresh : new String[] { "true", "false" })
		{
			HelloXTF servlet = start(params(CONTROLS, autoRefresh));
			File file = dir.resolve("controls.xml").toFile();
			long before = file.lastModified();
			Files.writeString(file.toPath(), changed);
			// Moving the timestamp two seconds ahead makes the rewrite show as newer even on file
			// systems with coarse timestamps.
			file.setLastModified(before + 2000);
			boolean refreshed = autoRefresh.equals("true");
			// With refresh on, about maps to its page; with it off, about stays unknown and goes
			// to the error page even with a user logged in.
			assertEquals(refreshed ? "/about.jsp" : "/error.jsp", forward(servlet, request("about", "alice")));
			// A command removed from the file is gone too
			assertEquals(refreshed ? "/error.jsp" : "/secret.jsp", forward(servlet, request("secret", "alice")));
		}
	}
}
