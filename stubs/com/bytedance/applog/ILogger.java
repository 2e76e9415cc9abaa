// Stand-in for the ByteDance AppLog SDK (not served by the registry): the logger InitConfig takes.
package com.bytedance.applog;

public interface ILogger {
    void log(String msg, Throwable t);
}
