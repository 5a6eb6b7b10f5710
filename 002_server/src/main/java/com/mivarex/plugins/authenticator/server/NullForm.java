package com.mivarex.plugins.authenticator.server;

/**
 * Default form for pages on the server side that do not generate any form of their own.
 *
 */
public interface NullForm {

}
