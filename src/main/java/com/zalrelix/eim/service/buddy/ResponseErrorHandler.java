package com.zalrelix.eim.service.buddy;

import com.zalrelix.eim.model.event.ClosedOrLogin;
import com.zalrelix.eim.service.protocol.ErrorResponse;
import com.zalrelix.eim.service.protocol.Message;

/**
 * Handles "error" packets. Every error reaches the account as a protocol failure; a fatal one
 * also sets the reason reported when the server then closes the connection.
 */
class ResponseErrorHandler extends CommandHandler {

    ResponseErrorHandler(ProtocolSession owner) {
        super(owner);
    }

    @Override
    void handle(Message message) throws ServiceException {
        ErrorResponse error = new ErrorResponse(message);
        if (error.hasFatal()) {
            owner.setDisconnectReason(toCloseReason(error.getErrorCode()));
        }
        throw new ServiceException(error.getErrorCode() + " " + error.getErrorMessage());
    }

    /**
     * 259 is an unknown user name, 260 a wrong password and 6 a login elsewhere; any other fatal
     * error closes with an unknown login error.
     */
    private static int toCloseReason(int code) {
        switch (code) {
            case ErrorResponse.ERROR_LOGGED_IN_ELSEWHERE:
                return ClosedOrLogin.REASON_CLOSED_LOGGED_IN_ELSEWHERE;
            case ErrorResponse.ERROR_UNKNOWN_USER:
                return ClosedOrLogin.REASON_LOGIN_ERR_USERNAME;
            case ErrorResponse.ERROR_WRONG_PASSWORD:
                return ClosedOrLogin.REASON_LOGIN_ERR_PASSWORD;
            default:
                return ClosedOrLogin.REASON_LOGIN_ERR_UNKNOWN;
        }
    }
}
