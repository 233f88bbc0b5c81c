/*
 * Runs HiWebAtc actions against Spring mock web objects and checks their return codes and effects.
 * Before each test the request, response, session and servlet context go into message head items,
 * and the message becomes the context's current message. A test fills the body with body(), builds
 * arguments with args(), calls one action, then inspects the mocks or the body. The expected codes
 * are 0 on success, 2 when the named group, cookie or stored object is missing, and 1 for a
 * Referer from another host. JUnit builds a new instance for each test, so the fields share no
 * state across tests.
 */
package com.brinofen.web.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

public class HiWebAtcTest {

	private final HiWebAtc atc = new HiWebAtc();
	private final MockServletContext application = new MockServletContext();
	private final MockHttpSession session = new MockHttpSession(application);
	/**
	 * Built on the same servlet context as the session, so the session, request and context the
	 * actions see are one set.
	 */
	private final MockHttpServletRequest request = new MockHttpServletRequest(application);
	private final MockHttpServletResponse response = new MockHttpServletResponse();
	private final HiMessage msg = new HiMessage("WEB", "PLTIN0");
	private final HiMessageContext ctx = new HiMessageContext();

	@Before
	public void carryTheWebObjects() {
		// Comes first so that request.getSession() returns the very session the tests later
		// inspect.
		request.setSession(session);
		msg.setHeadItem("_WEB_REQUEST", request);
		msg.setHeadItem("_WEB_RESPONSE", response);
		msg.setHeadItem("_WEB_SESSION", session);
		msg.setHeadItem("_WEB_APPLICATION", application);
		ctx.setCurrentMsg(msg);
	}

	@Test
	public void setHeaderFromGroup() throws Exception {
		// Each path creates node HDR with end children X-One and X-Two, and GrpNam names that
		// group, so each child becomes one response header.
		body("HDR.X-One", "1", "HDR.X-Two", "2");
		assertEquals(0, atc.SetHeader(args("GrpNam", "HDR"), ctx));
		assertEquals("1", response.getHeader("X-One"));
		assertEquals("2", response.getHeader("X-Two"));
	}

	@Test
	public void setHeaderMissingOrEmptyGroupReturns2() throws Exception {
		// EMPTY is an end node with value "" and no children, and NONE is absent; both return 2
		// and set no header.
		body("EMPTY", "");
		assertEquals(2, atc.SetHeader(args("GrpNam", "NONE"), ctx));
		assertEquals(2, atc.SetHeader(args("GrpNam", "EMPTY"), ctx));
		assertTrue(response.getHeaderNames().isEmpty());
	}

	@Test
	public void setHeaderFromArguments() throws Exception {
		// Without GrpNam, every argument is taken as a header name and its value.
		assertEquals(0, atc.SetHeader(args("X-Demo", "hello", "X-Other", "2"), ctx));
		assertEquals("hello", response.getHeader("X-Demo"));
		assertEquals("2", response.getHeader("X-Other"));
	}

	@Test
	public void getHeaderCopiesPresentHeaders() throws Exception {
		request.addHeader("X-Trace", "t-42");
		// Argument values are left empty and only the names matter: a present header is copied to
		// a body node of the same name, and a missing one creates no node.
		assertEquals(0, atc.GetHeader(args("X-Trace", "", "X-None", ""), ctx));
		assertEquals("t-42", body().getGrandChildValue("X-Trace"));
		assertNull(body().getChildNode("X-None"));
	}

	@Test
	public void cookieThatSetCookieWritesIsReadBack() throws Exception {
		// MaxAge is expected in minutes, so 30 becomes 30 * 60 = 1800 seconds; the path comes out
		// as "/" though none is passed.
		assertEquals(0, atc.SetCookie(args("ObjNam", "USR", "MaxAge", "30", "Domain", "example.com",
				"NAME", "张三", "ID", "7"), ctx));
		Cookie cookie = response.getCookie("USR");
		assertEquals(1800, cookie.getMaxAge());
		assertEquals("example.com", cookie.getDomain());
		assertEquals("/", cookie.getPath());
		// After URL decoding, the value holds each argument as a quoted "name":"value" pair.
		assertTrue(URLDecoder.decode(cookie.getValue(), "UTF-8").contains("\"NAME\":\"张三\""));

		request.setCookies(new Cookie("OTHER", "x"), cookie);
		// ObjNam "usr" still finds cookie "USR", so names match without regard to case. Each
		// argument name is a key in the cookie and its value is the body path to fill.
		assertEquals(0, atc.GetCookie(args("ObjNam", "usr", "NAME", "OUT.NAME", "ID", "OUT.ID"), ctx));
		assertEquals("张三", body().getGrandChildValue("OUT.NAME"));
		assertEquals("7", body().getGrandChildValue("OUT.ID"));
		assertEquals(0, atc.GetCookie(args("ObjNam", "USR", "NAME", "OUT.NAME", "MAIL", "OUT.MAIL"), ctx));
		// A key absent from the cookie creates no node, and the call still returns 0.
		assertNull(body().getChildNode("OUT").getChildNode("MAIL"));
	}

	@Test
	public void getCookieWithoutMatchReturns2() throws Exception {
		// With no cookies at all, and again with only an unrelated one, the call returns 2 and
		// writes nothing.
		assertEquals(2, atc.GetCookie(args("ObjNam", "USR", "NAME", "OUT.NAME"), ctx));
		request.setCookies(new Cookie("OTHER", "x"));
		assertEquals(2, atc.GetCookie(args("ObjNam", "USR", "NAME", "OUT.NAME"), ctx));
		assertNull(body().getChildNode("OUT"));
	}

	@Test
	public void setSessionGroupGoesIntoList() throws Exception {
		// LST_1 and LST_2 are groups, but LST_3 is an end node; the expected size of 2 shows it
		// adds no row. Each row is a map from child name to value.
		body("LST_1.A", "1", "LST_2.A", "2", "LST_3", "end");
		assertEquals(0, atc.SetSession(args("ObjNam", "ROWS", "GrpNam", "LST"), ctx));
		List<?> rows = (List<?>) session.getAttribute("ROWS");
		assertEquals(2, rows.size());
		assertEquals("2", ((Map<?, ?>) rows.get(1)).get("A"));
	}

	@Test
	public void setSessionMergesArgumentsIntoMap() throws Exception {
		// An existing map under the same name is merged into rather than replaced, so KEEP
		// survives beside ACCT.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("KEEP", "k");
		session.setAttribute("USR", map);
		assertEquals(0, atc.SetSession(args("ObjNam", "USR", "ACCT", "6222"), ctx));
		Map<?, ?> merged = (Map<?, ?>) session.getAttribute("USR");
		assertEquals("k", merged.get("KEEP"));
		assertEquals("6222", merged.get("ACCT"));
		assertEquals(2, merged.size());
	}

	@Test
	public void getSessionFillsBodyFromMap() throws Exception {
		// Unlike GetCookie, the argument name here is the body path and its value is the map key.
		// The first call returns 2 because USR does not exist yet.
		assertEquals(2, atc.GetSession(args("ObjNam", "USR", "OUT.ACCT", "ACCT"), ctx));
		atc.SetSession(args("ObjNam", "USR", "ACCT", "6222"), ctx);
		assertEquals(0, atc.GetSession(args("ObjNam", "USR", "OUT.ACCT", "ACCT"), ctx));
		assertEquals("6222", body().getGrandChildValue("OUT.ACCT"));
	}

	@Test
	public void removeSessionWholeOrNamedKeys() throws Exception {
		atc.SetSession(args("ObjNam", "USR", "ACCT", "6222", "LEVEL", "gold"), ctx);
		// The body mirrors the stored map under node USR, so removal can be checked in both
		// places.
		body("USR.ACCT", "6222", "USR.LEVEL", "gold");
		assertEquals(0, atc.RemoveSession(args("ObjNam", "USR", "LEVEL", ""), ctx));
		// Comparing the whole key set proves that only LEVEL went and ACCT stayed.
		assertEquals(Arrays.asList("ACCT"), Arrays.asList(((Map<?, ?>) session.getAttribute("USR")).keySet().toArray()));
		assertNull(body().getGrandChildNode("USR.LEVEL"));
		assertEquals("6222", body().getGrandChildValue("USR.ACCT"));

		// With no key arguments, both the session attribute and body node USR are removed.
		assertEquals(0, atc.RemoveSession(args("ObjNam", "USR"), ctx));
		assertNull(session.getAttribute("USR"));
		assertNull(body().getChildNode("USR"));
	}

	@Test
	public void sessionInvalidate() throws Exception {
		assertEquals(0, atc.SessionInvalidate(args(), ctx));
		assertTrue(session.isInvalid());
	}

	@Test
	public void setApplicationArgumentsOrGroup() throws Exception {
		// Works the same way as SetSession, but on servlet-context attributes.
		assertEquals(0, atc.SetApplication(args("ObjNam", "APP", "MODE", "live"), ctx));
		assertEquals("live", ((Map<?, ?>) application.getAttribute("APP")).get("MODE"));
		body("LST_1.A", "1");
		assertEquals(0, atc.SetApplication(args("ObjNam", "ROWS", "GrpNam", "LST"), ctx));
		assertEquals("1", ((Map<?, ?>) ((List<?>) application.getAttribute("ROWS")).get(0)).get("A"));
	}

	@Test
	public void getApplicationFillsBodyAndSkipsControlArguments() throws Exception {
		assertEquals(2, atc.GetApplication(args("ObjNam", "APP", "OUT.MODE", "MODE"), ctx));
		atc.SetApplication(args("ObjNam", "APP", "MODE", "live"), ctx);
		assertEquals(0, atc.GetApplication(args("ObjNam", "APP", "OUT.MODE", "MODE"), ctx));
		assertEquals("live", body().getGrandChildValue("OUT.MODE"));
		// ObjNam is a control argument and must not be copied into the body.
		assertNull(body().getChildNode("ObjNam"));
	}

	@Test
	public void refererFromThisServerReturns0() throws Exception {
		// The server name is shop.example.com: port, path, query and letter case of the Referer
		// host do not matter.
		assertEquals(0, referer("http://shop.example.com:8081/page"));
		assertEquals(0, referer("http://shop.example.com/page?x=1"));
		assertEquals(0, referer("https://SHOP.example.com"));
	}

	@Test
	public void refererMissingOrElsewhereReturns1() throws Exception {
		assertEquals(1, referer(null));
		assertEquals(1, referer("http://other.com/page"));
		// A host that only begins with the server name, and a host that is only a prefix of it,
		// must both be refused.
		assertEquals(1, referer("http://shop.example.com.evil.com/page"));
		assertEquals(1, referer("https://shop"));
	}

	@Test
	public void outputDataFilterExactPath() throws Exception {
		body("A.B", "1", "A.C", "2", "D", "3");
		// An exact path keeps that node and its ancestors and drops every other node, both sibling
		// A.C and top-level D.
		assertEquals(0, atc.OuputDataFilter(args("include", "A.B"), ctx));
		assertEquals("1", body().getGrandChildValue("A.B"));
		assertNull(body().getGrandChildNode("A.C"));
		assertNull(body().getChildNode("D"));
	}

	@Test
	public void outputDataFilterPrefixes() throws Exception {
		body("A.B1", "1", "A.B2", "2", "A.C", "3", "A2", "4", "D", "5");
		// "|" separates patterns and a trailing "*" matches by prefix. A.B* keeps A.B1 and A.B2,
		// A2* keeps A2, and neither keeps A.C or D.
		assertEquals(0, atc.OuputDataFilter(args("include", "A.B*|A2*"), ctx));
		assertEquals("2", body().getGrandChildValue("A.B2"));
		assertNull(body().getGrandChildNode("A.C"));
		assertEquals("4", body().getGrandChildValue("A2"));
		assertNull(body().getChildNode("D"));
	}

	@Test
	public void outputDataFilterExcludesRunAfterIncludes() throws Exception {
		body("A.B", "1", "A.C", "2", "D", "3");
		// The exclude comes first among the arguments, yet it still takes A.C out of the A that
		// the include kept.
		assertEquals(0, atc.OuputDataFilter(args("exclude", "A.C", "include", "A"), ctx));
		assertEquals("1", body().getGrandChildValue("A.B"));
		assertNull(body().getGrandChildNode("A.C"));
		assertNull(body().getChildNode("D"));
	}

	@Test
	public void outputDataFilterWithoutIncludeKeepsBody() throws Exception {
		HiETF original = body("A.B", "1", "D", "3");
		assertEquals(0, atc.OuputDataFilter(args("exclude", "D"), ctx));
		// assertSame checks that the existing body node is edited in place and not swapped for a
		// new one.
		assertSame(original, body());
		assertEquals("1", body().getGrandChildValue("A.B"));
		assertNull(body().getChildNode("D"));
	}

	@Test
	public void outputWebDataFilterKeepsMessageCodeAndInfo() throws Exception {
		// GWA.MSG_CD and GWA.MSG_INF must survive although no include names them; other GWA
		// children do not.
		HiETF original = body("GWA.MSG_CD", "0000", "GWA.MSG_INF", "ok", "GWA.X", "1", "A", "1", "B", "2");
		assertEquals(0, atc.OuputWEBDataFilter(args("include", "A"), ctx));
		assertSame(original, body());
		assertEquals("0000", body().getGrandChildValue("GWA.MSG_CD"));
		assertEquals("ok", body().getGrandChildValue("GWA.MSG_INF"));
		assertNull(body().getGrandChildNode("GWA.X"));
		assertEquals("1", body().getGrandChildValue("A"));
		assertNull(body().getChildNode("B"));
	}

	private int referer(String value) throws Exception {
		// A fresh request isolates the server name and Referer header from the shared request, and
		// it replaces the _WEB_REQUEST head item for this call. A null value means no Referer
		// header at all.
		MockHttpServletRequest from = new MockHttpServletRequest();
		from.setServerName("shop.example.com");
		if (value != null)
			from.addHeader("Referer", value);
		msg.setHeadItem("_WEB_REQUEST", from);
		return atc.CheckRequestReferer(args(), ctx);
	}

	/**
	 * Takes name, value pairs in order and keeps duplicates; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static HiATLParam args(String... namesAndValues) {
		HiATLParam args = new HiATLParam();
		for (int i = 0; i < namesAndValues.length; i += 2)
			args.add(namesAndValues[i], namesAndValues[i + 1]);
		return args;
	}

	/**
	 * Sets each path, creating missing nodes along it, and returns the body; called with no pairs
	 * it just reads the body.
	 */
	private HiETF body(String... pathsAndValues) {
		for (int i = 0; i < pathsAndValues.length; i += 2)
			msg.getETFBody().setGrandChildNode(pathsAndValues[i], pathsAndValues[i + 1]);
		return msg.getETFBody();
	}
}
