package com.brinofen.web.example;

import com.brinofen.common.HiETF2HashMapList;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.web.atc.HiWebAtc;
import com.brinofen.web.expr.HiWebExpr;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Does the platform's part for HiWebAtc and HiWebExpr, and no more. /atc/<Action> builds a
 * message that carries the live request, response, session and servlet context, fills its body
 * from the parameters "ETF.<path>", passes every other parameter as an argument, runs the action
 * and writes its return code and the body as a map. /expr/<FUNCTION> calls the function with the
 * values of the parameter "arg" and writes the result.
 */
public class HiWebExampleServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		response.setContentType("text/plain;charset=UTF-8");
		try {
			if ("/expr".equals(request.getServletPath())) {
				String[] args = request.getParameterValues("arg");
				Object result = HiWebExpr.class.getMethod(name, Object.class, String[].class)
						.invoke(null, null, args == null ? new String[0] : args);
				response.getWriter().println(result);
				return;
			}
			HiMessage msg = new HiMessage("WEB", "PLTIN0");
			msg.setHeadItem("_WEB_REQUEST", request);
			msg.setHeadItem("_WEB_RESPONSE", response);
			msg.setHeadItem("_WEB_SESSION", request.getSession());
			msg.setHeadItem("_WEB_APPLICATION", getServletContext());
			HiMessageContext ctx = new HiMessageContext();
			ctx.setCurrentMsg(msg);
			HiMessageContext.setCurrentContext(ctx);
			HiATLParam args = new HiATLParam();
			for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
				String param = names.nextElement();
				for (String value : request.getParameterValues(param))
					if (param.startsWith("ETF."))
						msg.getETFBody().setGrandChildNode(param.substring(4), value);
					else
						args.add(param, value);
			}
			Object code = HiWebAtc.class.getMethod(name, HiATLParam.class, HiMessageContext.class)
					.invoke(new HiWebAtc(), args, ctx);
			PrintWriter out = response.getWriter();
			out.println(code);
			out.println(new HiETF2HashMapList(msg.getETFBody()).map());
		} catch (NoSuchMethodException e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, name);
		} catch (InvocationTargetException e) {
			throw new ServletException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new ServletException(e);
		}
	}
}
