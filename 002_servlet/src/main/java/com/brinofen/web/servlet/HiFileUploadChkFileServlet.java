/*
 * Takes a multipart form upload, stores each uploaded spreadsheet under <user.home>/data/pwm/recv
 * with a prefixed name, writes its first sheet beside it as comma-separated text, and routes the
 * form fields and file details on as one message. doPost drives all of it: getService and
 * getServer cut two codes out of the request URL, and the part loop fills a single HiETF body. In
 * that loop isInFolder guards the stored and text paths, and parserNewFileName derives the text
 * name. The routed reply's SEND_OUTPUT head item names the view the request is forwarded to.
 * maxFileSize is set once in init and read on every request.
 */
package com.brinofen.web.servlet;

import com.brinofen.common.HiETF2HashMapList;
import com.brinofen.dispatcher.HiRouterOut;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Sheet;
import jxl.Workbook;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.math.NumberUtils;

public class HiFileUploadChkFileServlet extends HttpServlet {

	private static final long serialVersionUID = 6912701382039755863L;
	private Logger log = HiLog.getLogger("CHK_FIL.trc");
	// Filled only from the stored file: a form field of the same name is not copied.
	private static final List<String> FILE_FIELDS = Arrays.asList("FIL_PATH", "FIL_NAME", "FIL_NAME_ALL", "ALLDATA");

	/** 文件存放路径 */
	private String tempPath;

	/** 文件最大大小 */
	private int maxFileSize;

	public void destroy() {
		super.destroy(); 
	}
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// For a URL ending in /app/svr/TXN01.do this yields "TXN01", and getServer yields "svr".
		String txnCod = getService(request.getRequestURL().toString());
		String svrName = getServer(request.getRequestURL().toString());

		Date date = new Date();
		// Computed once per request, so every file part shares it and two parts with the same base
		// name map to the same stored path.
		String tm_smp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date);
		// The field value replaces "PWM" only if CORG_NO arrives before the Filedata part, because
		// the stored name is built when that part is reached.
		String corg_no="PWM";
		String fieldValue = "";
		
		String rootPath  =tempPath;
		String userHome=System.getProperty("user.home");
		// With a home of /home/app, files land in /home/app/data/pwm/recv.
		rootPath=userHome+"/data/pwm/recv"; 
		
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			try {
				DiskFileItemFactory factory = new DiskFileItemFactory();
				// Parts up to 4096 bytes stay in memory and larger ones are spooled to disk.
				factory.setSizeThreshold(4096);
				ServletFileUpload upload = new ServletFileUpload(factory);
				// Converts MB to bytes: a MaxFileSize of 5 allows 5242880 bytes per file.
				upload.setFileSizeMax(maxFileSize * 1024 * 1024);
				upload.setHeaderEncoding("GBK");
				List<FileItem> items = upload.parseRequest(request);
				Iterator<FileItem> itr = items.iterator();
				HiETF fileEtf = HiETFFactory.createETF();
				// Set before the loop, so a form field named UP_LOAD_MSG_CD replaces this value.
				fileEtf.setChildValue("UP_LOAD_MSG_CD", "TAM00000");
				String uploadPath = rootPath;
				while (itr.hasNext()) {
					FileItem item = itr.next();
					String requestForName = item.getFieldName();
					log.info("requestForName=" + requestForName);
					// Every field except Filedata and FILE_FIELDS is copied into the body under its
					// own name. A repeated name keeps its last value.
					if (!(requestForName.equalsIgnoreCase("Filedata"))) {
						fieldValue = item.getString("GBK");
						if (!FILE_FIELDS.contains(requestForName.toUpperCase()))
							fileEtf.setChildValue(requestForName, fieldValue);
						log.info(requestForName + ":" + fieldValue);
						if (requestForName.equalsIgnoreCase("CORG_NO")) {
							corg_no = fieldValue;
						}
					} else {
						String fileName = item.getName();
						// A file input left empty arrives with an empty name and is skipped,
						// leaving the FIL_* values unset.
						if (fileName != null && fileName.length() > 0) {
							File pkg=new File(uploadPath);
							if(!pkg.exists()){
								pkg.mkdirs();
							}
							File fullFile = new File(item.getName());
							String allData = fullFile.getName();
							// On non-Windows hosts getName does not split on backslashes, so a
							// browser-sent C:\in\list.xls is cut here to "list.xls", while allData
							// keeps the whole name.
							String baseName = fullFile.getName().substring(
									fullFile.getName().lastIndexOf("\\") + 1);
							// E.g. corg_no PWM and base list.xls give PWM_<stamp>_list.xls.
							String tmpFileName = corg_no + "_" + tm_smp + "_"+ baseName;
							String filePath = uploadPath + File.separator + tmpFileName;
                            File savedFile = new File(filePath);
                            // Where analyticJxlExcelA will write the text; null when the path has
                            // no dot.
                            String txtPath = parserNewFileName(filePath);
                            
							// A name that canonically resolves outside the folder is only logged,
							// and the request still goes on to routing without FIL_* values.
							if (!savedFile.isDirectory()
									&& isInFolder(pkg, savedFile)
									&& (txtPath == null || isInFolder(pkg, new File(txtPath)))) {
								fileEtf.setChildValue("FIL_PATH", uploadPath
										+ File.separator);
								fileEtf.setChildValue("FIL_NAME", baseName);
								// Gives the text file's name, e.g. PWM_<stamp>_list.txt, which
								// lies in FIL_PATH.
								fileEtf.setChildValue("FIL_NAME_ALL",
										parserNewFileName(tmpFileName));
								fileEtf.setChildValue("ALLDATA",
										parserNewFileName(allData));
								// Must precede the conversion, which reads the stored file from
								// disk.
								item.write(savedFile);
								analyticJxlExcelA(filePath);
							} else {
								log.info("Not the file:" + filePath + "<BR />");
							}
						}
					}
				}
				
				// Built after every part is read, so the body holds all fields and, for several
				// files, the last file's details.
				HiMessage msg = new HiMessage(svrName,"PLTIN0");
				msg.setHeadItem("_WEB_REQUEST", request);
				msg.setHeadItem("_WEB_RESPONSE", response);
				msg.setHeadItem("STC", txnCod);
				msg.setHeadItem("SCH", "rq");
				msg.setHeadItem("_WEB_SESSION",request.getSession());
				msg.setHeadItem("_WEB_APPLICATION",request.getSession().getServletContext());

				HiMessageContext ctx = new HiMessageContext();
				msg.setHeadItem("SCH", "rq");
				long curtime = System.currentTimeMillis();
				msg.setHeadItem("STM", new Long(curtime));
				msg.setBody(fileEtf);
				ctx.setCurrentMsg(msg);
				// Installs the context for this thread before the message is routed.
				HiMessageContext.setCurrentContext(ctx);

				try {
					// A routing failure is logged and passed on, as the request message names no view.
					msg = HiRouterOut.syncProcess(msg);
				} catch (HiException e) {
					e.printStackTrace();
					log.info(e.getMessage());
					throw e;
				}
				
				// Path of the view for the dispatcher, taken from the routed reply.
				String output = msg.getHeadItem("SEND_OUTPUT");
				log(output);
				request.setAttribute("ETF", new HiETF2HashMapList(msg.getETFBody()).map());
				RequestDispatcher outview = request.getRequestDispatcher(output);
				outview.forward(request, response);
			} catch (Exception e) {
				 // Failures in parsing, writing, converting, routing or forwarding all surface as
				 // a ServletException.
				 e.printStackTrace();
				 log.info(e.getMessage());
				 throw new ServletException(e);
			}
		} else {
			// A non-multipart request is only logged: nothing is routed, forwarded or written to
			// the response.
			log.info("upload failed! no file selected<BR />");
		}
	}
   
	 
	/**
	 * 初始化路径信息
	 */
	public void init() throws ServletException {
		tempPath = getServletConfig().getInitParameter("UploadFilePath");
		if (tempPath == null||tempPath.length()==0)
			tempPath = "upload/temp/";
		if (!tempPath.endsWith("/"))
			tempPath += "/";
		// toInt yields 0 when the parameter is missing or not a number.
		maxFileSize = NumberUtils.toInt(getServletConfig().getInitParameter("MaxFileSize"));
		// Resolves tempPath inside the web application and creates it when absent.
		File temp_Path = new File(getServletConfig().getServletContext().getRealPath(tempPath));
		if (!temp_Path.exists())
			temp_Path.mkdirs();
	}
    /**
     * 获取交易代码
     */
	protected String getService(String url) {
		int idx2 = url.lastIndexOf(".");
		int idx1 = (idx2 != -1) ? url.lastIndexOf("/", idx2) : url.lastIndexOf("/");
		if (idx1 == -1)
			return null;
		if (idx2 == -1)
			return url.substring(idx1 + 1);
		return url.substring(idx1 + 1, idx2);
	}
    /**
     * 获取服务码
     */
	protected String getServer(String url) {
		// The segment before the last one, e.g. "svr" from /app/svr/TXN01.do; null when no slash
		// precedes it.
		int idx2 = url.lastIndexOf(".");
		int idx1 = (idx2 != -1) ? url.lastIndexOf("/", idx2) : url.lastIndexOf("/");
		if (idx1 == -1)
			return null;
		url = url.substring(0, idx1);
		int idx3 = url.lastIndexOf("/");
		if (idx3 == -1)
			return null;
		return url.substring(idx3 + 1);
	}
	/**
	 * 获取第一个Sheet
	 * @param filePath
	 */
	public void analyticJxlExcelA(String filePath){
		// jxl reads only the first sheet of a binary .xls. Errors are logged and, unless the upload
		// is itself the .txt, passed on: the request must not name a text file never written.
		try (InputStream input = new FileInputStream(filePath)) {
			Workbook workBook = Workbook.getWorkbook(input);
			Sheet sheet = workBook.getSheet(0);
			
			int rows = sheet.getRows();
			int cols = sheet.getColumns();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					// getCell takes column then row; each cell gets a trailing comma and each row
					// a newline, so a 2x2 sheet gives "a,b,\nc,d,\n".
					sb.append(sheet.getCell(j, i).getContents()).append(",");
				}
				sb.append("\n");
			}
			// The workbook is closed before the text is written.
			workBook.close();
			// FileWriter replaces any file already at the .txt path.
			File savedFile = new File(parserNewFileName(filePath));
			try (FileWriter fw = new FileWriter(savedFile)) {
				fw.write(sb.toString());
			}
			} catch (Exception e) {
			e.printStackTrace();
			log.info(e.getMessage());
			if (!filePath.equals(parserNewFileName(filePath)))
				throw new RuntimeException(e);
		}
	}
	
	private boolean isInFolder(File folder, File file) throws IOException {
		// Canonical paths resolve ".." segments and links before comparing.
		String base = folder.getCanonicalPath();
		// The trailing separator keeps a sibling such as /recv2 from passing as inside /recv.
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	public String parserNewFileName(String filePath) {
		  // Uses the last dot: "a/b.c.xls" gives "a/b.c.txt", and "README" gives null.
		  int dot = filePath.lastIndexOf('.');
		  if ((dot >-1) && (dot < (filePath.length()))) {
		   return filePath.substring(0, dot) + ".txt";
		  }
		  return null;
	 } 
 
 
}
