/*
 * Stores multipart uploads in a folder named by the FolderPath parameter below tempPath, keeping
 * the client's file name, and converts each stored spreadsheet to comma-separated text beside it.
 * doPost checks the folder first, then parses the parts into one ETF body. It runs the body
 * through HiRouterOut.syncProcess as a HiMessage carrying the web request, response and session,
 * and forwards to the reply's SEND_OUTPUT path. analyticJxlExcelA runs right after each file is
 * written, and unless the upload is already a .txt file, a failed conversion fails the whole
 * request.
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
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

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

public class HiFileUploadTmsServlet extends HttpServlet {


	private static final long serialVersionUID = 7347609784286945701L;

	private Logger log = HiLog.getLogger("TMS_FIL.trc");
	// Filled only from the stored file: a form field of the same name is not copied.
	private static final List<String> FILE_FIELDS = Arrays.asList("FIL_PATH", "FIL_NAME", "ALLDATA");

	/**
	 * The base folder for every upload, set in init from UploadFilePath and always ending in '/'.
	 */
	private String tempPath;

	private int maxFileSize;	// 允许上传的文件大小，单位为M
	
	private String reName;  //是否重命名，默认为NO
	
	public HiFileUploadTmsServlet() {
		super();
	}

	public void destroy() {
		super.destroy();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	/**
	 * 保存上传的文件并解析成文本，再把请求转交给URL中指定的服务处理
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String txnCod=getService(request.getRequestURL().toString());
		
		String svrName= getServer(request.getRequestURL().toString());
		String fieldValue = "";
		String rootPath = tempPath;
		// Read with getParameter before the multipart body is parsed; a missing or blank value
		// becomes NO.
		reName= request.getParameter("reName");
		if(reName==null || reName.trim().length()==0 )
			reName="NO";
		String FolderPath= request.getParameter("FolderPath");  //文件类型路径
		// FolderPath is appended as given, so upload/temp/ plus excel gives upload/temp/excel; a
		// missing parameter appends the text null.
		rootPath=rootPath+FolderPath;
		// Rejects folders that resolve outside tempPath, such as ../conf. The request then ends
		// with nothing stored, no service call and nothing written to the response.
		if (!isInsideBase(tempPath, rootPath)) {
			log.info("upload failed! invalid FolderPath:" + FolderPath);
			return;
		}
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			try {
				DiskFileItemFactory factory = new DiskFileItemFactory();
				factory.setSizeThreshold(4096); // 4 Kb
				ServletFileUpload upload = new ServletFileUpload(factory); // 创建一个文件上传解析器
				// No default applies here, so a MaxFileSize that is missing or not a number in
				// init leaves a limit of 0 MB.
				upload.setFileSizeMax(maxFileSize * 1024 * 1024);
				upload.setHeaderEncoding("GBK");
				List<FileItem> items = upload.parseRequest(request);
				Iterator<FileItem> itr = items.iterator();
				HiETF fileEtf=HiETFFactory.createETF();
				fileEtf.setChildValue("UP_LOAD_MSG_CD", "TAM00000");
				String uploadPath = rootPath;
				while (itr.hasNext()) {
					FileItem item = itr.next();
					String requestForName=item.getFieldName();
					log.info("requestForName="+requestForName);
					if (requestForName.equalsIgnoreCase("Filedata")){
						String fileName = item.getName();
						// Only null names are skipped. A blank file input gives an empty baseName,
						// so filePath names the folder itself, and the directory check below
						// rejects it.
						if (fileName != null) {
							File pkg = new File(uploadPath);
							if (!pkg.exists())
								pkg.mkdirs();
							File fullFile = new File(item.getName());
							// allData keeps what File.getName leaves, while baseName also cuts at
							// the last backslash. On a '/' platform, C:\d\a.xls gives an ALLDATA
							// of C:\d\a.txt but a FIL_NAME of a.xls.
							String allData= fullFile.getName();
							String baseName = fullFile.getName().substring(                 
									fullFile.getName().lastIndexOf("\\") + 1);
							String filePath ="";
							if(reName.trim().equals("NO")){
								filePath = uploadPath+File.separator+baseName;
							}else{
								filePath = uploadPath+File.separator+baseName;
							}
							
							// The client's base name is stored unchanged, so a later upload of the
							// same name to the same folder targets the same file.
							File savedFile = new File(filePath);
							if (!savedFile.isDirectory() && isInsideBase(uploadPath, filePath)) {
									fileEtf.setChildValue("FIL_PATH", uploadPath+ File.separator);
									log.info("uploadPath is :"+uploadPath);
									fileEtf.setChildValue("FIL_NAME", baseName);
									fileEtf.setChildValue("ALLDATA",parserNewFileName(allData));
								// The file is written first because analyticJxlExcelA reads it
								// back from filePath. If the conversion throws, the outer catch
								// turns the error into a ServletException, and the saved upload
								// stays on disk.
								item.write(savedFile);
								//解析成a,b,c 的格式
								analyticJxlExcelA(filePath);
							}else{
								log.info("Not the file:" + filePath + "<BR />");
							}
						}
					}else if (!FILE_FIELDS.contains(requestForName.toUpperCase())){
						fieldValue = item.getString("GBK");
						fileEtf.setChildValue(requestForName, fieldValue);
						log.info(requestForName+":"+fieldValue);
					}
				}
				HiMessage msg=new HiMessage(svrName,"PLTIN0");
				msg.setHeadItem("_WEB_REQUEST", request);
				msg.setHeadItem("_WEB_RESPONSE", response);
				msg.setHeadItem("STC", txnCod);
				msg.setHeadItem("SCH", "rq");
				msg.setHeadItem("_WEB_SESSION",request.getSession());
				msg.setHeadItem("_WEB_APPLICATION", request.getSession().getServletContext());
				HiMessageContext ctx = new HiMessageContext();
				msg.setHeadItem("SCH", "rq");
				long curtime = System.currentTimeMillis();
				msg.setHeadItem("STM", new Long(curtime));
				msg.setBody(fileEtf);
				ctx.setCurrentMsg(msg);
				HiMessageContext.setCurrentContext(ctx);
				try {
					// A HiException from the backend is logged and rethrown, and the outer catch
					// wraps it in a ServletException.
					msg = HiRouterOut.syncProcess(msg);
				} catch (HiException e) {
					e.printStackTrace();
					log.info(e.getMessage());
					throw e;
				}
				String output = msg.getHeadItem("SEND_OUTPUT");
				log(output);
				// The reply body reaches the forward target as a map in the ETF request attribute.
				request.setAttribute("ETF", new HiETF2HashMapList(msg.getETFBody()).map());
				request.getRequestDispatcher(output).forward(request, response);
			} catch (Exception e) {
				log.info(e.getMessage());
				throw new ServletException(e);
			}
		} else {
			log.info("upload failed! no file selected<BR />");
		}
	}

	
	/**
	 * Creates the UploadFilePath folder under the web application's real path. doPost uses
	 * tempPath as a plain File path, which Java resolves against the working directory when it is
	 * relative.
	 */
	public void init() throws ServletException {
		tempPath = getServletConfig().getInitParameter("UploadFilePath"); //相当与root的Path
		if (tempPath == null || tempPath.length() == 0) {
			tempPath = "upload/temp/";
		}
		if (!tempPath.endsWith("/")) {
			tempPath = tempPath + "/";
		}
		maxFileSize = NumberUtils.toInt(getServletConfig().getInitParameter(
				"MaxFileSize")); //最大可上传文件的大小，对应web.xml中的value标签的内容
		File temp_Path= new File(getServletConfig().getServletContext().getRealPath(
				tempPath));
		if (!temp_Path.exists()){
				temp_Path.mkdirs();
		}
	}

	/**
	 * Gives the last URL segment without its extension, so .../pwm/TAM001.do gives TAM001; returns
	 * null when there is no '/'.
	 */
	protected String getService(String url) {
		int idx3, idx2, idx1;


		idx2 = url.lastIndexOf(".");
		idx1 = (idx2 != -1) ? url.lastIndexOf("/", idx2) : url
				.lastIndexOf("/");
		if (idx1 == -1)
			return null;

		if (idx2 == -1)
			return url.substring(idx1 + 1);
		else
			return url.substring(idx1 + 1, idx2);
	}

	/**
	 * Gives the segment before the service segment, so .../pwm/TAM001.do gives pwm.
	 */
	protected String getServer(String url) {
		int idx3, idx2, idx1;
		idx2 = url.lastIndexOf(".");
		idx1 = (idx2 != -1) ? url.lastIndexOf("/", idx2) : url
				.lastIndexOf("/");
		if (idx1 == -1)
			return null;
		url = url.substring(0, idx1);
		idx3 = url.lastIndexOf("/");
		if (idx3 == -1)
			return null;
		return url.substring(idx3 + 1);
	}
	
	/**
	 * Converts the first sheet of an Excel workbook to text, one line per row with a comma after
	 * each cell, and writes it to the same path with a .txt extension, so excel/a.xls gives
	 * excel/a.txt. The stream and the writer are closed by try-with-resources.
	 */
	public void analyticJxlExcelA(String filePath) {
		try (InputStream input = new FileInputStream(filePath)) {
			Workbook workBook = Workbook.getWorkbook(input);
			Sheet sheet = workBook.getSheet(0);
			int rows = sheet.getRows();
			int cols = sheet.getColumns();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					sb.append(sheet.getCell(j, i).getContents()).append(
							",");
				}
				sb.append("\n");
			}
			workBook.close();
			File savedFile = new File(parserNewFileName(filePath));
			try (FileWriter fw = new FileWriter(savedFile)) {
				fw.write(sb.toString());
			}
		} catch (Exception e) {
			log.info(e.getMessage());
			// Unless the upload is itself the .txt, the request must not name a text file never written.
			if (!filePath.equals(parserNewFileName(filePath)))
				throw new RuntimeException(e);
		}
	}

	/**
	 * For example, a.b.xls gives a.b.txt, and data, which has no dot, gives null.
	 */
	public String parserNewFileName(String filePath) {
		int dot = filePath.lastIndexOf('.');
		if ((dot > -1) && (dot < (filePath.length()))) {
			return (filePath.substring(0, dot) + ".txt");
		}
		return null;
	}

	/**
	 * Canonical paths resolve .. segments before the prefix test. The separator added to the base
	 * keeps a sibling such as upload/temp2 from passing as inside upload/temp.
	 */
	private boolean isInsideBase(String base, String path) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return target.equals(basePath) || target.startsWith(prefix);
	}
}
