// Stand-in for the Facebook SDK (3.x) sign-in: a session opens when asked, with a token made for
// it, and grants the permissions asked; nothing reaches Facebook. Calls are logged under "Facebook".
package com.facebook;

public enum LoggingBehavior {
    REQUESTS,
    INCLUDE_ACCESS_TOKENS,
    INCLUDE_RAW_RESPONSES,
    CACHE
}
