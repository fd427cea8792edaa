package com.zalrelix.eim.model.filetransfer;

/**
 * Extended file transfer state to reflect an individual file progress.
 */
public class TransferProgress extends TransferStatus
{
	private final FileInfo file;
	
	private final long sizeCurrent;
	
	
	public TransferProgress(
			final TransferState state,
			final String text,
			final Throwable t,
			final FileInfo file,
			final long sizeCurrent)
	{
		super(state, text, t);
		// Only InProgress requires a file and a non-negative current size; other states accept a
		// null file.
		switch (state) 
		{
			case InProgress:
			{
				if(null == file)	throw new NullPointerException("entry");
				if(sizeCurrent < 0)	throw new IllegalArgumentException("Invalid size");
			}//case
			break;
			default:
				break;
		}//switch
		this.sizeCurrent = sizeCurrent;
		this.file = file;
		
	}//TransferProgress()
	
	/**
	 * @param state
	 * @param file
	 * @param sizeCurrent
	 */
	public TransferProgress(final TransferState state, final FileInfo file, final long sizeCurrent) {
		this(state, null, null, file, sizeCurrent);
	}//TransferProgress()
	
	/**
	 * Progress in state {@link TransferState#InProgress}
	 * @param file
	 * @param sizeCurrent
	 */
	public TransferProgress(final FileInfo file, final long sizeCurrent) {
		this(TransferState.InProgress, null, null, file, sizeCurrent);
	}//TransferProgress()
	
	public TransferProgress(final String name, final long sizeTotal, final long sizeCurrent)
	{
		// Builds a FileInfo, so a negative total throws from its constructor.
		this (new FileInfo(name, sizeTotal), sizeCurrent);
	}//TransferProgress()

	public FileInfo getFile() {
		return file;
	}

	public String getFileName() {
		return null == file ? null : file.getName();
	}

	/**
	 * Current absolute size of the file progress
	 * @return
	 */
	public final long getSizeCurrent() {
		return sizeCurrent;
	}

	/**
	 * Total size of the file
	 * @return
	 */
	public final long getFileSize() {
		return null == file ? -1 : file.getSize();
	}

	/**
	 * @return ratio between 0 and 1 or -1
	 */
	public final float getRatio()
	{
		float ratio = -1.0f;
		final long sizeTotal = getFileSize();
		// -1 means unknown: a zero total, or nothing transferred yet. So 0 bytes done reports -1
		// rather than 0.
		if(sizeTotal > 0 && sizeCurrent > 0)
		{
			// For example, 512 of 2048 bytes gives 0.25.
			ratio = sizeCurrent / (float) sizeTotal;
		}//if:total
		return ratio;
	}//getRatio()

	
	/**
	 * @return percent between 0 and 100 or -1
	 */
	public final int getPercent()
	{
		final float ratio = getRatio();
		// Truncates: a ratio of 0.999 gives 99, so 100 appears only at the full size.
		return(ratio >= 0 ? (int)(ratio * 100) : -1);
	}//getPercent()
	
	public String toString() 
	{
		return super.toString() + ", " + file + ", sizeCur=" + sizeCurrent + ", progress=" + getPercent();
	}//toString()
	
}//TransferProgress
