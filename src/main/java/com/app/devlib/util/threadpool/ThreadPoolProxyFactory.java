/*
 * Lazily creates one shared ThreadPoolProxy using double-checked locking, so only one instance is
 * ever built. The volatile field lets other threads see the finished instance, and later calls
 * return it whatever numSize they pass.
 */
package com.app.devlib.util.threadpool;

public class ThreadPoolProxyFactory {
    static volatile ThreadPoolProxy mNormalThreadPoolProxy;
    static ThreadPoolProxy mDownLoadThreadPoolProxy;


    public static ThreadPoolProxy getNormalThreadPoolProxy(int numSize) {
        if (mNormalThreadPoolProxy == null) {
            synchronized (ThreadPoolProxyFactory.class) {
                if (mNormalThreadPoolProxy == null) {
                    mNormalThreadPoolProxy = new ThreadPoolProxy(numSize, numSize);
                }
            }
        }
        return mNormalThreadPoolProxy;
    }
}
