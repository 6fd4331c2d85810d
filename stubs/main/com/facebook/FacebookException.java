// Stand-in for the Facebook SDK (3.x) sign-in: a session opens when asked, with a token made for
// it, and grants the permissions asked; nothing reaches Facebook. Calls are logged under "Facebook".
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
