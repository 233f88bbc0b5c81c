/*
 * Copies values between servlet web objects and the message's ETF body tree, and filters that tree
 * for output. Each public method pulls the request, response, session or servlet context from the
 * current message's object header items, then reads or writes body nodes named by its HiATLParam
 * arguments. Return codes are 0 for success, 2 when a looked-up item is absent, 1 for a failed
 * referer check and -1 when cookie encoding fails. Cookies carry a URL-encoded JSON object, so
 * SetCookie and GetCookie work as a pair. Session and application attributes hold either a HashMap
 * of name/value pairs or an ArrayList of maps built from repeated group nodes. The two filter
 * methods rebuild the body from "|"-separated include paths, where a trailing "*" selects nodes by
 * a fuzzy match.
 */
package com.brinofen.web.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.common.HiETF2HashMapList;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiETFUtils;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class HiWebAtc {
    
    /**
     * Class-wide trace logger; the methods that call HiLog.getLogger(msg) declare a local logger
     * of the same name and use that one instead.
     */
    private static Logger log = HiLog.getLogger("WEBATC.trc");

	/**
	 * With GrpNam set, every child of that top-level group node becomes a response header, using
	 * the node name as the header name; a missing or leaf group returns 2 and sets nothing.
	 * Without GrpNam, every argument, whatever its name, is sent as a header.
	 */
	public int SetHeader(HiATLParam args, HiMessageContext ctx)
		throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HttpServletResponse response =
			(HttpServletResponse) msg.getObjectHeadItem("_WEB_RESPONSE");
		String grpNam = args.get("GrpNam");
		HiETF root = msg.getETFBody();
		if (StringUtils.isNotBlank(grpNam)) {
			HiETF grpNod = root.getChildNode(grpNam);
			if (grpNod == null || grpNod.isEndNode())
				return 2;
			List list = grpNod.getChildNodes();
			for (int i = 0; i < list.size(); i++) {
				HiETF node = (HiETF) list.get(i);
				response.setHeader(node.getName(), node.getValue());
			}

		} else {
			for (int i = 0; i < args.size(); i++)
				response.setHeader(args.getName(i), args.getValue(i));

		}
		return 0;
	}

	/**
	 * Each argument name is both the request header to read and the body path to write, and
	 * argument values are ignored. getHeader gives the first value of a repeated header, and a
	 * header that is absent leaves the body unchanged.
	 */
	public int GetHeader(HiATLParam args, HiMessageContext ctx)
		throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HttpServletRequest request =
			(HttpServletRequest) msg.getObjectHeadItem("_WEB_REQUEST");
		HiETF root = msg.getETFBody();
		for (int i = 0; i < args.size(); i++)
			if (request.getHeader(args.getName(i)) != null)
				root.setGrandChildNode(
					args.getName(i),
					request.getHeader(args.getName(i)));

		return 0;
	}

	/**
	 * Every argument except ObjNam, MaxAge, Domain and Path (matched ignoring case) becomes a JSON
	 * key/value, and the JSON is stored as the cookie named ObjNam.
	 */
	public int SetCookie(HiATLParam args, HiMessageContext ctx)
		throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		HttpServletResponse response =
			(HttpServletResponse) msg.getObjectHeadItem("_WEB_RESPONSE");
		String objNam = HiArgUtils.getStringNotNull(args, "ObjNam");
		String maxAge = args.get("MaxAge");
		String domain = args.get("Domain");
		String path = args.get("Path");
		JSONObject jsonObject = new JSONObject();
		
		for (int i = 0; i < args.size(); i++) {
			if ("ObjNam".equalsIgnoreCase(args.getName(i)) || "MaxAge".equalsIgnoreCase(args.getName(i)) || "Domain".equalsIgnoreCase(args.getName(i)) 
					|| "Path".equalsIgnoreCase(args.getName(i)) ) {
				continue;
			}
			jsonObject.put(args.getName(i), args.getValue(i));
		}

		String value = "";
		try {
			// URL-encoding keeps JSON quotes and braces legal in a cookie value; for example
			// {"a":"1"} becomes %7B%22a%22%3A%221%22%7D.
			value = URLEncoder.encode(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error("encode:[" + jsonObject.toString() + "] failure", e);
			return -1;	// 返回-1
		}
		
		Cookie cookie = new Cookie(objNam, value);

		// MaxAge is given in minutes, so "30" becomes 1800 seconds. Text that is not a number
		// becomes 0 through toInt, and a max age of 0 asks the browser to delete the cookie.
		if (StringUtils.isNotBlank(maxAge))
			cookie.setMaxAge(NumberUtils.toInt(maxAge) * 60);
		if (StringUtils.isNotBlank(domain))
			cookie.setDomain(domain);
		// Without an explicit Path the cookie is scoped to "/", so any path on the host can read
		// it back.
		if (StringUtils.isNotBlank(path))
			cookie.setPath(path);
		else
			cookie.setPath("/");
		
		response.addCookie(cookie);
		
		return 0;
	}
	
	/**
	 * Finds the first cookie whose name matches ObjNam ignoring case, decodes it and parses it as
	 * JSON. For each other argument, the argument name is the JSON key and the argument value is
	 * the body path to fill, so Foo=OUT.F copies key Foo into OUT.F. It returns 2 if there are no
	 * cookies, no name matches or the decoded value is blank.
	 */
	public int GetCookie(HiATLParam args, HiMessageContext ctx)
		throws HiException {
		
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		HttpServletRequest request =
			(HttpServletRequest) msg.getObjectHeadItem("_WEB_REQUEST");
		String objNam = HiArgUtils.getStringNotNull(args, "ObjNam");
		HiETF root = msg.getETFBody();
		Cookie cookies[] = request.getCookies();
		if (cookies == null)
			return 2;
		String value = "";
		for (int j = 0; j < cookies.length; j++)
			if (StringUtils.equalsIgnoreCase(objNam, cookies[j].getName())) {
				
				try {
					value = URLDecoder.decode(cookies[j].getValue(),"UTF-8");
				} catch (UnsupportedEncodingException e) {
					log.error("decode:["+cookies[j].getValue()+"] failure", e);
					return 2;
				}
				break;
			}
		
		// A blank value covers both "no cookie matched" and "cookie present but empty", since
		// value starts as "".
		if (StringUtils.isBlank(value)) {
			return 2;
		}
		
		// The value is parsed without a catch here, so text that is not a JSON object raises the
		// library's runtime exception to the caller.
		JSONObject jsonObject = JSONObject.fromObject(value);
		
		for (int i = 0; i < args.size(); i++) {
			if (!"ObjNam".equalsIgnoreCase(args.getName(i)) && jsonObject.has(args.getName(i)))
				root.setGrandChildNode(args.getValue(i), jsonObject.getString(args.getName(i)));
		}

		return 0;
	}
	
	/**
	 * With GrpNam set, the repeated group nodes are stored as a list of maps under ObjNam,
	 * replacing any earlier value. Otherwise the arguments are merged into the map already stored
	 * under ObjNam, so repeated calls add keys rather than replace the map.
	 */
	public int SetSession(HiATLParam args, HiMessageContext ctx)
		throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		HttpSession session =
			(HttpSession) msg.getObjectHeadItem("_WEB_SESSION");
		HiETF root = msg.getETFBody();
		String objNam = HiArgUtils.getStringNotNull(args, "ObjNam");
		String grpNam = args.get("GrpNam");
		if (StringUtils.isNotBlank(grpNam)) {
			ArrayList list = new ArrayList();
			// Repeated nodes are numbered from 1, and the walk stops at the first missing or leaf
			// entry; with groups 1, 2 and 4 present, only 1 and 2 are stored.
			for (int idx = 1;; idx++) {
				HiETF grpNod = root.getArrayChildNode(grpNam, idx);
				if (grpNod == null || grpNod.isEndNode())
					break;
				list.add((new HiETF2HashMapList(grpNod)).map());
			}

			session.setAttribute(objNam, list);
			return 0;
		}
		if (StringUtils.isNotBlank(objNam)) {
			Object obj = session.getAttribute(objNam);
			HashMap map = null;
			if (obj instanceof Map)
				map = (HashMap) obj;
			// An absent attribute, or one that is a list from the GrpNam branch, is replaced by a
			// fresh map.
			if (map == null)
				map = new HashMap();

			for (int i = 0; i < args.size(); i++)
				if (!"ObjNam".equalsIgnoreCase(args.getName(i))) {
					try {
						map.put(args.getName(i), args.getValue(i));
					} catch (Exception e) {
						log.error("encrypt:" + "[" + args.getName(i)
								+ " --> " + args.getValue(i) + "] failure", e);
					}
				}

			// The map is set again even when it was already the stored object, so the session
			// registers the attribute after every call.
			session.setAttribute(objNam, map);
		}
		return 0;
	}

	/**
	 * This is the reverse of SetSession's map form: each argument value is a map key and each
	 * argument name is the body path it is written to, so a key not in the map writes a null
	 * value. It returns 2 when ObjNam is not in the session. A list attribute leaves the body
	 * untouched and still returns 0.
	 */
	public int GetSession(HiATLParam args, HiMessageContext ctx)
		throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		HttpSession session =
			(HttpSession) msg.getObjectHeadItem("_WEB_SESSION");
		String value = "";
		String objNam = HiArgUtils.getStringNotNull(args, "ObjNam");
		HiETF root = msg.getETFBody();
		Object attribute = null;
		HashMap map = null;
		ArrayList list = null;
		attribute = session.getAttribute(objNam);
		if (null == attribute)
			return 2;
		if (attribute instanceof Map) {
			map = (HashMap) attribute;
			for (int i = 0; i < args.size(); i++) {
				if (!"ObjNam".equalsIgnoreCase(args.getName(i))) {
					try {
						value = (String) map.get(args.getValue(i));
					} catch (Exception e) {
						log.error("decrypt:" + "[" + args.getValue(i)
								+ "] failure", e);
						value = (String) map.get(args.getValue(i));
					}
					root.setGrandChildNode(args.getName(i), value);
				}
			}

		} else
				if (attribute instanceof List)
					list = (ArrayList) attribute;
		return 0;
	}

	/**
	 * Removes session data together with the matching body node named ObjNam, so the body does not
	 * keep stale copies.
	 */
	public int RemoveSession(HiATLParam args, HiMessageContext ctx)
		throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HttpSession session =
			(HttpSession) msg.getObjectHeadItem("_WEB_SESSION");
		HiETF root = msg.getETFBody();
		String objNam = HiArgUtils.getStringNotNull(args, "ObjNam");
		String grpNam = args.get("GrpNam");
		// A single argument means only the object name was given, so the whole attribute and the
		// whole top-level body node are dropped.
		if (args.size() == 1) {
			session.removeAttribute(objNam);
			root.removeChildNode(objNam);
			return 0;
		}
		if (StringUtils.isNotBlank(grpNam)) {
			session.removeAttribute(objNam);
			root.removeChildNode(objNam);
		} else {
			// The stored map is changed in place, and the session sees the removals without
			// setAttribute being called again. A missing map returns 0, so removing from an absent
			// object counts as success.
			Map map = (Map) session.getAttribute(objNam);
			HiETF objEtf = root.getChildNode(objNam);
			if (map == null)
				return 0;
			for (int i = 0; i < args.size(); i++)
				if (!"ObjNam".equalsIgnoreCase(args.getName(i))) {
					map.remove(args.getName(i));
					if (objEtf != null)
						objEtf.removeChildNode(args.getName(i));
				}

		}
		return 0;
	}

	/**
	 * After invalidate, the servlet API throws IllegalStateException on attribute access through
	 * this session object, so session methods must not run after this one on the same message.
	 */
	public int SessionInvalidate(HiATLParam args, HiMessageContext ctx)
		throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HttpSession session =
			(HttpSession) msg.getObjectHeadItem("_WEB_SESSION");
		session.invalidate();
		return 0;
	}

	/**
	 * Works like SetSession but stores the data in the servlet context, shared by all sessions.
	 * The map branch always builds a new map, so keys from earlier calls are dropped rather than
	 * merged. The list branch converts groups with HiETFUtils.etf2HashMapList.
	 */
	public int SetApplication(HiATLParam args, HiMessageContext ctx)
		throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		ServletContext application =
			(ServletContext) msg.getObjectHeadItem("_WEB_APPLICATION");
		HiETF root = msg.getETFBody();
		String objNam = HiArgUtils.getStringNotNull(args, "ObjNam");
		String grpNam = args.get("GrpNam");
		if (StringUtils.isNotBlank(grpNam)) {
			ArrayList list = new ArrayList();
			for (int idx = 1;; idx++) {
				HiETF grpNod = root.getArrayChildNode(grpNam, idx);
				if (grpNod == null || grpNod.isEndNode())
					break;
				list.add(HiETFUtils.etf2HashMapList(grpNod));
			}

			application.setAttribute(objNam, list);
			return 0;
		}
		HashMap map = null;
		for (int i = 0; i < args.size(); i++) {
			if (map == null)
				map = new HashMap();
			if (!"ObjNam".equalsIgnoreCase(args.getName(i)))
				map.put(args.getName(i), args.getValue(i));
		}

		application.setAttribute(objNam, map);
		return 0;
	}

	/**
	 * Each argument value is the map key and each argument name is the body path to fill. ObjNam
	 * and GrpNam are skipped. It returns 2 when the attribute is missing or an empty map.
	 */
	public int GetApplication(HiATLParam args, HiMessageContext ctx)
		throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		ServletContext application =
			(ServletContext) msg.getObjectHeadItem("_WEB_APPLICATION");
		String objNam = HiArgUtils.getStringNotNull(args, "ObjNam");
		HiETF root = msg.getETFBody();
		HashMap map = (HashMap) application.getAttribute(objNam);
		if (map != null && !map.isEmpty()) {
			for (int i = 0; i < args.size(); i++)
				if (!"ObjNam".equalsIgnoreCase(args.getName(i))
					&& !"GrpNam".equalsIgnoreCase(args.getName(i)))
					root.setGrandChildNode(
						args.getName(i),
						(String) map.get(args.getValue(i)));
			return 0;
		} else {
			return 2;
		}
	}

	// 检查是否本站主动发起的请求
	public int CheckRequestReferer(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		String Referer = "";
		boolean referer_sign = true;
		
		HttpServletRequest request =
			(HttpServletRequest) msg.getObjectHeadItem("_WEB_REQUEST");
		// With several Referer headers, the loop keeps only the last value.
		Enumeration headerValues = request.getHeaders("Referer");
		while ( headerValues.hasMoreElements() ){
			Referer = (String)headerValues.nextElement();
		} 
		
		if ( Referer == null || Referer.length()<1){
			referer_sign = false;
		}else{
			//检查referer和servername
			String referer_str = "";
			String servername_str = request.getServerName();   //服务器的名字
			if ( servername_str == null || servername_str.length()<=0){
				referer_sign = false;
			}else{
				int index = 0;
				//检查Referer头
				if ( (StringUtils.indexOf(Referer,"https://") == 0) ){
					index = 8;
				}else if ( (StringUtils.indexOf(Referer,"http://") == 0) ){
					index = 7;
				}	
				if (  (Referer.length()- index) < servername_str.length()){   //长度不对
					referer_sign = false;
				}else{
					referer_str = Referer.substring(index, (index+servername_str.length()));
					int hostEnd = index + servername_str.length();
					if ( !servername_str.equalsIgnoreCase(referer_str)){    //服务器的名字与referer的域名
						referer_sign = false;
					}else if ( Referer.length() > hostEnd
							&& "/:?#".indexOf(Referer.charAt(hostEnd)) < 0 ){    //域名之后只能是端口或路径
						referer_sign = false;
					}
				}
			}
		}
		return referer_sign ? 0 : 1;
	}

	/**
	 * The include pass copies each listed path into a new tree; if any entry is processed, that
	 * tree replaces the body. The exclude pass then deletes listed paths from whichever tree is
	 * current. Example: include "A.B|C*" appends node B under a created A, then appends the root
	 * children that fuzzy-match C.
	 */
	public int OuputDataFilter(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiETF etf = msg.getETFBody();

		HiETF newEtf = HiETFFactory.createETF();
		String nodeName = "";
		String[] nodeNameList = null;
		boolean hasInclude = false;
		for (int i = 0; i < args.size(); i++) {
			if ("include".equalsIgnoreCase(args.getName(i))) {
				nodeName = args.getValue(i);
				if (nodeName == null) {
					continue;
				}
				// StringUtils.split treats runs of "|" as one separator and drops empty tokens, so
				// "A||B" gives two entries.
				nodeNameList = StringUtils.split(nodeName, "|");
				for (int idx = 0; idx < nodeNameList.length; idx++) {
					nodeName = nodeNameList[idx];
					// "A.B.*" becomes nameTmp "A.B" and parent "A". A parent that is missing from
					// the source skips the entry, and the continue also bypasses hasInclude.
					if (nodeName.endsWith(separator)) {// 模糊后缀捕获
						String nameTmp = StringUtils.substringBeforeLast(
								nodeName, separator);
						nameTmp = StringUtils.removeEnd(nameTmp, ".");
						if (nameTmp.contains(".")) {
							String parent = StringUtils.substringBeforeLast(
									nameTmp, ".");
							HiETF curParent = etf.getGrandChildNode(parent);
							if (curParent == null) {
								continue;
							}
							List nodeList = etf
									.getGrandChildFuzzyEnd(nameTmp);
							curParent = newEtf.getGrandChildNode(parent);
							if (curParent == null) {
								curParent = newEtf.addNode(parent);
							}
							for (int j = 0; j < nodeList.size(); j++) {
								curParent.appendNode((HiETF) nodeList.get(j));
							}
						} else {
							List nodeList = etf.getChildFuzzyEnd(nameTmp);
							for (int j = 0; j < nodeList.size(); j++) {
								newEtf.appendNode((HiETF) nodeList.get(j));
							}
						}
					} else if (!nodeName.startsWith(separator)) {// 精确路径捕获
						nodeName = StringUtils.removeEnd(nodeName, ".");
						HiETF outputNode = etf.getGrandChildNode(nodeName);
						if (outputNode == null) {
							continue;
						}
						if (nodeName.contains(".")) {
							String parent = StringUtils.substringBeforeLast(
									nodeName, ".");
							HiETF curParent = newEtf.getGrandChildNode(parent);
							if (curParent == null) {
								curParent = newEtf.addNode(parent);
							}
							curParent.appendNode(outputNode);
						} else {
							newEtf.appendNode(outputNode);
						}
					}
					hasInclude = true;
				}
			}
		}
		// The body is swapped only if some entry reached the hasInclude line. If every include
		// path was missing, the original body stays in place.
		if (hasInclude) {
			msg.setBody(newEtf);
			etf = newEtf;
		}
		// Exclusion runs after inclusion, so it removes nodes from the filtered tree when one was
		// built.
		for (int i = 0; i < args.size(); i++) {
			if ("exclude".equalsIgnoreCase(args.getName(i))) {
				nodeName = args.getValue(i);
				if (nodeName == null) {
					continue;
				}
				nodeNameList = StringUtils.split(nodeName, "|");
				for (int idx = 0; idx < nodeNameList.length; idx++) {
					nodeName = nodeNameList[idx];
					if (nodeName.endsWith(separator)) {// 模糊后缀捕获
						String nameTmp = StringUtils.substringBeforeLast(nodeName, separator);
						nameTmp = StringUtils.removeEnd(nameTmp, ".");
						if (nameTmp.contains(".")) {
							String parent = StringUtils.substringBeforeLast(nameTmp, ".");
							HiETF curParent = etf.getGrandChildNode(parent);
							if (curParent == null) {
								continue;
							}
							List nodeList = etf.getGrandChildFuzzyEnd(nameTmp);
							for (int j = 0; j < nodeList.size(); j++) {
								curParent.removeChildNode((HiETF) nodeList.get(j));
							}
						} else {
							List nodeList = etf.getChildFuzzyEnd(nameTmp);
							for (int j = 0; j < nodeList.size(); j++) {
								etf.removeChildNode((HiETF) nodeList.get(j));
							}
						}
					} else if (!nodeName.startsWith(separator)) {// 精确路径捕获
						nodeName = StringUtils.removeEnd(nodeName, ".");
						etf.removeGrandChild(nodeName);
					}                                                    
				}
			}
		}

		return 0;
	}
	
	
	/**
	 * Wildcard marker for both filter methods: trailing means fuzzy capture, leading means the
	 * entry is skipped.
	 */
	static String separator = "*";
	
	/**
	 * Runs the same include pass as OuputDataFilter, then carries GWA.MSG_CD and GWA.MSG_INF into
	 * the result and refills the existing body object rather than calling setBody. It has no
	 * exclude pass. With no include entries, the body ends up holding only the two GWA fields.
	 */
	public int OuputWEBDataFilter(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiETF etf = msg.getETFBody();

		HiETF newEtf = HiETFFactory.createETF();
		String nodeName = "";
		String[] nodeNameList = null;
		boolean hasInclude = false;
		for (int i = 0; i < args.size(); i++) {
			if ("include".equalsIgnoreCase(args.getName(i))) {
				nodeName = args.getValue(i);
				if (nodeName == null) {
					continue;
				}
				nodeNameList = StringUtils.split(nodeName, "|");
				for (int idx = 0; idx < nodeNameList.length; idx++) {
					nodeName = nodeNameList[idx];
					if (nodeName.endsWith(separator)) {// 模糊后缀捕获
						String nameTmp = StringUtils.substringBeforeLast(
								nodeName, separator);
						nameTmp = StringUtils.removeEnd(nameTmp, ".");
						if (nameTmp.contains(".")) {
							String parent = StringUtils.substringBeforeLast(
									nameTmp, ".");
							HiETF curParent = etf.getGrandChildNode(parent);
							if (curParent == null) {
								continue;
							}
							List nodeList = etf
									.getGrandChildFuzzyEnd(nameTmp);
							curParent = newEtf.getGrandChildNode(parent);
							if (curParent == null) {
								curParent = newEtf.addNode(parent);
							}
							for (int j = 0; j < nodeList.size(); j++) {
								curParent.appendNode((HiETF) nodeList.get(j));
							}
						} else {
							List nodeList = etf.getChildFuzzyEnd(nameTmp);
							for (int j = 0; j < nodeList.size(); j++) {
								newEtf.appendNode((HiETF) nodeList.get(j));
							}
						}
					} else if (!nodeName.startsWith(separator)) {// 精确路径捕获
						nodeName = StringUtils.removeEnd(nodeName, ".");
						HiETF outputNode = etf.getGrandChildNode(nodeName);
						if (outputNode == null) {
							continue;
						}
						if (nodeName.contains(".")) {
							String parent = StringUtils.substringBeforeLast(
									nodeName, ".");
							HiETF curParent = newEtf.getGrandChildNode(parent);
							if (curParent == null) {
								curParent = newEtf.addNode(parent);
							}
							curParent.appendNode(outputNode);
						} else {
							newEtf.appendNode(outputNode);
						}
					}
					hasInclude = true;
				}
			}
		}
			
		// Both status fields must be read before removeChildNodes empties the original tree.
		String msg_cd = etf.getGrandChildValue("GWA.MSG_CD");
		String msg_inf = etf.getGrandChildValue("GWA.MSG_INF");
		newEtf.setGrandChildNode("GWA.MSG_CD", msg_cd);
		newEtf.setGrandChildNode("GWA.MSG_INF", msg_inf);
		// Clearing and then combining keeps the same body object that other holders of
		// msg.getETFBody() reference.
		etf.removeChildNodes();
		etf.combineAll(newEtf);
		
		return 0;
	}

}
