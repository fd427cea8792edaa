/*
 * Writes one part of a file, given by a start offset and a length, from the owner's source channel
 * into a file channel. Each transfer step moves at most 1024 bytes, and whether to stop early is
 * decided by the owning chunked transfer.
 */
package com.zalrelix.eim.service.transfer.control;

import com.zalrelix.eim.service.transfer.stats.StatisticListener;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Receives a part of a file, given by an offset and a length, into a file channel.
 */
class FileChunkTransfer
	extends ChannelTransfer
{

	private final FileChannel channel;
	private ChunkedTransfer owner;
	
	private static final boolean DEBUG_ENABLED = false;
	
	private static final StatisticListener unusedListener = (StatisticListener) null;
	
	public FileChunkTransfer(ChunkedTransfer owner, FileChannel channel, long offset, long length) {
		super( owner.getSource() ,offset, length);
		this.owner = owner;
		this.channel = channel;
	}

	@Override
	protected boolean isCancelled() {
		// Delegates to the owner, so cancelling the owner also stops this chunk.
		return owner.isCancelled();
	}

	@Override
	protected boolean isFinished() {
		return owner.isFinished();
	}

	@Override
	protected long transfer(ReadableByteChannel source, WritableByteChannel target, long offset, long count) throws IOException {
		// Bytes land at the chunk start plus the progress offset, e.g. start 4096 and offset 1000
		// write at 5096, at most 1024 bytes per call.
		return channel.transferFrom(source, startOffset + offset, Math.min(1024L, count));
	}

	@Override
	protected int getMinimumRate() {
		return 1;
	}

	@Override
	protected String getName() {
		return "FileReceiver";
	}

}
