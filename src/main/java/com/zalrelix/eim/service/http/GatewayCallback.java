/*
 * Extends DataListener with outcome notifications: success, request failure, or content error.
 */
package com.zalrelix.eim.service.http;

public interface GatewayCallback extends DataListener
{
    public void onSuccess();

    public void onFailure(HttpException exception);

    public void onContentError(HttpException exception);

}
