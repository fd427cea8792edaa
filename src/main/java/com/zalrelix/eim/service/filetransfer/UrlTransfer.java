/*
 * Adds typed accessors over Transfer's attribute map, storing a URL, a token and an ip under the
 * url, token and ip keys.
 */
package com.zalrelix.eim.service.filetransfer;

import com.zalrelix.eim.model.filetransfer.FileInfo;

import java.net.URL;

public final class UrlTransfer extends Transfer {

   final static public String URL_ATTR = "url";
   final static public String TOKEN_ATTR = "token";
   final static public String IP_ATTR = "ip";

   public UrlTransfer(final FileInfo fileInfo) {
      super(fileInfo);
   }

   public String getFileName() {
      return getFile().getName();
   }

   public final String getIp() {
      return (String) getAttribute(IP_ATTR);
   }

   /**
    * Each setter uses throw-if-exists, so setting a key again after it holds a non-null value
    * throws IllegalStateException.
    */
   public final void setIp(final String url) {
      setAttribute(IP_ATTR, url);
   }

   public final void setUrl(final URL url) {
      setAttribute(URL_ATTR, url);
   }

   public final URL getUrl() {
      return (URL) getAttribute(URL_ATTR);
   }

   public void setToken(final String token) {
      setAttribute(TOKEN_ATTR, token);
   }

   public String getToken() {
      return (String) getAttribute(TOKEN_ATTR);
   }

}
