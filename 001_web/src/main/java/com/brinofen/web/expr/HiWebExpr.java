package com.brinofen.web.expr;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.web.atc.DESUtil;

public class HiWebExpr {
    private static Logger log = HiLog.getLogger("SYS.trc");

    /**
     * 获得密文解密后的值
     */
    public static String GET_DECRYPT_VALUE(Object ctx, String[] args) throws HiException {
        if (log.isDebugEnabled()) {
            log.debug("GET_DECRYPT_VALUE START");
        }
        DESUtil desUtil = new DESUtil();
        String temp = "";
        if (log.isDebugEnabled())
            log.debug("args0 = " + (args.length > 0 ? args[0] : null) + " --> args1 = " + (args.length > 1 ? args[1] : null));
        if (args.length < 1) {
            log.error("GET_DECRYPT_VALUE PARAM IS NULL");
            return temp;
        } else if (args.length == 1) {
            log.error("GET_DECRYPT_VALUE PARAM NEED TWO,YOU INPUT ONE");
            try {
                temp = desUtil.decrypt(args[0]);
            } catch (Exception e) {
                log.error("DECRYPT [ " + args[0] + " ] FAILURE!!!");
                temp = args[0];
            }
        } else if (args.length >= 2) {
            try {
                temp = desUtil.decrypt(args[1]);
            } catch (Exception e) {
                log.error("DECRYPT [ " + args[1] + " ] FAILURE!!!");
                temp = args[1];
            }
        }
        return temp;
    }

    /**
     * 获得明文加密后的值
     */
    public static String SET_ENCRYPT_VALUE(Object ctx, String[] args) throws HiException {
        if (log.isDebugEnabled()) {
            log.debug("SET_ENCRYPT_VALUE START");
        }
        DESUtil desUtil = new DESUtil();
        String temp = "";
        if (args.length < 1) {
            log.error("SET_ENCRYPT_VALUE PARAM IS NULL");
            return temp;
        }
        String value = args.length == 1 ? args[0] : args[1];
        try {
            temp = desUtil.encrypt(value);
        } catch (Exception e) {
            log.error("ENCRYPT [ " + value + " ] FAILURE!!!");
            temp = value;
        }
        return temp;
    }

}
