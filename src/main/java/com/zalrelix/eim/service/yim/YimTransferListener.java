/*
 * Callback interface reporting a file transfer's completion with its session state, its progress
 * for each file, or a failure with the causing error for the endpoint involved.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.eim.model.filetransfer.FileInfo;
import com.zalrelix.eim.model.filetransfer.TransferEndpoint;
import com.zalrelix.eim.model.filetransfer.TransferState;
import com.zalrelix.eim.service.filetransfer.TransferSession;

public interface YimTransferListener {

    public void onSuccess(final TransferEndpoint endpoint,
                          final TransferSession.SessionState state);

    public void onProgress(final TransferState state,
                           final FileInfo info,
                           final EventTransferProgress progress);

    public void onError(final TransferEndpoint endpoint,
                        final Throwable error);
}
