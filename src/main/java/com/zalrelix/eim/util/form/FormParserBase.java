package com.zalrelix.eim.util.form;

import com.zalrelix.eim.dev.EIMLogger;

import javax.swing.text.html.HTMLEditorKit;

/**
 * Parser callback base for html pages of account registration; problems found while parsing go
 * to the account creation log.
 */
public class FormParserBase extends HTMLEditorKit.ParserCallback {

  /**
   * Non critical problem of the page.
   */
  protected void reportError(final String message) {
    warn(message);
  } // reportError(String)


  protected void warn(final String message) {
    EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT, message);
  } // warn(String)


  protected void error(final String message) {
    EIMLogger.getLogger().traceErr(EIMLogger.Loc.CREATE_ACCOUNT, message);
  } // error(String)


  protected void log(final String message) {
    EIMLogger.getLogger().traceInfo(EIMLogger.Loc.CREATE_ACCOUNT, message);
  } // log(String)

} // public class
