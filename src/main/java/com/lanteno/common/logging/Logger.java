/*
 * Static wrapper around a single log4j logger. Each method forwards a message at info, debug, warn
 * or error level. The overloads that take a tag put the tag and one space in front of the message
 * before passing it on.
 */
package com.lanteno.common.logging;

public class Logger {
    /**
     * The logger is named after this wrapper class, so messages from every caller land in one
     * log4j category, and a level set for that category filters all of them together.
     */
    private static final org.apache.log4j.Logger LOGGER = org.apache.log4j.Logger.getLogger(Logger.class.getName());

    public static void log(String msg){
        LOGGER.info(msg);
    }

    public static void log(String tag, String msg) {
        LOGGER.info(tag + " " + msg);
    }

    public static void error(String tag, String msg) {
        LOGGER.error(tag + " " + msg);
    }

    public static void error(String tag, String msg, Exception e) {
        LOGGER.error(tag + " " + msg, e);
    }

    public static void debug(String msg){
        LOGGER.debug(msg);
    }

    public static void debug(String tag, String msg) {
        LOGGER.debug(tag + " " + msg);
    }


    public static void error(String msg, Exception e) {
        LOGGER.error(msg, e);
    }

    public static void warn(String msg, Exception e) {
        LOGGER.warn(msg, e);
    }

    public static void warn(String msg) {
        LOGGER.warn(msg);
    }
}
