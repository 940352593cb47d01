package com.draterio.jsf.base;

/**
 * InvalidUsernamePasswordException is thrown when an invalid
 * username and/or password is used. The username is included
 * to be able to resolve a validation error directly to the
 * corresponding input field.
 * 
 */
public class InvalidUsernamePasswordException extends SystemException {

    public InvalidUsernamePasswordException(Throwable cause, String msg, String username) {
        // username is passed to SystemException as the argument after msg.
        super(cause, msg, username);
    }
    
}
