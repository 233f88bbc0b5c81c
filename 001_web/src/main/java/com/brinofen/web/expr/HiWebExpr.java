/*
 * Exposes a DES helper as two static expression functions, one that decrypts and one that encrypts
 * a single string argument. When two or more arguments are given, each function uses the second
 * one; with only one argument, it uses the first. Both return an empty string when no arguments
 * are passed, and return the input unchanged if the helper throws.
 */
package com.brinofen.web.expr;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.web.atc.DESUtil;

public class HiWebExpr {
    /**
     * Shared by both functions; debug output is checked with isDebugEnabled first, so the message
     * strings are not built when debug is off.
     */
    private static Logger log = HiLog.getLogger("SYS.trc");

    /**
     * 获得密文解密后的值
     */
    public static String GET_DECRYPT_VALUE(Object ctx, String[] args) throws HiException {
        if (log.isDebugEnabled()) {
            log.debug("GET_DECRYPT_VALUE START");
        }
        // A fresh helper is created on each call, so no cipher object is shared between calls.
        DESUtil desUtil = new DESUtil();
        String result = "";
        if (log.isDebugEnabled())
            log.debug("args0 = " + (args.length > 0 ? args[0] : null) + " --> args1 = " + (args.length > 1 ? args[1] : null));
        if (args.length < 1) {
            log.error("GET_DECRYPT_VALUE PARAM IS NULL");
            return result;
        } else if (args.length == 1) {
            log.error("GET_DECRYPT_VALUE PARAM NEED TWO,YOU INPUT ONE");
            try {
                result = desUtil.decrypt(args[0]);
            } catch (Exception e) {
                log.error("DECRYPT [ " + args[0] + " ] FAILURE!!!");
                // On failure the argument itself becomes the result.
                result = args[0];
            }
        } else if (args.length >= 2) {
            try {
                result = desUtil.decrypt(args[1]);
            } catch (Exception e) {
                log.error("DECRYPT [ " + args[1] + " ] FAILURE!!!");
                result = args[1];
            }
        }
        return result;
    }

    /**
     * 获得明文加密后的值
     */
    public static String SET_ENCRYPT_VALUE(Object ctx, String[] args) throws HiException {
        if (log.isDebugEnabled()) {
            log.debug("SET_ENCRYPT_VALUE START");
        }
        DESUtil desUtil = new DESUtil();
        String result = "";
        if (args.length < 1) {
            log.error("SET_ENCRYPT_VALUE PARAM IS NULL");
            return result;
        }
        // For example, args {"a","b","c"} encrypts "b" and ignores "c".
        String value = args.length == 1 ? args[0] : args[1];
        try {
            result = desUtil.encrypt(value);
        } catch (Exception e) {
            log.error("ENCRYPT [ " + value + " ] FAILURE!!!");
            result = value;
        }
        return result;
    }

}
