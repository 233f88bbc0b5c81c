/*
 * Runs the four upload servlets as web.xml configures them, with user.home and UploadFilePath
 * moved into a temporary folder. Each test POSTs a multipart form holding CORG_NO and a small
 * workbook, then checks the files written, the "ETF" request attribute and the forward to
 * /result.jsp. request() must be called first: it sets the servlet, request and response fields
 * that part(), post(), stored(), etf() and assertServletFails() use. Other tests check what
 * happens to non-multipart requests, paths that leave their directory, an oversized file and a
 * file whose type is refused.
 */
package com.brinofen.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HiFileUploadServletsTest {

	/**
	 * Must match the content type and every delimiter written in request() and part().
	 */
	private static final String BOUNDARY = "HiBoundary";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String userHome;
	private HttpServlet servlet;
	private MockHttpServletRequest request;
	/**
	 * Replaced by request(), so each posted request gets an empty response.
	 */
	private MockHttpServletResponse response = new MockHttpServletResponse();

	@Before
	public void pointUserHome() {
		userHome = System.getProperty("user.home");
		// The servlets store under user.home, as the data/pwm/recv paths below show. The property
		// is JVM-wide, so @After puts the saved value back.
		System.setProperty("user.home", tmp.getRoot().getPath());
	}

	@After
	public void restoreUserHome() {
		System.setProperty("user.home", userHome);
	}

	@Test
	public void uploadStoresUnderCorgNo() throws Exception {
		request(new HiFileUploadServlet(), "ABC");
		// Sent after the file; the expected FIL_PATH is the receive directory, so this value is
		// not what gets used.
		part("name=\"FIL_PATH\"", "/etc/");
		servlet.service(request, response);
		File dir = new File(tmp.getRoot(), "data/pwm/recv/ABC");
		// The name is CORG_NO, "_", 17 digits and "_book", stored in a subdirectory named after
		// CORG_NO. No .txt is written, yet FIL_NAME_ALL still names one.
		String name = stored(dir, "ABC_\\d{17}_book", false);
		assertEquals(dir.getPath() + File.separator, etf().get("FIL_PATH"));
		assertEquals(name, etf().get("FIL_NAME"));
		assertEquals(name.replace(".xls", ".txt"), etf().get("FIL_NAME_ALL"));
	}

	@Test
	public void chkFileStoresWithSheetText() throws Exception {
		post(new HiFileUploadChkFileServlet(), "ABC");
		// ChkFile stores directly in recv with no CORG_NO subdirectory and writes the sheet text.
		// FIL_NAME and ALLDATA keep the uploaded name.
		String name = stored(new File(tmp.getRoot(), "data/pwm/recv"), "ABC_\\d{17}_book", true);
		assertEquals("book.xls", etf().get("FIL_NAME"));
		assertEquals(name.replace(".xls", ".txt"), etf().get("FIL_NAME_ALL"));
		assertEquals("book.txt", etf().get("ALLDATA"));
	}

	@Test
	public void mkmStoresInItsFixedDirectory() throws Exception {
		// MKM writes to a fixed absolute directory outside the temporary folder.
		File recv = new File("/app/uiadm/data/mkm/recv");
		File top = recv;
		// Climbs to the highest missing ancestor, so top is the first directory the servlet must
		// create. When recv already exists, top stays recv and made is false.
		while (!top.getParentFile().exists())
			top = top.getParentFile();
		boolean made = !top.exists();
		try {
			request(new HiFileUploadMKMServlet(), "ABC");
			part("name=\"FIL_PATH\"", "/etc/");
			servlet.service(request, response);
			String name = stored(recv, "ABC_\\d{17}_book", true);
			assertEquals(recv.getPath() + File.separator, etf().get("FIL_PATH"));
			assertEquals(name.replace(".xls", ".txt"), etf().get("FIL_NAME_ALL"));
			assertEquals("book.txt", etf().get("ALLDATA"));
		} finally {
			// Deletes only the files this test's pattern matches; listFiles gives null when recv
			// was never made.
			File[] written = recv.listFiles((d, n) -> n.matches("ABC_\\d{17}_book\\.(xls|txt)"));
			for (File file : written == null ? new File[0] : written)
				file.delete();
			if (made)
				Files.walk(top.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	@Test
	public void tmsStoresUnderFolderPath() throws Exception {
		// Tms stores under UploadFilePath plus FolderPath and keeps the uploaded name.
		request(new HiFileUploadTmsServlet(), "ABC").addParameter("FolderPath", "in");
		servlet.service(request, response);
		File dir = new File(tmp.getRoot(), "up/in");
		stored(dir, "book", true);
		assertEquals("book.xls", etf().get("FIL_NAME"));
		assertEquals("book.txt", etf().get("ALLDATA"));
	}

	@Test
	public void requestThatIsNotMultipartIsRefused() throws Exception {
		for (HttpServlet each : new HttpServlet[] { new HiFileUploadServlet(), new HiFileUploadChkFileServlet(),
				new HiFileUploadMKMServlet(), new HiFileUploadTmsServlet() }) {
			request(each, "ABC").setContentType("application/x-www-form-urlencoded");
			// Added so the Tms servlet has its folder, as in the passing case; the request is
			// still refused.
			request.addParameter("FolderPath", "in");
			servlet.service(request, response);
			assertNull(response.getForwardedUrl());
			assertNull(request.getAttribute("ETF"));
		}
		// Nothing may be created for any of the four servlets.
		assertFalse(new File(tmp.getRoot(), "data").exists());
		assertFalse(new File(tmp.getRoot(), "up/in").exists());
	}

	@Test
	public void corgNoCannotLeaveTheReceiveDirectory() throws Exception {
		for (HttpServlet each : new HttpServlet[] { new HiFileUploadServlet(), new HiFileUploadChkFileServlet() }) {
			// A CORG_NO that climbs out of recv still forwards to /result.jsp, but no FIL_NAME is
			// set. data/pwm may hold at most recv, or be missing, which gives null.
			post(each, "../x");
			assertEquals("/result.jsp", response.getForwardedUrl());
			assertNull(etf().get("FIL_NAME"));
			String[] left = new File(tmp.getRoot(), "data/pwm").list();
			assertTrue(left == null || Arrays.equals(new String[] { "recv" }, left));
		}
	}

	@Test
	public void tmsRefusesFolderPathOutsideUploadFilePath() throws Exception {
		// A FolderPath that leaves UploadFilePath gets no forward and creates no directory beside
		// it.
		request(new HiFileUploadTmsServlet(), "ABC").addParameter("FolderPath", "../out");
		servlet.service(request, response);
		assertNull(response.getForwardedUrl());
		assertFalse(new File(tmp.getRoot(), "out").exists());
	}

	@Test
	public void failedUploadAnswersWithAnError() throws Exception {
		for (HttpServlet each : new HttpServlet[] { new HiFileUploadServlet(), new HiFileUploadChkFileServlet(),
				new HiFileUploadMKMServlet(), new HiFileUploadTmsServlet() }) {
			request(each, "ABC").addParameter("FolderPath", "in");
			// 10 * 1024 * 1024 + 1 NUL chars encode to 10485761 bytes, one past 10 MiB. The part
			// follows the small book, so the form carries two Filedata parts.
			part("name=\"Filedata\"; filename=\"big.xls\"", new String(new char[10 * 1024 * 1024 + 1]));
			assertServletFails();
		}
		request(new HiFileUploadTmsServlet(), "ABC").addParameter("FolderPath", "in");
		part("name=\"Filedata\"; filename=\"notes.csv\"", "a,b\n");
		// A .csv is written to disk but must still make Tms throw a ServletException.
		assertServletFails();
		File notes = new File(tmp.getRoot(), "up/in/notes.csv");
		assertTrue(notes.exists());
		// Reads the Linux /proc/self/fd links, which name every file this JVM holds open, to prove
		// the refused file was closed.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse("notes.csv left open", fd.getCanonicalPath().equals(notes.getCanonicalPath()));
	}

	private void assertServletFails() throws Exception {
		try {
			servlet.service(request, response);
			// fail throws an AssertionError, which the catch does not take, so a servlet that
			// returns normally fails the test.
			fail("no error for a failed upload");
		} catch (ServletException expected) {
			assertNull(response.getForwardedUrl());
		}
	}

	/** Adds a part after the others to the multipart body. */
	private void part(String disposition, String content) throws Exception {
		byte[] body = request.getContentAsByteArray();
		ByteArrayOutputStream more = new ByteArrayOutputStream();
		// Drops the final "--\r\n", so the body ends "\r\n--HiBoundary" and that line becomes the
		// opening delimiter of the new part.
		more.write(body, 0, body.length - "--\r\n".length());
		more.write(("\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n" + content + "\r\n--" + BOUNDARY
				+ "--\r\n").getBytes("UTF-8"));
		request.setContent(more.toByteArray());
	}

	private void post(HttpServlet each, String corgNo) throws Exception {
		request(each, corgNo);
		servlet.service(request, response);
	}

	/**
	 * Starts the servlet with its init parameters in web.xml, UploadFilePath moved into the
	 * temporary folder, and builds a multipart POST of CORG_NO and a small .xls to the URL that
	 * web.xml maps it to.
	 */
	private MockHttpServletRequest request(HttpServlet each, String corgNo) throws Exception {
		// The path is relative to the working directory, so the test must run from the module
		// directory.
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/webapp/WEB-INF/web.xml"));
		// Must equal the servlet-name in web.xml, since element() looks it up there.
		String name = each.getClass().getSimpleName();
		MockServletConfig config = new MockServletConfig(new MockServletContext("file:" + tmp.getRoot()), name);
		NodeList params = element(webXml, "servlet", name).getElementsByTagName("init-param");
		for (int i = 0; i < params.getLength(); i++)
			config.addInitParameter(text((Element) params.item(i), "param-name"), text((Element) params.item(i), "param-value"));
		// Added after the web.xml parameters, so it replaces that value.
		config.addInitParameter("UploadFilePath", tmp.getRoot() + "/up/");
		servlet = each;
		servlet.init(config);

		String pattern = text(element(webXml, "servlet-mapping", name), "url-pattern");
		// Drops the first character of the url-pattern and appends the rest to /PWM/TX01.
		request = new MockHttpServletRequest("POST", "/PWM/TX01" + pattern.substring(1));
		response = new MockHttpServletResponse();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"CORG_NO\"\r\n\r\n" + corgNo
				+ "\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"book.xls\"\r\n\r\n")
				.getBytes("UTF-8"));
		// The workbook is written straight into the body after the Filedata headers. Its 2 x 2
		// cells a, b / c, d are what stored() expects back as "a,b,\nc,d,\n".
		WritableWorkbook book = Workbook.createWorkbook(body);
		WritableSheet sheet = book.createSheet("first", 0);
		sheet.addCell(new Label(0, 0, "a"));
		sheet.addCell(new Label(1, 0, "b"));
		sheet.addCell(new Label(0, 1, "c"));
		sheet.addCell(new Label(1, 1, "d"));
		book.write();
		// write and close must finish before the closing delimiter is appended, or it would land
		// inside the file data.
		book.close();
		body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		request.setContentType("multipart/form-data; boundary=" + BOUNDARY);
		request.setContent(body.toByteArray());
		return request;
	}

	private static Element element(Document webXml, String tag, String servletName) {
		// Returns the first element whose servlet-name child matches; with none, an AssertionError
		// names what is missing.
		NodeList list = webXml.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++)
			if (servletName.equals(text((Element) list.item(i), "servlet-name")))
				return (Element) list.item(i);
		throw new AssertionError(servletName + " has no " + tag + " in web.xml");
	}

	private static String text(Element element, String tag) {
		// The first descendant with that tag, trimmed; a missing tag throws NullPointerException.
		return element.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	/**
	 * Checks the one file stored in dir, its .txt copy of the first sheet where one is made, the
	 * form field in the reply and the forward to the view; returns the stored name.
	 */
	private String stored(File dir, String pattern, boolean sheetText) throws Exception {
		// The pattern has no extension and ".xls" is appended; a missing dir makes list() return
		// null, so the next line throws.
		String[] names = dir.list((d, n) -> n.matches(pattern + "\\.xls"));
		assertEquals(1, names.length);
		File text = new File(dir, names[0].replace(".xls", ".txt"));
		assertEquals(sheetText, text.exists());
		if (sheetText)
			assertEquals("a,b,\nc,d,\n", new String(Files.readAllBytes(text.toPath()), "UTF-8"));
		assertEquals("ABC", etf().get("CORG_NO"));
		// Every successful upload must forward to the view that HiRouterOut sets.
		assertEquals("/result.jsp", response.getForwardedUrl());
		return names[0];
	}

	private Map<?, ?> etf() {
		// The servlet places the reply fields as a Map in request attribute "ETF".
		return (Map<?, ?>) request.getAttribute("ETF");
	}
}
