/*
 * Checks whether a stored token expiry, in epoch seconds, is still more than 60 seconds away, so
 * callers can refresh the token before it lapses.
 */
package com.app.devlib.util.retrofit;

/**
 * description :  Token历史数据检查校验工具类
 */

public class TokenUtils {
    public static final int CHECK_TOKEN_TIME = 60; //token校验时间差

    public static TokenUtils getInstance() {
        return TokenUtilsInstance.instance;
    }


    private static final class TokenUtilsInstance {
        private static final TokenUtils instance = new TokenUtils();
    }


    /**
     * 判断请求的时间戳所规定的时间差内是否有效  若无效则需要重新发送获取时间戳的请求
     *
     * @param time 之前存储的时候时间戳（由服务器分发）
     * @return 1 有效，0 即将过期，-1 无记录
     */
    public static int checkIsExpire(long time) {
        if (time > 0) {
            // Seconds left until expiry. For example, a stored 1000 with the clock at 950 gives
            // 50, which is not above 60, so the method returns 0.
            long tmpTime = time - System.currentTimeMillis() / 1000;
            if (tmpTime > CHECK_TOKEN_TIME) {
                return 1;
            } else {
                return 0;
            }
        }
        return -1;
    }


}
